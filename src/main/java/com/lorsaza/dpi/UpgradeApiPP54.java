/*
 * Upgrades a policy to the 5.2.0PP54 level. It first hands the policy to the PP53 upgrader when
 * the policy's upgrade-version string lacks that version's tag, then appends its own tag and adds
 * new protocols, signatures, flavors and service elements. Both upgrade paths share
 * commonUpgradePolicy, and getDescription reuses it with a null policy after setting description
 * flags on UpgradeUtilities. Step failures are collected as messages in UpgradeUtilities, which
 * are read and cleared after each failing stage. For the default policy these messages go into a
 * notification; for other policies they are logged.
 */
package com.lorsaza.dpi;

import com.lorsaza.apps.engage.Engage;
import com.lorsaza.apps.engage.Notification;
import com.lorsaza.apps.engage.UpgradeApiInterface;
import com.lorsaza.apps.engage.common.ApplyException;
import com.lorsaza.apps.engage.policy.Policy;
import com.lorsaza.management.framework.client.SessionObject;

import org.apache.log4j.Category;

public class UpgradeApiPP54 implements UpgradeApiInterface {
	private static Category logcat = Category.getInstance(UpgradeApiPP54.class);
	/**
	 * Public and mutable; getVersion prefixes it with ";", so the tag stored in a policy is
	 * ";5.2.0PP54".
	 */
	public String version = "5.2.0PP54";

	/**
	 * Predecessor in the upgrade chain; each instance builds its own PP53 upgrader, which is
	 * called before this version's steps.
	 */
	public UpgradeApiPP53 prevUpgradeApi = new UpgradeApiPP53();
	
	@Override
	public boolean upgradeDefaultPolicy(Policy policyToUpgrade)
			throws ApplyException {
		boolean retVal = true;

		try{
			// Any exception from the predecessor, including its ApplyException, is swallowed, so
			// PP54 steps still run after a failed PP53 upgrade.
			if(!policyToUpgrade.getUpgradeVersion().contains(prevUpgradeApi.getVersion()))
			{
				prevUpgradeApi.upgradeDefaultPolicy(policyToUpgrade);
			}
		}
		catch(Exception ex){

		}

		String upgradeName = policyToUpgrade.getUpgradeVersion();

		// Tags are concatenated, so a policy at ";5.2.0PP53" becomes ";5.2.0PP53;5.2.0PP54", and a
		// second call stops here.
		if(upgradeName.contains(getVersion()))
		{
			//policy is already upgraded
			return retVal;
		}

		try{
			upgradeName = upgradeName.concat(getVersion());

			policyToUpgrade.setUpgradeVersion(upgradeName);

			commonUpgradePolicy(policyToUpgrade);


		}catch(Exception e)
		{
			// The shared error messages are cleared after being reported so they do not reappear
			// in a later report. The ApplyException then ends the upgrade before any service
			// element is added.
			Notification notification = new Notification("Please note the following problems: " + UpgradeUtilities.getErrorMessages(), (byte) 2, (byte) 2, (byte) 0);
			notification.setUserData(policyToUpgrade);
			Engage.fireNotification(notification);
			UpgradeUtilities.clearErrorMessages();
			throw new ApplyException("Cannot upgrade Default Policy");
		}

		try 
		{
			// Every call overwrites retVal, so only the result of the last call is returned. The
			// third argument takes names given to addProtocol and the fourth takes names given to
			// addFlavor. GooglePhotos, Wickr and Quora are added both ways because each is both a
			// protocol and a flavor.
			retVal =  UpgradeUtilities.addServiceElement(policyToUpgrade, "Other Social Sites", "Untappd", null, null, 3001);
			retVal =  UpgradeUtilities.addServiceElement(policyToUpgrade, "Other Social Sites", null, "Untappd_Host", null, 3001);
			retVal =  UpgradeUtilities.addServiceElement(policyToUpgrade, "Other Social Sites", null, "Untappd_UA", null, 3001);
			retVal =  UpgradeUtilities.addServiceElement(policyToUpgrade, "Other Social Sites", null, "Untappd_Ref", null, 3001);
			retVal =  UpgradeUtilities.addServiceElement(policyToUpgrade, "HTTPS", "Google Generic accounts", null, null, 3001);
			retVal =  UpgradeUtilities.addServiceElement(policyToUpgrade, "HTTPS", null, "Google Generic clients", null, 3001);
			retVal =  UpgradeUtilities.addServiceElement(policyToUpgrade, "Other File Sharing", "GooglePhotos", null, null, 3001);
			retVal =  UpgradeUtilities.addServiceElement(policyToUpgrade, "Other File Sharing", null, "GooglePhotos", null, 3001);
			retVal =  UpgradeUtilities.addServiceElement(policyToUpgrade, "Other Instant Messaging", "Wickr", null, null, 3001);
			retVal =  UpgradeUtilities.addServiceElement(policyToUpgrade, "Other Instant Messaging", null, "Wickr", null, 3001);
			retVal =  UpgradeUtilities.addServiceElement(policyToUpgrade, "Other Social Sites", "Quora", null, null, 3001);
			retVal =  UpgradeUtilities.addServiceElement(policyToUpgrade, "Other Social Sites", null, "Quora", null, 3001);
			retVal =  UpgradeUtilities.addServiceElement(policyToUpgrade, "Other Instant Messaging", "Threema", null, null, 3001);
			retVal =  UpgradeUtilities.addServiceElement(policyToUpgrade, "Other Instant Messaging", null, "Threema", null, 3001);

		}
		catch(Exception ex)
		{
			// Unlike failures inside commonUpgradePolicy, a failure here leaves this version's tag
			// already written by the earlier step.
			Notification notification = new Notification("Unable to add service element due to: " + UpgradeUtilities.getErrorMessages(), (byte) 2, (byte) 2, (byte) 0);
			notification.setUserData(policyToUpgrade);
			Engage.fireNotification(notification);
			UpgradeUtilities.clearErrorMessages();
			throw new ApplyException("Cannot upgrade Default Policy");

		}

		return retVal;
	}

	@Override
	public boolean upgradePolicy(Policy policyToUpgrade) throws ApplyException {
		boolean retVal = true;

		try{
			if(!policyToUpgrade.getUpgradeVersion().contains(prevUpgradeApi.getVersion()))
			{
				prevUpgradeApi.upgradePolicy(policyToUpgrade);
			}
		}
		catch(Exception ex){

		}

		String upgradeName = policyToUpgrade.getUpgradeVersion();

		if(upgradeName.contains(getVersion()))
		{
			//policy is already upgraded
			return retVal;
		}

		//append this version to the policy's upgrade name
		try{
			upgradeName = upgradeName.concat(getVersion());

			policyToUpgrade.setUpgradeVersion(upgradeName);

			// For non-default policies a failed common step is only logged, and the
			// service-element stage still runs.
			retVal = commonUpgradePolicy(policyToUpgrade);

		}catch(Exception e)
		{
			logcat.warn("Please note the following problems: " + UpgradeUtilities.getErrorMessages());
			UpgradeUtilities.clearErrorMessages();
		}


		// Each product's calls are in their own try block, so one product failing does not skip
		// the rest; failures are reported together below.
		boolean failed = false;

		try{
			// The second to fifth arguments follow addServiceElement's layout, and the last four
			// name an existing item to pair with. Untappd and Quora pair with the Flixster flavor;
			// the other products pair with a protocol, such as "https", "Dropbox" or "Jabber".
			retVal = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyToUpgrade, "Untappd", null, null, 3001, null, "Flixster", null, 3001);			
			retVal = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyToUpgrade, null,  "Untappd_Host", null, 3001, null, "Flixster", null, 3001);			
			retVal = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyToUpgrade, null, "Untappd_Ref", null, 3001, null, "Flixster", null, 3001);			
			retVal = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyToUpgrade, null, "Untappd_UA", null, 3001, null, "Flixster", null, 3001);			
		}
		catch(Exception ex)
		{
			failed = true;
		}
		try{
			retVal = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyToUpgrade, "Google Generic accounts",  null, null, 3001, "https", null, null, 3001);			
			retVal = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyToUpgrade, null,  "Google Generic clients", null, 3001, "https", null, null, 3001);			
		}
		catch(Exception ex)
		{
			failed = true;
		}
		try{
			retVal = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyToUpgrade, "GooglePhotos", null, null, 3001, "Dropbox", null, null, 3001);		
			retVal = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyToUpgrade, null, "GooglePhotos", null, 3001, "Dropbox", null, null, 3001);
		}
		catch(Exception ex)
		{
			failed = true;
		}
		try{
			retVal = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyToUpgrade, "Wickr", null, null, 3001, "Jabber", null, null, 3001);			
			retVal = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyToUpgrade, null,  "Wickr", null, 3001, "Jabber", null, null, 3001);
		}
		catch(Exception ex)
		{
			failed = true;
		}
		try{
			retVal = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyToUpgrade, "Quora", null, null, 3001, null, "Flixster", null, 3001);			
			retVal = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyToUpgrade, null, "Quora", null, 3001, null, "Flixster", null, 3001);		
		}
		catch(Exception ex)
		{
			failed = true;
		}
		try{
			retVal = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyToUpgrade, "Threema", null, null, 3001, "Jabber", null, null, 3001);			
			retVal = UpgradeUtilities.addServiceElementsByBuddyProtocol(policyToUpgrade, null,  "Threema", null, 3001, "Jabber", null, null, 3001);
		}
		catch(Exception ex)
		{
			failed = true;
		}

		// One warning covers all failed groups, using whatever messages UpgradeUtilities gathered
		// across them.
		if(failed)
		{
			logcat.warn("Unable to add service element due to: " + UpgradeUtilities.getErrorMessages());
			UpgradeUtilities.clearErrorMessages();
		}


		// Holds the result of the last call that completed, not an aggregate of all calls.
		return retVal;
	}

	@Override
	public boolean upgradeSce(SessionObject session, Policy policytoUpdate)
			throws ApplyException {
		// Empty, so a failure notification prints "[]" as the tunable name.
		String[] arrTunables = {};
		try{

			// No SCE changes of its own; this only delegates, and any exception becomes a
			// notification plus an ApplyException.
			prevUpgradeApi.upgradeSce(session, policytoUpdate);

		}catch(Exception ex){
			Notification notification = new Notification("Failed to update tunable, tunable name:" + java.util.Arrays.toString(arrTunables)
					+ UpgradeUtilities.getLastErrorMessage(), (byte) 2, (byte) 2, (byte) 0);
			notification.setUserData(session);
			Engage.fireNotification(notification);
			throw new ApplyException("Cannot upgrade Sce");
		}

		return true;
	}

	@Override
	public String getVersion() {
		// The ";" separator lets upgrade tags be concatenated into one string and matched with
		// contains.
		return ";" + this.version;
	}

	@Override
	public String getDescription() {
		// With the field as initialised, the version contains "PP", so the FCS text is returned
		// only if the public version field is changed.
		if (!getVersion().contains("PP")) 
		{
			return "This is an FCS version, changes are detailed in release notes.";
		}

		// Result discarded; the call is made only for its side effects on the shared description
		// state.
		prevUpgradeApi.getDescription();

		UpgradeUtilities.setDescriptionOnly(true);
		UpgradeUtilities.setDescriptionVersion(this.version);

		try{
			// A null policy is passed; the description text is read from
			// UpgradeUtilities.upgradeDescription afterwards, and exceptions here are only
			// printed.
			commonUpgradePolicy(null);
		}catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return UpgradeUtilities.upgradeDescription.getFullDescription();
	}


	/**
	 * Attempts every step, each in its own try block, so later steps run even when earlier ones
	 * fail. It throws at the end if any step failed and otherwise returns the result of the last
	 * call. Protocol numbers 1528 to 1533 are assigned in order to the six products.
	 */
	private boolean commonUpgradePolicy(Policy policyToUpgrade) throws Exception {

		boolean retVal = true;
		boolean failed = false;
		try{
			// Each product's protocol is added before the signatures and flavors that name it.
			retVal =UpgradeUtilities.addProtocol(policyToUpgrade,"Untappd",1528);
		}
		catch(Exception ex)
		{
			failed = true;
		}
		try{	
			retVal =UpgradeUtilities.addNewSignatureToProtocol(policyToUpgrade, "Untappd", 256278528, "Untappd");
		}
		catch(Exception ex)
		{
			failed = true;
		}
		try{
			// Four-slot pattern arrays are used with flavor types 2 and 4; here only the first
			// slot is set.
			String[] UntappdHost ={"*untappd.com",null,null,null};
			String[] UntpBeer ={"untp.beer",null,null,null};
			String[] AkamaizedUntappd ={"untappd.akamaized.net",null,null,null};
			String[] S3UntappdAmazon ={"untappd.s3.amazonaws.com",null,null,null};
			retVal =UpgradeUtilities.addFlavor(policyToUpgrade,"Untappd_Host",2,UntappdHost);
			// addFlavorItem appends further patterns to the flavor created just above, with the
			// same name and type 2.
			retVal =UpgradeUtilities.addFlavorItem(policyToUpgrade,"Untappd_Host",2,UntpBeer);
			retVal =UpgradeUtilities.addFlavorItem(policyToUpgrade,"Untappd_Host",2,AkamaizedUntappd);
			retVal =UpgradeUtilities.addFlavorItem(policyToUpgrade,"Untappd_Host",2,S3UntappdAmazon);
		}
		catch(Exception ex)
		{
			failed = true;
		}
		try{
			String[] HttpReferer = {"*untappd.com", null, null, null};
			retVal =UpgradeUtilities.addFlavor(policyToUpgrade,"Untappd_Ref",4,HttpReferer);
		}
		catch(Exception ex)
		{
			failed = true;
		}
		try{
			// Type 1 flavors take a one-element pattern array, as with Quora below.
			String[] ServerHeaderUntappd = {"Untappd*"};
			retVal =UpgradeUtilities.addFlavor(policyToUpgrade,"Untappd_UA",1,ServerHeaderUntappd);
		}
		catch(Exception ex)
		{
			failed = true;
		}

		try{
			retVal =UpgradeUtilities.addProtocol(policyToUpgrade,"Google Generic accounts",1529);
		}
		catch(Exception ex)
		{
			failed = true;
		}
		try{	
			retVal =UpgradeUtilities.addNewSignatureToProtocol(policyToUpgrade, "Google Generic accounts", 67843584, "Google Generic accounts");
		}
		catch(Exception ex)
		{
			failed = true;
		}
		try{
			String[] GenericClients ={"clients3.google.com",null,null,null};
			retVal =UpgradeUtilities.addFlavor(policyToUpgrade,"Google Generic clients",2,GenericClients);
		}
		catch(Exception ex)
		{
			failed = true;
		}
		try{
			retVal =UpgradeUtilities.addProtocol(policyToUpgrade,"GooglePhotos",1530);
		}
		catch(Exception ex)
		{
			failed = true;
		}
		try{	
			retVal =UpgradeUtilities.addNewSignatureToProtocol(policyToUpgrade,"GooglePhotos",67846144,"GooglePhotos");
		}
		catch(Exception ex)
		{
			failed = true;
		}
		try{	
			// Unlike the other type 2 flavors, this one also fills the second pattern slot.
			String[] GooglePhotos ={"*gstatic.com","*photos*",null,null};
			retVal =UpgradeUtilities.addFlavor(policyToUpgrade,"GooglePhotos",2,GooglePhotos);
		}
		catch(Exception ex)
		{
			failed = true;
		}
		try{
			retVal =UpgradeUtilities.addProtocol(policyToUpgrade,"Wickr",1531);
		}
		catch(Exception ex)
		{
			failed = true;
		}
		try{	
			retVal =UpgradeUtilities.addNewSignatureToProtocol(policyToUpgrade,"Wickr",195301376,"Wickr");
		}
		catch(Exception ex)
		{
			failed = true;
		}
		try{	
			String[] Wickr ={"*wickr.com",null,null,null};
			String[] SecureExWickr ={"secex.info",null,null,null};
			retVal =UpgradeUtilities.addFlavor(policyToUpgrade,"Wickr",2,Wickr);
			retVal =UpgradeUtilities.addFlavorItem(policyToUpgrade,"Wickr",2,SecureExWickr);
		}
		catch(Exception ex)
		{
			failed = true;
		}
		try{	
			String[] signatureNames = {"Wickr"};
			// Places the Wickr signature into the Wickr families filter with the value 15; Threema
			// does the same below.
			retVal =UpgradeUtilities.addSignaturesToFamiliesFilter(policyToUpgrade,"Wickr", signatureNames,15);
		}
		catch(Exception ex)
		{
			failed = true;
		}
		try{
			retVal =UpgradeUtilities.addProtocol(policyToUpgrade,"Quora",1532);
		}
		catch(Exception ex)
		{
			failed = true;
		}
		try{	
			retVal =UpgradeUtilities.addNewSignatureToProtocol(policyToUpgrade,"Quora",256282624,"Quora");
		}
		catch(Exception ex)
		{
			failed = true;
		}
		try{	
			String[] Quora ={"Quora*"};
			retVal =UpgradeUtilities.addFlavor(policyToUpgrade,"Quora",1,Quora);
		}
		catch(Exception ex)
		{
			failed = true;
		}
		try{
			retVal =UpgradeUtilities.addProtocol(policyToUpgrade,"Threema",1533);
		}
		catch(Exception ex)
		{
			failed = true;
		}
		try{	
			// The first argument is the signature name and the last names the protocol, so three
			// differently named signatures join the Threema protocol.
			retVal =UpgradeUtilities.addNewSignatureToProtocol(policyToUpgrade,"Threema file transfer or app launch",195305472,"Threema");
			retVal =UpgradeUtilities.addNewSignatureToProtocol(policyToUpgrade,"Threema Non Established chat",195305984,"Threema");
			retVal =UpgradeUtilities.addNewSignatureToProtocol(policyToUpgrade,"Threema chat",195305728,"Threema");
		}
		catch(Exception ex)
		{
			failed = true;
		}
		try{	
			String[] Threema ={"*threema.ch",null,null,null};
			retVal =UpgradeUtilities.addFlavor(policyToUpgrade,"Threema",2,Threema);
		}
		catch(Exception ex)
		{
			failed = true;
		}
		try{	
			String[] signatureNames = {"Threema"};
			retVal =UpgradeUtilities.addSignaturesToFamiliesFilter(policyToUpgrade,"Threema", signatureNames,15);
		}
		catch(Exception ex)
		{
			failed = true;
		}

		//fail if any of the steps above failed
		if(failed){
			// The message is generic; the details stay in UpgradeUtilities' error messages, which
			// callers read and clear.
			throw new Exception("Cannot upgrade common Policy");
		}
		return retVal;
	}


}
