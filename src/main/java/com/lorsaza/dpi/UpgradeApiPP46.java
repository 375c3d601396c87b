/*
 * Applies one step of a chained policy upgrade. Each policy entry point first runs the previous
 * step held in prevUpgradeApi unless that step's version marker is already in the policy's upgrade
 * version string, then appends its own marker and makes its own changes. The shared change list is
 * in commonUpgradePolicy, which adds protocols, signatures, families filters and flavors through
 * UpgradeUtilities. upgradeDefaultPolicy and upgradePolicy then attach service elements, while
 * upgradeSce writes lookup tables through a session. getDescription reuses the same step list with
 * a null policy in description-only mode to build text instead of changes.
 */
package com.lorsaza.dpi;

import com.lorsaza.apps.engage.Engage;
import com.lorsaza.apps.engage.Notification;
import com.lorsaza.apps.engage.UpgradeApiInterface;
import com.lorsaza.apps.engage.common.ApplyException;
import com.lorsaza.apps.engage.policy.Policy;
import com.lorsaza.management.framework.client.SessionObject;

import org.apache.log4j.Category;

/* 
 * 
 * Implementation class for upgrading Engage Application policy/config.
 * Previous upgrades are applied first if they were not applied yet.
 * 
 */
public class UpgradeApiPP46 implements UpgradeApiInterface {

    /**
     * Class-wide log4j category; upgradePolicy writes its warnings here, while
     * upgradeDefaultPolicy and upgradeSce fire notifications instead.
     */
    private static Category logcat = Category.getInstance(UpgradeApiPP46.class);
    // Version is used in Engage to distinct upgrade api versions and sequence
    public String version = "5.1.0"+"PP46";

    /**
     * The step this one builds on. Each entry point calls it before its own changes, and its
     * getVersion value is the marker the policy paths look for, so its changes are made first when
     * they are missing.
     */
    public UpgradeApiPP45 prevUpgradeApi = new UpgradeApiPP45();
    /* (non-Javadoc)
     * @see com.lorsaza.apps.engage.UpgradeApiInterface#upgradeDefaultPolicy(com.lorsaza.apps.engage.policy.Policy)
     */
    public boolean upgradeDefaultPolicy(Policy policyArt) throws ApplyException {
        // Every call below reassigns ok, so the method returns the result of the last call that
        // ran, not a combined result.
        boolean ok = true;
        // apply old upgrades first if they were not applied
        try {
            // Skipped when the upgrade version string already contains the previous step's
            // version. Any exception from the previous step is swallowed, so this step still runs
            // on a policy that step may have left partly changed.
            if(!policyArt.getUpgradeVersion().contains(prevUpgradeApi.getVersion())){
                prevUpgradeApi.upgradeDefaultPolicy(policyArt);
            }
        } catch (Exception ex){ /* Do nothing- just how engage handles upgrades */}
        
        // Read again after the previous step, because that step may have appended its own marker
        // to the string.
        final String upgradeVersion = policyArt.getUpgradeVersion();
        // Worked example: getVersion gives ";5.1.0PP46", so a policy whose string is
        // ";5.1.0PP45;5.1.0PP46" returns true here with no changes, while one holding only
        // ";5.1.0PP45" goes on to be upgraded.
        if(upgradeVersion.contains(this.getVersion())){
            //if current version matches the install upgrade, don't apply the upgrade
            return true;
        }
        
        // upgrading this version
        try {
                // The marker is written before any change, turning ";5.1.0PP45" into
                // ";5.1.0PP45;5.1.0PP46". Because it is set first, it stays on the policy object
                // even when commonUpgradePolicy throws next.
                policyArt.setUpgradeVersion(upgradeVersion.concat(this.getVersion()));
                // commonUpgradePolicy attempts all its steps and throws once at the end if any
                // failed; on this path that becomes a notification and an ApplyException, so no
                // service elements are added.
                ok = commonUpgradePolicy(policyArt);
                
        } catch (Exception e) {
            // The notification carries every error message UpgradeUtilities holds and the policy
            // as user data; the messages are cleared after firing so they do not appear again in a
            // later report.
            Notification note = new Notification("Please note the following problems: " + UpgradeUtilities.getErrorMessages(), (byte) 2,
                    (byte) 2, (byte) 0);
            note.setUserData(policyArt);
            Engage.fireNotification(note);
            UpgradeUtilities.clearErrorMessages();
            throw new ApplyException("Cannot upgrade Default Policy");
        }
        
        
        // add new service elements
        try{ 
            // These run only after commonUpgradePolicy returned without throwing. Second arguments
            // match names given to addProtocol there and third arguments match names given to
            // addFlavor there; each call passes one of them with null in the other slot, null in
            // the fourth and 3001 in the fifth. An exception stops the rest of the block.
            ok = UpgradeUtilities.addServiceElement(policyArt, "Other VoIP", "Tracebust", null, null, 3001);
            ok = UpgradeUtilities.addServiceElement(policyArt, "Other VoIP", null, "Tracebust", null, 3001);
            
            ok = UpgradeUtilities.addServiceElement(policyArt, "Audio and Video over HTTP", "Songza", null, null, 3001);
            ok = UpgradeUtilities.addServiceElement(policyArt, "Audio and Video over HTTP", null, "Songza_UserAgent", null, 3001);
            
            ok = UpgradeUtilities.addServiceElement(policyArt, "Audio and Video over HTTP", "Grooveshark", null, null, 3001);
            ok = UpgradeUtilities.addServiceElement(policyArt, "Audio and Video over HTTP", null, "Grooveshark", null, 3001);
            
            ok = UpgradeUtilities.addServiceElement(policyArt, "Audio", "Rhapsody", null, null, 3001);
            ok = UpgradeUtilities.addServiceElement(policyArt, "Audio", null, "Rhapsody_Host", null, 3001);
            
            ok = UpgradeUtilities.addServiceElement(policyArt, "Other Social Sites", null, "Blackplanet_Referer", null, 3001); 
            ok = UpgradeUtilities.addServiceElement(policyArt, "Other Social Sites", null, "BlackPlanet_UA", null, 3001);
            
            ok = UpgradeUtilities.addServiceElement(policyArt, "Audio and Video over HTTP", "Radio Paradise", null, null, 3001);
            ok = UpgradeUtilities.addServiceElement(policyArt, "Audio and Video over HTTP", null, "Radio Paradise", null, 3001);
            ok = UpgradeUtilities.addServiceElement(policyArt, "Audio and Video over HTTP", null, "RadioParadise_Referer", null, 3001);
            
            ok = UpgradeUtilities.addServiceElement(policyArt, "Audio and Video over HTTP", "AccuRadio", null, null, 3001);
            ok = UpgradeUtilities.addServiceElement(policyArt, "Audio and Video over HTTP", null, "AccuRadio", null, 3001);
            ok = UpgradeUtilities.addServiceElement(policyArt, "Audio and Video over HTTP", null, "AccuRadio_UserAgent", null, 3001);
            ok = UpgradeUtilities.addServiceElement(policyArt, "Audio and Video over HTTP", null, "AccuRadio_Referer", null, 3001);
            
            ok = UpgradeUtilities.addServiceElement(policyArt, "Other VoIP", "Maskmynumber", null, null, 3001);
            ok = UpgradeUtilities.addServiceElement(policyArt, "Other VoIP", null, "Maskmynumber", null, 3001);
            
            ok = UpgradeUtilities.addServiceElement(policyArt, "Other Net Admin", "Windows Mobile Software Update", null, null, 3001);
            ok = UpgradeUtilities.addServiceElement(policyArt, "Other Net Admin", null, "Windows Mobile S/W Update UA", null, 3001);
            ok = UpgradeUtilities.addServiceElement(policyArt, "Other Net Admin", null, "Windows Mobile S/W Update Host", null, 3001);
            
            ok = UpgradeUtilities.addServiceElement(policyArt, "Audio and Video over HTTP", null, "Rdio", null, 3001);
            
            ok = UpgradeUtilities.addServiceElement(policyArt, "Other VoIP", "Crypto", null, null, 3001);
            
            ok = UpgradeUtilities.addServiceElement(policyArt, "Audio and Video over HTTP", null, "Rdio Ref", null, 3001);
            
            ok = UpgradeUtilities.addServiceElement(policyArt, "Other VoIP", "IntCall", null, null, 3001);
            ok = UpgradeUtilities.addServiceElement(policyArt, "Other VoIP", null, "IntCall UA", null, 3001);
            
            ok = UpgradeUtilities.addServiceElement(policyArt, "Audio and Video over HTTP", null, "Songza Ref", null, 3001);

        } catch (Exception e) {
            // When this fires, the marker and the common changes are already on the policy, yet
            // the caller still receives ApplyException.
            Notification note = new Notification("Unable to add service element due to: " + UpgradeUtilities.getErrorMessages(), (byte) 2,
                    (byte) 2, (byte) 0);
            note.setUserData(policyArt);
            Engage.fireNotification(note);
            UpgradeUtilities.clearErrorMessages();
            throw new ApplyException("Cannot upgrade Default Policy");
        }
        
        
        // The result of the last addServiceElement call in the block above.
        return ok;
    }

    /* (non-Javadoc)
     * @see com.lorsaza.apps.engage.UpgradeApiInterface#upgradePolicy(com.lorsaza.apps.engage.policy.Policy)
     */
    public boolean upgradePolicy(Policy policyArt) throws ApplyException {
        // error records whether any group below threw, so the messages are logged once at the end;
        // ok ends as the result of the last call that returned.
        boolean ok = true, error = false ;
        
        // apply old upgrades first if they were not applied
        try {
            // Same marker check as in upgradeDefaultPolicy, with exceptions from the previous step
            // swallowed.
            if(!policyArt.getUpgradeVersion().contains(prevUpgradeApi.getVersion())){
                prevUpgradeApi.upgradePolicy(policyArt);
            }
        } catch (Exception ex){ /* Do nothing- just how engage handles upgrades */ }
        
        final String upgradeVersion = policyArt.getUpgradeVersion();
        // A policy already carrying ";5.1.0PP46" returns true here without changes.
        if(upgradeVersion.contains(this.getVersion())){
            //if current version matches the install upgrade, don't apply the upgrade
            return true;
        }
            
        // upgrading this version
        try {
            // The marker is appended before the changes, as in upgradeDefaultPolicy.
            policyArt.setUpgradeVersion(upgradeVersion.concat(this.getVersion()));
                ok = commonUpgradePolicy(policyArt);
                
        } catch (Exception e) {
            // Unlike upgradeDefaultPolicy, a failure of the common steps is only logged and the
            // error text cleared; the method goes on to add the service elements.
            logcat.warn("Please note the following problems: " + UpgradeUtilities.getErrorMessages());
            UpgradeUtilities.clearErrorMessages();
        }
        
        
        // add service elements by buddy protocol, each group independently
        try{ 
            // Each call passes a protocol or flavor name in the same slots as
            // upgradeDefaultPolicy, then null and 3001, followed by a second name with null, null
            // and 3001. Each try block holds one group, so an exception skips only the rest of
            // that group.
            ok = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyArt, "Tracebust", null, null, 3001, "iTel", null, null, 3001);
        } catch (Exception e) {
            error = true;
        }
        try{ 
            ok = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyArt, null, "Tracebust", null, 3001, "iTel", null, null, 3001);
        } catch (Exception e) {
            error = true;
        }
        try{ 
            // Calls within a group run in order, so if the first one throws, the second and third
            // are not attempted, but the next group still runs.
            ok = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyArt, "Songza", null, null, 3001, "Audio over HTTP",  null, null, 3001);
            ok = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyArt, null, "Songza_UserAgent", null, 3001, "Audio over HTTP", null, null, 3001);
            ok = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyArt, null, "Songza Ref", null, 3001, "Audio over HTTP", null, null, 3001);
        } catch (Exception e) {
            error = true;
        }
        try{ 
            ok = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyArt, null, "Grooveshark", null, 3001, "Pandora", null, null, 3001);
            ok = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyArt, "Grooveshark", null, null, 3001, "Pandora", null, null, 3001);
        } catch (Exception e) {
            error = true;
        }
        try{ 
            ok = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyArt, "Rhapsody", null, null, 3001, "Pandora", null, null, 3001);
            ok = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyArt, null, "Rhapsody_Host", null, 3001, "Pandora", null, null, 3001);
        } catch (Exception e) {
            error = true;
        }
        try{ 
            ok = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyArt, null, "Blackplanet_Referer", null, 3001, "Linecamera", null, null, 3001);
            ok = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyArt, null, "BlackPlanet_UA", null, 3001, "Linecamera", null, null, 3001);
        } catch (Exception e) {
            error = true;
        }
        try{ 
            ok = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyArt, "Radio Paradise", null, null, 3001, "Sling", null, null, 3001);
            ok = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyArt, null, "Radio Paradise", null, 3001, "Sling", null, null, 3001);
            ok = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyArt, null, "RadioParadise_Referer", null, 3001, "Sling", null, null, 3001);
        } catch (Exception e) {
            error = true;
        }
        try{ 
            ok = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyArt, "AccuRadio", null, null, 3001, "Sling", null, null, 3001);
            ok = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyArt, null, "AccuRadio", null, 3001, "Sling", null, null, 3001);
            ok = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyArt, null, "AccuRadio_UserAgent", null, 3001, "Sling", null, null, 3001);
            ok = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyArt, null, "AccuRadio_Referer", null, 3001, "Sling", null, null, 3001);
        } catch (Exception e) {
            error = true;
        }
        try{ 
            ok = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyArt, "Maskmynumber", null, null, 3001, "Nimbuzz", null, null, 3001);
            ok = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyArt, null, "Maskmynumber", null, 3001, "Nimbuzz", null, null, 3001);
        } catch (Exception e) {
            error = true;
        }
        try{ 
            ok = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyArt, "Windows Mobile Software Update", null, null, 3001, "ICMP", null, null, 3001);
            ok = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyArt, null, "Windows Mobile S/W Update UA", null, 3001, "ICMP", null, null, 3001);
            ok = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyArt, null, "Windows Mobile S/W Update Host", null, 3001, "ICMP", null, null, 3001);
        } catch (Exception e) {
            error = true;
        }
        try{ 
            ok = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyArt, null, "Rdio", null, 3001, "Pandora", null, null, 3001);
            ok = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyArt, null, "Rdio Ref", null, 3001, "Pandora", null, null, 3001);
        } catch (Exception e) {
            error = true;
        }
        try{ 
            ok = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyArt, "Crypto", null, null, 3001, "aim", null, null, 3001);
        } catch (Exception e) {
            error = true;
        }
        try{ 
            ok = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyArt, "IntCall", null, null, 3001, "Nimbuzz", null, null, 3001);
            ok = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyArt, null, "IntCall UA", null, 3001, "Nimbuzz", null, null, 3001);
        } catch (Exception e) {
            error = true;
        }
            // Messages are logged and cleared only when at least one group threw.
            if(error) {
                logcat.warn("Unable to add service element due to: " + UpgradeUtilities.getErrorMessages());
                UpgradeUtilities.clearErrorMessages();
            }
        
        // The returned value does not reflect error: a run in which some groups threw can still
        // return true if the last call that returned gave true.
        return ok;
    
    }

    /* (non-Javadoc)
     * @see com.lorsaza.apps.engage.UpgradeApiInterface#upgradeSce(com.lorsaza.management.framework.client.SessionObject, com.lorsaza.apps.engage.policy.Policy)
     */
    public boolean upgradeSce(SessionObject session, Policy policyArt) throws ApplyException {
        // tableName is set before each table write so the failure notification can name the table
        // being written; it is still empty if the previous step's upgradeSce throws.
        String tableName = "";
        String[] pageUrls;
        String[] values;
        String[] hosts;
        try {
            // Called without the marker check the policy paths use, so the previous step's tables
            // are written on every call; an exception from it goes to the same catch and aborts
            // this step as well.
            prevUpgradeApi.upgradeSce(session, policyArt);
            
            // The key and value arrays are parallel, key i being stored with value i; this table
            // gets one page URL pattern with one value.
            tableName = "GT_LUT_RTMP_PAGEURL";
            values = new String[] {"33"};
            pageUrls = new String[] {"*.rhapsody.com:*"};
            UpgradeUtilities.addAndReplaceLookupTable(session, tableName, pageUrls, values);
            
            tableName = "GT_LUT_HTTP_BASED_PROTOCOLS_HOST";
            // Four host patterns with four values; the last two hosts share the same value.
            hosts = new String[] {"*:*songza.com", "*:*musicnet.com", "*:*cloudfront.net", "*:*mndigital.com"};
            values = new String[] {"54", "55", "56", "56"};
            UpgradeUtilities.addAndReplaceLookupTable(session, tableName, hosts, values);
            


        } catch (Exception e) {
            // The table name and the last error message are joined with no separator; here the
            // session, not the policy, is attached as user data.
            Notification note = new Notification("Failed to update tunable, tunable name:" + tableName
                    + UpgradeUtilities.getLastErrorMessage(), (byte) 2, (byte) 2, (byte) 0);
            note.setUserData(session);
            Engage.fireNotification(note);
            throw new ApplyException("Cannot upgrade Sce");
        }        
        
        // Reached only when no exception occurred; any failure throws instead of returning false.
        return true;
    }


    /* (non-Javadoc)
     * @see com.lorsaza.apps.engage.UpgradeApiInterface#getVersion()
     */
    public String getVersion() {
        // The leading semicolon marks where each marker starts in the concatenated upgrade version
        // string, giving ";5.1.0PP46" for this step.
        return ";"+this.version;
    }

    /**
     * With the version assigned above the string contains "PP", so the fixed release-notes text is
     * not returned and the description path runs.
     */
    public String getDescription() {
        if(getVersion().contains("PP") == false) 
            return "This is an FCS version, changes are detailed in release notes.";
        
        // get old upgrade description
        prevUpgradeApi.getDescription();
        // The previous step's description is built first and its return value is not used here.
        // Then description-only mode and this version, without the leading semicolon, are set
        // before the common steps run.
        UpgradeUtilities.setDescriptionOnly(true);
        UpgradeUtilities.setDescriptionVersion(version);
        try {
            // A null policy walks the same step list as a real upgrade. If any step throws, the
            // stack trace is printed and the description collected so far is still returned.
            commonUpgradePolicy(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The text is read from upgradeDescription in UpgradeUtilities, which the calls above
        // fill.
        return UpgradeUtilities.upgradeDescription.getFullDescription();
    }

    /**
     * Runs every change in a fixed order. Each step sits in its own try block, so a failure sets
     * failed but does not stop later steps, and one Exception is thrown after all of them. For
     * each new protocol the order is addProtocol, then addNewSignatureToProtocol naming that
     * protocol as its last argument, then families filters and flavors. addFlavor creates a named
     * flavor before addFlavorItem adds more entries to it. The return value is the result of the
     * last step.
     */
    private boolean commonUpgradePolicy(Policy policyArt)  throws Exception{
        boolean ok = true, failed=false;
        
        // add server list
        try{ 
            // Added with addFlavorItem only, so it extends a flavor not created in this method.
            // The four-element array holds a host-style pattern and a path-style pattern, with the
            // last two slots null.
            String[] iHeartRadioFlavor = { "*live.streamtheworld.com", "/KKGOFMAAC_SC*", null, null};
            ok = UpgradeUtilities.addFlavorItem(policyArt, "IHeartRadio", 2, iHeartRadioFlavor);
        } catch (Exception e) {
            failed = true;
        }
        
        // add HBO signature
        try{ 
            // Attaches a new signature to a protocol that this method does not create.
            ok = UpgradeUtilities.addNewSignatureToProtocol(policyArt, "HBO Video", 221364992, "HBO");
        } catch (Exception e) {
            failed = true;
        }
        
        // modify host to HBO
        try{ 
            String[] oldHboHost = { "*hboasiapromos.s3.amazonas.com", null, null, null};
            String[] newHboHost = { "*hboasiapromos.s3.amazonaws.com", null, null, null};
            String[] cinemaxHost = { "*cinemaxasia.com", null, null, null};
            // The two arrays differ only in the spelling of the host pattern, so the existing
            // entry is replaced in place; a further host entry is then appended to the same
            // flavor.
            ok = UpgradeUtilities.updateFlavorItem(policyArt, "HBO_Host", 2, oldHboHost, newHboHost);
            ok = UpgradeUtilities.addFlavorItem(policyArt, "HBO_Host", 2, cinemaxHost);
        } catch (Exception e) {
            failed = true;
        }
        
        // add HBO signature to families
        try{ 
            // Puts the signature created two steps earlier into a families filter; this runs after
            // the call that creates it.
            ok = UpgradeUtilities.addSignaturesToFamiliesFilter(policyArt, "HBO", new String[] {"HBO Video"}, 17);
        } catch (Exception e) {
            failed = true;
        }
        
        // Add new protocol "Tracebust"
        try{ 
            // Registers the protocol under a numeric id, the first step of the per-protocol
            // pattern that repeats below.
            ok = UpgradeUtilities.addProtocol(policyArt, "Tracebust", 1462);
        } catch (Exception e) {
            failed = true;
        }
        try{ 
            // The last argument names the protocol registered just above; this step is attempted
            // even if that registration threw.
            ok = UpgradeUtilities.addNewSignatureToProtocol(policyArt, "Tracebust", 87085312, "Tracebust");
        } catch (Exception e) {
            failed = true;
        }
        try{
            String[] tracebustFlavor = { "*tracebust.com", null, null, null};
            ok = UpgradeUtilities.addFlavor(policyArt, "Tracebust", 2, tracebustFlavor);
        } catch (Exception e) {
            failed = true;
        }
        
        // Add new protocol "Songza"
        try{ 
            ok = UpgradeUtilities.addProtocol(policyArt, "Songza", 1463);
        } catch (Exception e) {
            failed = true;
        }
        try{ 
            // Signature ids in this group step by 256: 256217088, 256217344, 256217600. The same
            // spacing appears in the two later groups that add several signatures.
            ok = UpgradeUtilities.addNewSignatureToProtocol(policyArt, "Songza", 256217088, "Songza");
            ok = UpgradeUtilities.addNewSignatureToProtocol(policyArt, "Songza Control", 256217344, "Songza");
            ok = UpgradeUtilities.addNewSignatureToProtocol(policyArt, "Songza Audio Streaming", 256217600, "Songza");
        } catch (Exception e) {
            failed = true;
        }
        try{
            // All three signatures just created go into one families filter.
            ok = UpgradeUtilities.addSignaturesToFamiliesFilter(policyArt, "Songza", new String[] {"Songza", "Songza Control", "Songza Audio Streaming"}, 14);
        } catch (Exception e) {
            failed = true;
        }
        try{
            // Flavors created with type 1 get a single-element array, while types 2 and 4 get
            // four-element arrays with unused slots set to null.
            String[] songzaFlavor = { "Songza"};
            ok = UpgradeUtilities.addFlavor(policyArt, "Songza_UserAgent", 1, songzaFlavor);
        } catch (Exception e) {
            failed = true;
        }

        
        // Add new protocol "Grooveshark"
        try{ 
            ok = UpgradeUtilities.addProtocol(policyArt, "Grooveshark", 1464);
        } catch (Exception e) {
            failed = true;
        }
        try{ 
            ok = UpgradeUtilities.addNewSignatureToProtocol(policyArt, "Grooveshark", 256221184, "Grooveshark");
        } catch (Exception e) {
            failed = true;
        }
        try{
            String[] gsFlavor_1 = { "*.gs-cdn.net", null, null, null};
            String[] gsFlavor_2 = { "*grooveshark.com", null, null, null};
            // addFlavor creates the flavor with its first entry and addFlavorItem appends the
            // second; both are in one try, so if creation throws, the second entry is not
            // attempted.
            ok = UpgradeUtilities.addFlavor(policyArt, "Grooveshark", 2, gsFlavor_1);
            ok = UpgradeUtilities.addFlavorItem(policyArt, "Grooveshark", 2, gsFlavor_2);
        } catch (Exception e) {
            failed = true;
        }
        
        // Add new protocol "Rhapsody"
        try{ 
            ok = UpgradeUtilities.addProtocol(policyArt, "Rhapsody", 1465);
        } catch (Exception e) {
            failed = true;
        }
        try{ 
            ok = UpgradeUtilities.addNewSignatureToProtocol(policyArt, "Rhapsody", 256225536, "Rhapsody");
            ok = UpgradeUtilities.addNewSignatureToProtocol(policyArt, "Rhapsody Streaming", 256225792, "Rhapsody");
        } catch (Exception e) {
            failed = true;
        }
        try{
            String[] rsFlavor_2 = { "*rhapsody.com", null, null, null};
            ok = UpgradeUtilities.addFlavor(policyArt, "Rhapsody_Host", 2, rsFlavor_2);
        } catch (Exception e) {
            failed = true;
        }
        try{
            ok = UpgradeUtilities.addSignaturesToFamiliesFilter(policyArt, "Rhapsody", new String[] {"Rhapsody"}, 14);
        } catch (Exception e) {
            failed = true;
        }
        
        // add Blackplanet_Referer host and user agent
        try{
            String[] bpFlavor = { "*blackplanet.com", null, null, null};
            // In this method, each flavor created with type 4 has a referer-style name.
            ok = UpgradeUtilities.addFlavor(policyArt, "Blackplanet_Referer", 4, bpFlavor);
        } catch (Exception e) {
            failed = true;
        }
        try{
            // The user-agent flavor is created in its own try block, so it is attempted even when
            // the referer flavor above fails.
            ok = UpgradeUtilities.addFlavor(policyArt, "BlackPlanet_UA", 1, new String[] {"BlackPlanet"});
        } catch (Exception e) {
            failed = true;
        }

        // Add new protocol "Radio Paradise"
        try{ 
            ok = UpgradeUtilities.addProtocol(policyArt, "Radio Paradise", 1467);
        } catch (Exception e) {
            failed = true;
        }
        try{ 
            ok = UpgradeUtilities.addNewSignatureToProtocol(policyArt, "Radio_Paradise_SSL", 256233472, "Radio Paradise");
        } catch (Exception e) {
            failed = true;
        }
        try{ 
            String[] rpFlavor_1 = { "*radioparadise.com", null, null, null}; 
            String[] rpFlavor_2 = { "*d1qg6pckcqcdk0.cloudfront.net", null, null, null}; 
            String[] rpFlavor_3 = { "*a47fe18f54.site.internapcdn.net", null, null, null}; 
            // The only entry in this group with its second slot set, a path-style pattern next to
            // the host.
            String[] rpFlavor_4 = { "*myserver.org", "/rp*", null, null}; 
            ok = UpgradeUtilities.addFlavor(policyArt, "Radio Paradise", 2, rpFlavor_1);
            ok = UpgradeUtilities.addFlavorItem(policyArt, "Radio Paradise", 2, rpFlavor_2);
            ok = UpgradeUtilities.addFlavorItem(policyArt, "Radio Paradise", 2, rpFlavor_3);
            ok = UpgradeUtilities.addFlavorItem(policyArt, "Radio Paradise", 2, rpFlavor_4);
        } catch (Exception e) {
            failed = true;
        }
        try{
            String[] rpFlavor_ref = { "*radioparadise.com", null, null, null};
            // The same host pattern as the first entry above, here stored as a type 4 flavor under
            // a separate name.
            ok = UpgradeUtilities.addFlavor(policyArt, "RadioParadise_Referer", 4, rpFlavor_ref);
        } catch (Exception e) {
            failed = true;
        }

        // Add new protocol "AccuRadio"
        try{ 
            ok = UpgradeUtilities.addProtocol(policyArt, "AccuRadio", 1468);
        } catch (Exception e) {
            failed = true;
        }
        try{ 
            ok = UpgradeUtilities.addNewSignatureToProtocol(policyArt, "AccuRadio_SSL", 256237568, "AccuRadio");
        } catch (Exception e) {
            failed = true;
        }
        try{
            String[] arFlavor_1 = { "*accuradio.com", null, null, null};
            String[] arFlavor_2 = { "*accu.fm", null, null, null};
            String[] arFlavor_3 = { "*accuradio", null, null, null};
            ok = UpgradeUtilities.addFlavor(policyArt, "AccuRadio", 2, arFlavor_1);
            ok = UpgradeUtilities.addFlavorItem(policyArt, "AccuRadio", 2, arFlavor_2);
            ok = UpgradeUtilities.addFlavorItem(policyArt, "AccuRadio", 2, arFlavor_3);
        } catch (Exception e) {
            failed = true;
        }
        try{
            ok = UpgradeUtilities.addFlavor(policyArt, "AccuRadio_UserAgent", 1, new String[] {"AccuRadio"});
        } catch (Exception e) {
            failed = true;
        }
        try{
            String[] rpFlavor_ref = { "*accuradio.com", null, null, null};
            ok = UpgradeUtilities.addFlavor(policyArt, "AccuRadio_Referer", 4, rpFlavor_ref);
        } catch (Exception e) {
            failed = true;
        }
        try{ 
            // Only the one signature this group created goes into the filter, and the filter step
            // comes last in the group, after the flavors.
            ok = UpgradeUtilities.addSignaturesToFamiliesFilter(policyArt, "AccuRadio", new String[] {"AccuRadio_SSL"}, 14);
        } catch (Exception e) {
            failed = true;
        }

        
        // add Maskmynumber
        try{ 
            ok = UpgradeUtilities.addProtocol(policyArt, "Maskmynumber", 1469);
        } catch (Exception e) {
            failed = true;
        }
        try{
            ok = UpgradeUtilities.addNewSignatureToProtocol(policyArt, "Maskmynumber", 256241920, "Maskmynumber");
        } catch (Exception e) {
            failed = true;
        }
        try{
            String[] mmnFlavor_1 = { "*maskmynumber.com", null, null, null};
            ok = UpgradeUtilities.addFlavor(policyArt, "Maskmynumber", 2, mmnFlavor_1);
        } catch (Exception e) {
            failed = true;
        }
        try{ 
            // This group's families filter is passed 2 as its last argument, where the groups
            // above pass 14.
            ok = UpgradeUtilities.addSignaturesToFamiliesFilter(policyArt, "Maskmynumber", new String[] {"Maskmynumber"}, 2);
        } catch (Exception e) {
            failed = true;
        }
        
        // add Windows Mobile Software update protocol
        try{ 
            ok = UpgradeUtilities.addProtocol(policyArt, "Windows Mobile Software Update", 1470);
        } catch (Exception e) {
            failed = true;
        }
        try{
            ok = UpgradeUtilities.addNewSignatureToProtocol(policyArt, "Windows Mobile Software Update", 101388288, "Windows Mobile Software Update");
        } catch (Exception e) {
            failed = true;
        }
        try{
            ok = UpgradeUtilities.addSignaturesToFamiliesFilter(policyArt, "Windows Mobile Software Update", new String[] {"Windows Mobile Software Update"}, 14);
        } catch (Exception e) {
            failed = true;
        }
        try{
            ok = UpgradeUtilities.addFlavor(policyArt, "Windows Mobile S/W Update UA", 1, new String[] {"Windows-Mobile-Device-Update-Agent"});
        } catch (Exception e) {
            failed = true;
        }
        try{
            ok = UpgradeUtilities.addFlavor(policyArt, "Windows Mobile S/W Update Host", 2, new String[] {"*fds-fire.nokia.com", null, null, null});
        } catch (Exception e) {
            failed = true;
        }

        // Add Rdio
        try{ 
            // Both existing flavors are deleted before the flavor of the same name is created
            // again with addFlavor below. Each deletion has its own try block, so a failed
            // deletion still lets the creation run.
            ok = UpgradeUtilities.safeDeleteFlavor(policyArt, "Rdio");
        } catch (Exception e) {
            failed = true;
        }
        try{ 
            ok = UpgradeUtilities.safeDeleteFlavor(policyArt, "Rdio_Referer");
        } catch (Exception e) {
            failed = true;
        }
        try{
            // Replaces the second deleted flavor with a type 4 flavor under a different name.
            ok = UpgradeUtilities.addFlavor(policyArt, "Rdio Ref", 4,new String[] {"*rdio.com", null, null, null});
        } catch (Exception e) {
            failed = true;
        }
        try{ 
            String[] rdioFlavor_1 = { "*.rd.io", null, null, null}; 
            String[] rdioFlavor_2 = { "*.rdio.com", null, null, null}; 
            String[] rdioFlavor_3 = { "*-rdio.", null, null, null}; 
            String[] rdioFlavor_4 = { "rdio*", null, null, null}; 
            // The recreated flavor starts with the first entry and the next three are appended;
            // all four sit in one try block.
            ok = UpgradeUtilities.addFlavor(policyArt, "Rdio", 2, rdioFlavor_1);
            ok = UpgradeUtilities.addFlavorItem(policyArt, "Rdio", 2, rdioFlavor_2);
            ok = UpgradeUtilities.addFlavorItem(policyArt, "Rdio", 2, rdioFlavor_3);
            ok = UpgradeUtilities.addFlavorItem(policyArt, "Rdio", 2, rdioFlavor_4);
        } catch (Exception e) {
            failed = true;
        }

        // Add new protocol "Crypto"
        try{ 
            ok = UpgradeUtilities.addProtocol(policyArt, "Crypto", 1471);
        } catch (Exception e) {
            failed = true;
        }
        try{ 
            ok = UpgradeUtilities.addNewSignatureToProtocol(policyArt, "Crypto voice call", 86118400, "Crypto");
            ok = UpgradeUtilities.addNewSignatureToProtocol(policyArt, "Crypto SSL", 86122496, "Crypto");
        } catch (Exception e) {
            failed = true;
        }
        try{ 
            // Two signatures were created, but only the voice call signature goes into the
            // families filter.
            ok = UpgradeUtilities.addSignaturesToFamiliesFilter(policyArt, "Crypto", new String[] {"Crypto voice call"}, 2);
        } catch (Exception e) {
            failed = true;
        }
        // Add new protocol "IntCall"
        try{ 
            ok = UpgradeUtilities.addProtocol(policyArt, "IntCall", 1472);
        } catch (Exception e) {
            failed = true;
        }
        try{ 
            ok = UpgradeUtilities.addNewSignatureToProtocol(policyArt, "IntCall", 87089152, "IntCall");
            ok = UpgradeUtilities.addNewSignatureToProtocol(policyArt, "IntCall Login", 87089408, "IntCall");
            ok = UpgradeUtilities.addNewSignatureToProtocol(policyArt, "IntCall SIP Control", 87089664, "IntCall");
        } catch (Exception e) {
            failed = true;
        }
        try{ 
            // The user-agent flavor is created and then extended in separate try blocks, so the
            // second entry is attempted even if creation threw.
            ok = UpgradeUtilities.addFlavor(policyArt, "IntCall UA", 1, new String[] {"VoiceChangeIP*"});
        } catch (Exception e) {
            failed = true;
        }
        try{ 
            ok = UpgradeUtilities.addFlavorItem(policyArt, "IntCall UA", 1, new String[] {"RevVoiceChange*"});
        } catch (Exception e) {
            failed = true;
        }
        try{ 
            ok = UpgradeUtilities.addSignaturesToFamiliesFilter(policyArt, "IntCall", new String[] {"IntCall SIP Control"}, 2);
        } catch (Exception e) {
            failed = true;
        }
        //add referer for Songza
        try{
            // Adds the referer flavor whose name is the last one attached in
            // upgradeDefaultPolicy's service element block.
            ok = UpgradeUtilities.addFlavor(policyArt, "Songza Ref", 4, new String[] {"*songza.com", null, null, null});
        } catch (Exception e) {
            failed = true;
        }

        // throw if failed
        if(failed) throw new Exception("Cannot upgrade common Policy"); 
        
        // Reached only when no step threw; the value is the result of this last flavor call.
        return ok;
    }

}
