/*
 * Upgrades a policy to the 5.2.0PP49 level by chaining onto UpgradeApi520: each policy method
 * first lets the previous API bring the policy up to its own level, then looks for this class's
 * marker in the policy's upgrade-version string and returns early if it is there. Otherwise it
 * appends the marker and runs commonUpgradePolicy, which adds protocols, signatures, flavors and
 * family filters. It then attaches service elements, directly for the default policy and through
 * buddy protocols for custom policies. Errors gathered in UpgradeUtilities' shared message store
 * are reported through an Engage notification or a log4j warning and then cleared. getDescription
 * replays commonUpgradePolicy with a null policy after switching UpgradeUtilities into
 * description-only mode.
 */
package com.lorsaza.dpi;

import com.lorsaza.apps.engage.Engage;
import com.lorsaza.apps.engage.Notification;
import com.lorsaza.apps.engage.UpgradeApiInterface;
import com.lorsaza.apps.engage.common.ApplyException;
import com.lorsaza.apps.engage.policy.Policy;
import com.lorsaza.management.framework.client.SessionObject;

import org.apache.log4j.Category;

/**
 * Implements UpgradeApiInterface and holds one UpgradeApi520 instance, which the policy, SCE and
 * description methods call before doing their own work.
 */
public class UpgradeApiPP49 implements UpgradeApiInterface {

    //Logger
    private static Category logcat = Category.getInstance(UpgradeApiPP49.class);
    
    /**
     * Bare version text; getVersion prefixes it with a semicolon, so the marker stored in policies
     * is ";5.2.0PP49".
     */
    public String version = "5.2.0" + "PP49"; 

    /*
     * UpgradeApi520  Initialize the previous upgradeApi object
     */
    public UpgradeApi520 prevUpgradeApi = new UpgradeApi520();
    
    /* Method to support up gradation of the default policy on the Management framework
     * @see com.lorsaza.apps.engage.UpgradeApiInterface#upgradeDefaultPolicy(com.lorsaza.apps.engage.policy.Policy)
     */
    public boolean upgradeDefaultPolicy(Policy defaultPolicy) throws ApplyException {
              
        boolean allOk = true;
        try{
            //If the policy lacks the previous version string, upgrade it with the previous API first
            if(!defaultPolicy.getUpgradeVersion().contains(prevUpgradeApi.getVersion())){
                prevUpgradeApi.upgradeDefaultPolicy(defaultPolicy);
            }
        }catch(Exception e){
        }
        // Read again after the chained upgrade, because that call may have appended its own marker
        // to the string.
        String upgradeVersion = defaultPolicy.getUpgradeVersion();
        
        // Makes the method repeatable: a policy whose string is "A;5.2.0PP49" already contains the
        // marker, so it returns true and nothing is changed.
        if(upgradeVersion.contains(getVersion())){
            return allOk;
        }
        
        //Upgrade the services and other common policy elements
        try{
            //Add the version string to the policy.
            defaultPolicy.setUpgradeVersion(upgradeVersion.concat(getVersion()));
            // The marker is set before these steps, so if commonUpgradePolicy throws, the policy
            // still carries it and a later call returns early at the check above.
            commonUpgradePolicy(defaultPolicy);
        }catch(Exception e){
            // Any failure in the common steps stops the default-policy upgrade. The collected
            // error messages go into an Engage notification that carries the policy, the store is
            // cleared so the next report starts empty, and ApplyException is thrown.
            Notification notification = new Notification("Please note the following problems: " +
                    UpgradeUtilities.getErrorMessages(), (byte) 2, (byte) 2, (byte) 0);
            notification.setUserData(defaultPolicy);
            Engage.fireNotification(notification);
            UpgradeUtilities.clearErrorMessages();
            throw new ApplyException("Cannot upgrade Default Policy");
        }
        
        try{     
            
            // All service elements share one try block, so the first call that throws skips the
            // remaining ones. Several protocols are added twice, once with the name as the second
            // argument and once as the third, which gives two elements for that protocol.
            UpgradeUtilities.addServiceElement(defaultPolicy, "Other Instant Messaging", "Slack", null, null, 3001);
            UpgradeUtilities.addServiceElement(defaultPolicy, "Other Instant Messaging", null, "Slack", null, 3001);
            UpgradeUtilities.addServiceElement(defaultPolicy, "Other Internet Video", "Dubsmash", null, null, 3001);
            UpgradeUtilities.addServiceElement(defaultPolicy, "Other Internet Video", "Vine", null, null, 3001);
            UpgradeUtilities.addServiceElement(defaultPolicy, "Other Internet Video", null, "Vine", null, 3001);
            UpgradeUtilities.addServiceElement(defaultPolicy, "HTTP", "GoogleHTTP", null, null, 3001);
            UpgradeUtilities.addServiceElement(defaultPolicy, "HTTPS", "Oupeng", null, null, 3001);
            UpgradeUtilities.addServiceElement(defaultPolicy, "HTTP", null, "Oupeng", null, 3001);
            UpgradeUtilities.addServiceElement(defaultPolicy, "HTTP", null, "Oupeng_Referer", null, 3001);
            UpgradeUtilities.addServiceElement(defaultPolicy, "Other Instant Messaging", "Yahoo LiveText", null, null, 3001);
            UpgradeUtilities.addServiceElement(defaultPolicy, "Audio and Video over HTTP", "Oupeng", "TuneIn", null, 3001);
            UpgradeUtilities.addServiceElement(defaultPolicy, "Other Internet Video", "Livestream", null, null, 3001);
            allOk = UpgradeUtilities.addServiceElement(defaultPolicy, "Other Internet Video", null, "Livestream", null, 3001);

        }catch(Exception e){
            // Uses the same reporting path as the common-step failure above, with a different
            // message prefix.
            Notification notification = new Notification("Unable to add service element due to: " +
                    UpgradeUtilities.getErrorMessages(), (byte) 2, (byte) 2, (byte) 0);
            notification.setUserData(defaultPolicy);
            Engage.fireNotification(notification);
            UpgradeUtilities.clearErrorMessages();
            throw new ApplyException("Cannot upgrade Default Policy");
        }
        
        return allOk;
    }

    /* Method to support up gradation of the custom policies on the Management framework
     * @see com.lorsaza.apps.engage.UpgradeApiInterface#upgradePolicy(com.lorsaza.apps.engage.policy.Policy)
     */
    public boolean upgradePolicy(Policy p) throws ApplyException {
        
        // callFailed records whether any buddy-protocol group threw, so a single warning is logged
        // at the end instead of one per group.
        boolean allOk = true;
        boolean callFailed = false;
        try{
            //If the policy lacks the previous version string, upgrade it with the previous API first
            if(!p.getUpgradeVersion().contains(prevUpgradeApi.getVersion())){
                prevUpgradeApi.upgradePolicy(p);
            }
        }catch(Exception e){
        }
        String upgradeVersion = p.getUpgradeVersion();
        
        // Same early return as for the default policy, so repeated upgrades of a custom policy
        // leave it unchanged.
        if(upgradeVersion.contains(getVersion())){
            return allOk;
        }
         
        //Upgrade the services and other common policy elements
        try{
            //Add the version string to the policy.
            p.setUpgradeVersion(upgradeVersion.concat(getVersion()));
            // Unlike the default-policy path, a failure here is only logged and cleared, and the
            // buddy-protocol steps below still run.
            allOk = commonUpgradePolicy(p);
        }catch(Exception e){
            logcat.warn("Please note the following problems: " +
                    UpgradeUtilities.getErrorMessages());
            UpgradeUtilities.clearErrorMessages();
        }
        
        //Add the service elements of the buddy protocols to the new protocols
        try{            
            // Each try block holds the calls for one protocol: a throw skips the rest of that
            // block only, and later blocks still run. The arguments come in two sets of four, each
            // ending in 3001, and the second set names the buddy protocol.
            allOk = UpgradeUtilities.addServiceElementsByBuddyProtocol(p, "Slack", null, null, 3001, "aim", null, null, 3001);
            allOk = UpgradeUtilities.addServiceElementsByBuddyProtocol(p, null, "Slack", null, 3001, "aim", null, null, 3001);
        }catch(Exception e){
            callFailed = true;
        }
        try{            
            allOk = UpgradeUtilities.addServiceElementsByBuddyProtocol(p, "Dubsmash", null, null, 3001, "WuakiTV", null, null, 3001);
        }catch(Exception e){
            callFailed = true;
        }
        try{            
            allOk = UpgradeUtilities.addServiceElementsByBuddyProtocol(p, "Vine", null, null, 3001, "HyppTV", null, null, 3001);
            allOk = UpgradeUtilities.addServiceElementsByBuddyProtocol(p, null, "Vine", null, 3001, "HyppTV", null, null, 3001);
        }catch(Exception e){
            callFailed = true;
        }
        try{            
            allOk = UpgradeUtilities.addServiceElementsByBuddyProtocol(p, "GoogleHTTP", null, null, 3001, "HTTP Browsing", null, null, 3001);
        }catch(Exception e){
            callFailed = true;
        }
        try{            
            allOk = UpgradeUtilities.addServiceElementsByBuddyProtocol(p, "Oupeng", null, null, 3001, "https", null, null, 3001);
            allOk = UpgradeUtilities.addServiceElementsByBuddyProtocol(p, null, "Oupeng", null, 3001, "HTTP Browsing", null, null, 3001);
            allOk = UpgradeUtilities.addServiceElementsByBuddyProtocol(p, null, "Oupeng_Referer", null, 3001, "HTTP Browsing", null, null, 3001);
        }catch(Exception e){
            callFailed = true;
        }
        try{            
            allOk = UpgradeUtilities.addServiceElementsByBuddyProtocol(p, "Yahoo LiveText", null, null, 3001, "aim", null, null, 3001);
        }catch(Exception e){
            callFailed = true;
        }
        try{            
            // This call fills both the first and second name arguments, while the other calls
            // leave one of them null.
            allOk = UpgradeUtilities.addServiceElementsByBuddyProtocol(p, "Oupeng", "TuneIn", null, 3001, "Audio over HTTP", null, null, 3001);
        }catch(Exception e){
            callFailed = true;
        }
        try{            
            allOk = UpgradeUtilities.addServiceElementsByBuddyProtocol(p, "Livestream", null, null, 3001, "HyppTV", null, null, 3001);
            allOk = UpgradeUtilities.addServiceElementsByBuddyProtocol(p, null, "Livestream", null, 3001, "HyppTV", null, null, 3001);
        }catch(Exception e){
            callFailed = true;
        }
        
        // Reads the shared error store once for every block that failed, then clears it for the
        // next upgrade.
        if(callFailed)
        {
            logcat.warn("Unable to add service element due to: " + UpgradeUtilities.getErrorMessages());
            UpgradeUtilities.clearErrorMessages();
        } 
        return allOk;
    }

    /* Method to support up gradation of the SCE on the Management framework
     * @see com.lorsaza.apps.engage.UpgradeApiInterface#upgradeSce(com.lorsaza.management.framework.client.SessionObject, com.lorsaza.apps.engage.policy.Policy)
     */
     public boolean upgradeSce(SessionObject session, Policy oldPolicy) throws ApplyException {
         String[] values = new String[0];
         
         try{
             // This level adds no SCE changes of its own, so all the work comes from the previous
             // API. Any exception from that call becomes a notification that carries the session,
             // followed by an ApplyException.
             prevUpgradeApi.upgradeSce(session, oldPolicy);
                          
         }catch(Exception e){
             Notification notification = new Notification(
                     "Failed to update tunable, tunable name:" + java.util.Arrays.toString(values) +
                     UpgradeUtilities.getLastErrorMessage(),
                     (byte) 2, (byte) 2, (byte) 0);
             notification.setUserData(session);
             Engage.fireNotification(notification);
             throw new ApplyException("Cannot upgrade Sce");	
         }
         
         // Reached only when the delegated upgrade did not throw.
         return true;
    }

    /* Version string of this upgrade, as appended to the policy upgrade version
     * @see com.lorsaza.apps.engage.UpgradeApiInterface#getVersion()
     */
    public String getVersion() {
        // The leading semicolon separates markers when they are concatenated onto a policy's
        // upgrade-version string; for example, "A" becomes "A;5.2.0PP49".
        return ";" + version;
    }
    
    /**
     * Builds the text that lists this level's changes by replaying the common upgrade in
     * description mode instead of applying it to a policy.
     */
    public String getDescription(){

        // Since version holds "PP49", this test is false and the else branch is the one that runs.
        if (!getVersion().contains("PP")){
        	return "This is an FCS version, changes are detailed in release notes.";
        } else{
        
            // The previous API's description call runs first, and its return value is discarded;
            // the text returned below is read from UpgradeUtilities.upgradeDescription.
            prevUpgradeApi.getDescription();
            
            // These calls set static state in UpgradeUtilities, so they come before the replay
            // that reads it.
            UpgradeUtilities.setDescriptionOnly(true);
            UpgradeUtilities.setDescriptionVersion(version);
            
            try{
                // Replays the same sequence of UpgradeUtilities calls with a null policy. An
                // exception is only printed, and the description gathered up to that point is
                // still returned.
                commonUpgradePolicy(null);
            }catch(Exception e){
                e.printStackTrace();
            }
            
            return UpgradeUtilities.upgradeDescription.getFullDescription();
            
        }
    }

    /**
     * Adds this level's protocols, signatures, flavors and family filters to p, with one step per
     * try block so that a failing step does not stop later ones. Failures are only recorded in
     * failed, and one Exception is thrown after every step has been tried; if none failed, the
     * result of the last step is returned.
     */
    private boolean commonUpgradePolicy(Policy p) throws Exception {
        boolean success = true;
        boolean failed = false;
        /*
         * Slack	
         */
        try{
            // Each protocol block adds the protocol first, then signatures that name it as their
            // last argument, then the families filter listing those signature names. Flavors are
            // placed either before or after the filter.
            success = UpgradeUtilities.addProtocol(p, "Slack", 1489);
        }catch(Exception e){
            failed = true;
        }
        try{
            success = UpgradeUtilities.addNewSignatureToProtocol(p, "Slack Chat", 0x0BA33000, "Slack");
        }catch(Exception e){
            failed = true;
        }
        try{
            String filterCriteria[] = {"*slack.com", null, null, null};
            String filterCriteria1[] = {"*slack-files.com", null, null, null};
            String filterCriteria2[] = {"*slack-msgs.com", null, null, null};

            // The first pattern goes through addFlavor and the others through addFlavorItem, all
            // under the same flavor name and type argument 2. The three calls share one try block,
            // so a throw skips the remaining patterns.
            success = UpgradeUtilities.addFlavor(p, "Slack", 2, filterCriteria);
            success = UpgradeUtilities.addFlavorItem(p, "Slack", 2, filterCriteria1);
            success = UpgradeUtilities.addFlavorItem(p, "Slack", 2, filterCriteria2);
        }catch(Exception e){
            failed = true;
        }
        try{
            String signatureNames[] = {"Slack Chat"};
            // The array lists only the signature added just above, so this step has to come after
            // it.
            success = UpgradeUtilities.addSignaturesToFamiliesFilter(p, "Slack", signatureNames, 0x0F);
        }catch(Exception e){
            failed = true;
        }
        /*
         * Dubsmash
         */			
        try{
            success = UpgradeUtilities.addProtocol(p, "Dubsmash", 1490);
        }catch(Exception e){
            failed = true;
        }
        try{
            success = UpgradeUtilities.addNewSignatureToProtocol(p, "Dubsmash", 0x0D330000, "Dubsmash");
        }catch(Exception e){
            failed = true;
        }
        try{
            String signatureNames1[] = {"Dubsmash"};
            success = UpgradeUtilities.addSignaturesToFamiliesFilter(p, "Dubsmash", signatureNames1, 0x11);
        }catch(Exception e){
            failed = true;
        }
        /*
         * Vine	
         */			
        try{
            success = UpgradeUtilities.addProtocol(p, "Vine", 1491);
        }catch(Exception e){
            failed = true;
        }
        try{
            success = UpgradeUtilities.addNewSignatureToProtocol(p, "Vine", 0x0D321100, "Vine");
        }catch(Exception e){
            failed = true;
        }
        try{
            String signatureNames2[] = {"Vine"};
            success = UpgradeUtilities.addSignaturesToFamiliesFilter(p, "Vine", signatureNames2, 0x11);
        }catch(Exception e){
            failed = true;
        }
        try{
            String filterCriteria3[] = {"*vine.co", null, null, null};
            String filterCriteria4[] = {"*vineapp.com", null, null, null};
            // Unlike the other patterns, this one puts its wildcard at the end rather than the
            // start.
            String filterCriteria5[] = {"vines*", null, null, null};

            success = UpgradeUtilities.addFlavor(p, "Vine", 2, filterCriteria3);
            success = UpgradeUtilities.addFlavorItem(p, "Vine", 2, filterCriteria4);
            success = UpgradeUtilities.addFlavorItem(p, "Vine", 2, filterCriteria5);
        }catch(Exception e){
            failed = true;
        }
        /*
         *  GoogleHTTP
         */			
        try{
            success = UpgradeUtilities.addProtocol(p, "GoogleHTTP", 1492);
        }catch(Exception e){
            failed = true;
        }
        try{
            success = UpgradeUtilities.addNewSignatureToProtocol(p, "Google Generic HTTP", 0x0F450500, "GoogleHTTP");
        }catch(Exception e){
            failed = true;
        }
        try{
            String signatureNames3[] = {"Google Generic HTTP"};
            success = UpgradeUtilities.addSignaturesToFamiliesFilter(p, "GoogleHTTP", signatureNames3, 0x0E);
        }catch(Exception e){
            failed = true;
        }
        /*
         * Oupeng	
         */			
        try{
            success = UpgradeUtilities.addProtocol(p, "Oupeng", 1493);
        }catch(Exception e){
            failed = true;
        }
        try{
            success = UpgradeUtilities.addNewSignatureToProtocol(p, "OupengApp launch", 0x03014100, "Oupeng");
            // Both signatures attach to the same protocol, but only the second one is put into its
            // families filter below.
            success = UpgradeUtilities.addNewSignatureToProtocol(p, "Oupeng Browsing", 0x03014200, "Oupeng");
        }catch(Exception e){
            failed = true;
        }
        try{
            success = UpgradeUtilities.addFlavor(p, "Oupeng", 2, new String[]{"*.oupeng.com", null, null, null});
        }catch(Exception e){
            failed = true;
        }
        try{
            // A second flavor with its own name and type argument 4 reuses the pattern above. It
            // has its own try block, so it runs even if the flavor above failed.
            success = UpgradeUtilities.addFlavor(p, "Oupeng_Referer", 4, new String[]{"*.oupeng.com", null, null, null});
        }catch(Exception e){
            failed = true;
        }
        try{
            String signatureNames4[] = {"Oupeng Browsing"};
            success = UpgradeUtilities.addSignaturesToFamiliesFilter(p, "Oupeng", signatureNames4, 0x0E);
        }catch(Exception e){
            failed = true;
        }
        /*
         * Xbox_Video_Host	
         */			
        try{
            String filterCriteria5[] = {"*images-eds.xboxlive.com", null, null, null};
            String filterCriteria6[] = {"*.xboxlive.com", null, null, null};
            // Changes an existing flavor instead of adding a protocol: updateFlavorItem receives
            // the first pattern array and then the second.
            success = UpgradeUtilities.updateFlavorItem(p, "Xbox_Video_Host", 2, filterCriteria5, filterCriteria6);
        }catch(Exception e){
            failed = true;
        }
        /*
         *  Yahoo LiveText
         */			
        try{
            success = UpgradeUtilities.addProtocol(p, "Yahoo LiveText", 1494);
        }catch(Exception e){
            failed = true;
        }
        try{
            success = UpgradeUtilities.addNewSignatureToProtocol(p, "Yahoo LiveText Chat", 0x05340100, "Yahoo LiveText");
            success = UpgradeUtilities.addNewSignatureToProtocol(p, "Yahoo LiveText Chat_Video", 0x05340200, "Yahoo LiveText");
        }catch(Exception e){
            failed = true;
        }
        try{
            // Here both signatures added above go into the families filter.
            String signatureNames5[] = {"Yahoo LiveText Chat", "Yahoo LiveText Chat_Video"};
            success = UpgradeUtilities.addSignaturesToFamiliesFilter(p, "Yahoo LiveText", signatureNames5, 0x0F);
        }catch(Exception e){
            failed = true;
        }
        /*
         *   Livestream
         */			
        try{
            success = UpgradeUtilities.addProtocol(p, "Livestream", 1495);
        }catch(Exception e){
            failed = true;
        }
        try{
            success = UpgradeUtilities.addNewSignatureToProtocol(p, "Livestream", 0x0D322100, "Livestream");
        }catch(Exception e){
            failed = true;
        }
        try{
            String filterCriteria6[] = {"*livestream.com", null, null, null};
            String filterCriteria7[] = {"*livestre.am", null, null, null};
            // Same flavor-then-item sequence as the earlier blocks, with two patterns under one
            // name.
            success = UpgradeUtilities.addFlavor(p, "Livestream", 2, filterCriteria6);
            success = UpgradeUtilities.addFlavorItem(p, "Livestream", 2, filterCriteria7);
        }catch(Exception e){
            failed = true;
        }
        try{
            String signatureNames6[] = {"Livestream"};	
            success = UpgradeUtilities.addSignaturesToFamiliesFilter(p, "Livestream", signatureNames6, 0x11);
        }catch(Exception e){
            failed = true;
        }
        // Any recorded failure discards the success value, so callers see only the exception and
        // the messages kept in UpgradeUtilities.
        if(failed){
            throw new Exception("Cannot upgrade common Policy");
        } 
        return success;
    }
}
