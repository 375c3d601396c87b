/*
 * Upgrades a policy from UpgradeApiPP55 to this level, and this class is the head of a predecessor
 * chain that reaches back through PP55 and PP54. Upgrade calls recurse down the chain, guarded by
 * ";"-prefixed version markers in the policy's upgrade-version string. Each level then records its
 * marker and runs commonUpgradePolicy, which adds protocols, signatures, flavors and family-filter
 * entries through UpgradeUtilities. Default-policy upgrades then add service elements and fail
 * hard, while ordinary policy upgrades add them alongside buddy entries and only log warnings.
 * getDescription walks the same chain in UpgradeUtilities description-only mode.
 */
package com.lorsaza.dpi;

import com.lorsaza.apps.engage.Engage;
import com.lorsaza.apps.engage.Notification;
import com.lorsaza.apps.engage.UpgradeApiInterface;
import com.lorsaza.apps.engage.common.ApplyException;
import com.lorsaza.apps.engage.policy.Policy;
import com.lorsaza.management.framework.client.SessionObject;

import org.apache.log4j.Category;

/** Implements upgrading of policies.
 * UpgradeApi is the implementation of the UpgradeApiInterface
 */
public class UpgradeApiPP56 implements UpgradeApiInterface{
	
	private static Category logcat = Category.getInstance(UpgradeApiPP56.class);
	/**
	 * Bare version; getVersion prefixes ";" to form the marker, e.g. ";5.2.0PP56".
	 */
	public String version = "5.2.0PP56"; 
	/**
	 * Constructing this class builds PP55, which in turn builds PP54.
	 */
	public UpgradeApiPP55 prevUpgradeApi = new UpgradeApiPP55();

	public UpgradeApiPP56() {		
	}

	/**
	 * Return true if upgrade is successful
	 */
	public boolean upgradeSce(SessionObject sce, Policy policy) throws ApplyException {
		// No tunables change at this level, so a failure message lists "[]".
		String tunableNames[] = {};
		
		try {
			
			// Only the predecessor chain does SCE work; an exception from any level lands in the
			// catch below.
			prevUpgradeApi.upgradeSce(sce, policy);
			
			return true;			
		} 
		catch (Exception e) {
			Notification n = new Notification("Failed to update tunable, tunable name:" + java.util.Arrays.toString(tunableNames) + UpgradeUtilities.getLastErrorMessage(), (byte) 2, (byte) 2, (byte) 0);
			n.setUserData(sce);		
			Engage.fireNotification(n);
			throw new ApplyException("Cannot upgrade Sce");
		}
		
		
	}

	public String getVersion() {
		return ";" + version;
	}

	/**
	 * Contains "PP" for the stored version, so the chain is walked. PP55's text is accumulated
	 * first, then this level's steps are replayed with a null policy.
	 */
	public String getDescription() {
		
		// If version isn't contain 'PP' then this is FCS, we can simpley return some short meaasge
		if (!(getVersion().contains("PP")))
		{
			return "This is an FCS version, changes are detailed in release notes.";
		}
		
		// The return is discarded; the cumulative text lives in
		// UpgradeUtilities.upgradeDescription.
		prevUpgradeApi.getDescription();
		UpgradeUtilities.setDescriptionOnly(true);
		UpgradeUtilities.setDescriptionVersion(version);
		try {
			// Errors are only printed so that a partial description is still returned.
			commonUpgradePolicy(null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return UpgradeUtilities.upgradeDescription.getFullDescription();		
	}

	public boolean upgradeDefaultPolicy(Policy policy) throws ApplyException {
		boolean result = true;
		try
		{
			
			// Example: an upgrade string lacking ";5.2.0PP55" runs PP55 first, which in turn
			// checks for ";5.2.0PP54". Exceptions from that chain are ignored.
			if (!((policy.getUpgradeVersion()).contains(prevUpgradeApi.getVersion())))
			{
				prevUpgradeApi.upgradeDefaultPolicy(policy);
			}
		}
		catch (Exception e)
		{
			// Do nothing
		}
				
		String oldVersion = policy.getUpgradeVersion();
		// Already-upgraded policies return true untouched.
		if (!(oldVersion.contains(getVersion())))
		{			
			try {								
				// Recorded before the changes, so a failed run is not retried by a later call.
				policy.setUpgradeVersion(oldVersion.concat(getVersion()));
				commonUpgradePolicy(policy);
			}
			catch (Exception e)
			{
				Notification n = new Notification("Please note the following problems: "+UpgradeUtilities.getErrorMessages(), (byte) 2, (byte) 2, (byte) 0);
				n.setUserData(policy);
				Engage.fireNotification(n);
				
				UpgradeUtilities.clearErrorMessages();
				
				throw new ApplyException("Cannot upgrade Default Policy");
			}
			try
			{												
				UpgradeUtilities.addServiceElement(policy, "Location Based Services", "FindMyiPhone", null, null, 3001);
				UpgradeUtilities.addServiceElement(policy, "Location Based Services", null, "FindMyiPhone", null, 3001);
				UpgradeUtilities.addServiceElement(policy, "Location Based Services", null, "FindMyiPhone_Host", null, 3001);
				// The fourth argument is a name passed through to UpgradeUtilities; other entries
				// leave it null.
				UpgradeUtilities.addServiceElement(policy, "Other Social Sites", "Instagram", null, "FacebookZone", 3001);		
				UpgradeUtilities.addServiceElement(policy, "Other Social Sites", null, "Instagram_Download", null, 3001);
				UpgradeUtilities.addServiceElement(policy, "Other Social Sites", null, "Instagram_Download", "FacebookZone", 3001);
				UpgradeUtilities.addServiceElement(policy, "Other Instant Messaging", null, "Hike_Chat", null, 3001 );
				UpgradeUtilities.addServiceElement(policy, "Other Instant Messaging", "Google_Allo", null, null, 3001 );
				result = UpgradeUtilities.addServiceElement(policy, "Other Instant Messaging", null, "Google_Allo_host", null, 3001 );
			}
			catch (Exception e)
			{
				Notification n = new Notification("Unable to add service element due to: "+UpgradeUtilities.getErrorMessages(), (byte) 2, (byte) 2, (byte) 0);
				n.setUserData(policy);
				Engage.fireNotification(n);
				
				UpgradeUtilities.clearErrorMessages();
				
				throw new ApplyException("Cannot upgrade Default Policy");
			}
		}
		
		return result;
	}
	/**
	 * Same chain and marker handling as upgradeDefaultPolicy, but problems are logged as warnings
	 * and the method does not throw.
	 */
	public boolean upgradePolicy(Policy policy) throws ApplyException {
		boolean result = true;
		boolean isFailed = false;
		try
		{			
			if (!((policy.getUpgradeVersion()).contains(prevUpgradeApi.getVersion())))
			{
				prevUpgradeApi.upgradePolicy(policy);
			}
		}
		catch (Exception e)
		{
			// Do nothing
		}
				
		String oldVersion = policy.getUpgradeVersion();
		
		if (!(oldVersion.contains(getVersion())))
		{
			try
			{											
				policy.setUpgradeVersion(oldVersion.concat(getVersion()));		
				// On exception, result keeps true and the groups below still run.
				result = commonUpgradePolicy(policy);
			}
			catch (Exception e)
			{
				logcat.warn("Please note the following problems: "+UpgradeUtilities.getErrorMessages());
				
				UpgradeUtilities.clearErrorMessages();								
			}
			
			try
			{
				// Each group is isolated in its own try; result ends as the last returned value,
				// and failures are logged once after all groups.
				result = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "FindMyiPhone", null, null, 3001, "GoogleEarth", null, null, 3001);
				result = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "FindMyiPhone", null, 3001, "GoogleEarth", null, null, 3001);
				result = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "FindMyiPhone_Host", null, 3001, "GoogleEarth", null, null, 3001);
			}
			catch (Exception e)
			{				
				isFailed = true;
			}
			
			try
			{
				result = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "Instagram", null, "FacebookZone", 3001, "Bebo", null, null, 3001);
				result = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Instagram_Download", null, 3001, "Bebo", null, null, 3001);
				result = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Instagram_Download", "FacebookZone", 3001, "Bebo", null, null, 3001);
			}
			catch (Exception e)
			{				
				isFailed = true;
			}
			
			try
			{
				result = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Hike_Chat", null, 3001, "Jabber", null, null, 3001);
						
			}
			catch (Exception e)
			{				
				isFailed = true;
			}
		
			try
			{
				result = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "Google_Allo", null, null, 3001, "Jabber", null, null, 3001);
				result = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Google_Allo_host", null, 3001, "Jabber", null, null, 3001);
			}
			catch (Exception e)
			{				
				isFailed = true;
			}					
		}
			
		// Error messages are cleared after logging, whether they came from these groups or remain
		// from other calls.
		if (isFailed)
		{
			logcat.warn("Unable to add service element due to: "+UpgradeUtilities.getErrorMessages());
			UpgradeUtilities.clearErrorMessages();
		}		
		
		return result;
	}




	/**
	 * Every step runs regardless of earlier failures; a single exception is thrown at the end if
	 * any step failed. Only the last successful call's value is returned.
	 */
	private boolean commonUpgradePolicy(Policy policy) throws Exception
	{
		boolean result = true;
		boolean isFailed = false;
		
		//FindMyiPhone
		try
		{						
			result = UpgradeUtilities.addProtocol(policy, "FindMyiPhone", 1539);
		}
		catch (Exception e)
		{
			isFailed = true;
		}		
		try
		{											
			result = UpgradeUtilities.addNewSignatureToProtocol(policy, "FindMyiPhone", 187696128, "FindMyiPhone");
		}
		catch (Exception e)
		{
			isFailed = true;
		}			
		try
		{											
			String[] flavorItemParam = {"LVZ3QGBPSN.com.apple.mobileme.fmip1"};
			// A one-element array with flavor type 1, unlike the four-slot type-2 arrays used for
			// host patterns.
			result = UpgradeUtilities.addFlavor(policy, "FindMyiPhone", 1, flavorItemParam);
		}
		catch (Exception e)
		{
			isFailed = true;
		}		
		try
		{											
			String[] flavorItemParam = {"fmipmobile.icloud.com", null, null, null};
			result = UpgradeUtilities.addFlavor(policy, "FindMyiPhone_Host", 2, flavorItemParam);
		}
		catch (Exception e)
		{
			isFailed = true;
		}
		
		
		//Instagram
		try
		{																								
			// Adds the signature "Instagram Browsing" to "Instagram", a protocol not created here.
			result = UpgradeUtilities.addNewSignatureToProtocol(policy, "Instagram Browsing", 121635840, "Instagram");
		}
		catch (Exception e)
		{
			isFailed = true;
		}	
		try 
		{			
			String[] flavorItemParam = {"*instagram.com", null, null, null};
			result = UpgradeUtilities.addFlavor(policy, "Instagram_Download", 2, flavorItemParam);
		}
		catch (Exception e)
		{								
			isFailed = true;
		}
		
		
		try 
		{			
			String[] flavorItemParam = {"*hike.in", null, null, null};
			result = UpgradeUtilities.addFlavor(policy, "Hike_Chat", 2, flavorItemParam);
		}
		catch (Exception e)
		{								
			isFailed = true;
		}			
		try 
		{			
			String[] flavorItemParam1 = {"*way2news.co", null, null, null};	
			String[] flavorItemParam2 = {"*way2app.com", null, null, null};
			// Adds two flavor items to a flavor this method does not create, one pattern per call.
			result = UpgradeUtilities.addFlavorItem(policy, "Way2sms", 2, flavorItemParam1);
			result = UpgradeUtilities.addFlavorItem(policy, "Way2sms", 2, flavorItemParam2);
		}
		catch (Exception e)
		{								
			isFailed = true;
		}
		
		//Google_Allo
		try
		{						
			result = UpgradeUtilities.addProtocol(policy, "Google_Allo", 1540);
		}
		catch (Exception e)
		{
			isFailed = true;
		}		
		try
		{											
			result = UpgradeUtilities.addNewSignatureToProtocol(policy, "Google_Allo", 195309568, "Google_Allo");
		}
		catch (Exception e)
		{
			isFailed = true;
		}				
		try
		{											
			// A second signature is attached to the same protocol created just above.
			result = UpgradeUtilities.addNewSignatureToProtocol(policy, "Google_Allo_udp", 195313664, "Google_Allo");
		}
		catch (Exception e)
		{
			isFailed = true;
		}			
		try
		{											
			String[] flavorItemParam = {"*instantmessaging-pa.googleapis.com", null, null, null};
			result = UpgradeUtilities.addFlavor(policy, "Google_Allo_host", 2, flavorItemParam);
		}
		catch (Exception e)
		{
			isFailed = true;
		}		
		try
		{						
			String[] signatureItemParam = {"Google_Allo"};
			result = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "Google_Allo", signatureItemParam, 15);
		}
		catch (Exception e)
		{
			isFailed = true;
		}
				
		try
		{						
			String[] signatureItemParam = {"Wechat Messaging"};
			// Adds a filter entry for a signature not created here, using the same number as the
			// preceding entry.
			result = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "Wechat Messaging", signatureItemParam, 15);
		}
		catch (Exception e)
		{
			isFailed = true;
		}
				
		// The caller decides how to report this; the detailed messages stay in UpgradeUtilities.
		if (isFailed)
		{	
			throw new Exception("Cannot upgrade common Policy");
		}
			
		return result;
		
	}	
}
