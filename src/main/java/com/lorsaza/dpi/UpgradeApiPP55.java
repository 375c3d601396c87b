/*
 * Upgrades a policy from the previous level (UpgradeApiPP54) to this one. It adds protocols,
 * signatures, flavors, family-filter entries and service elements through the static
 * UpgradeUtilities helpers. Every upgrade entry point first runs the predecessor, then appends
 * this level's ";"-prefixed version marker to the policy's upgrade-version string and applies the
 * shared commonUpgradePolicy steps. After that come entry-point-specific service elements.
 * getDescription replays the same steps with a null policy, with UpgradeUtilities set to
 * description-only, to build the change text.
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
public class UpgradeApiPP55 implements UpgradeApiInterface{
	
	/**
	 * Used only by upgradePolicy, which logs its problems instead of throwing.
	 */
	private static Category logcat = Category.getInstance(UpgradeApiPP55.class);
	/**
	 * Bare version text; getVersion adds the ";" prefix for the marker, while getDescription
	 * passes this unprefixed value to UpgradeUtilities.
	 */
	public String version = "5.2.0PP55"; 
	/**
	 * Built eagerly, so constructing this class constructs the whole predecessor chain; upgrade
	 * methods call it before applying this level's own changes.
	 */
	public UpgradeApiPP54 prevUpgradeApi = new UpgradeApiPP54();

	public UpgradeApiPP55() {		
	}

	/**
	 * Return true if upgrade is successful
	 */
	public boolean upgradeSce(SessionObject sce, Policy policy) throws ApplyException {
		// This level changes no SCE tunables, so the array stays empty and a failure message shows
		// "[]" before the last UpgradeUtilities error.
		String tunableNames[] = {};
		
		try {
			
			// All SCE work comes from the predecessor chain; reaching the next line means every
			// earlier level succeeded.
			prevUpgradeApi.upgradeSce(sce, policy);
			
			return true;			
		} 
		catch (Exception e) {
			// Any exception from the chain is reported once, with the session attached as user
			// data, and then surfaced to the caller as an ApplyException.
			Notification n = new Notification("Failed to update tunable, tunable name:" + java.util.Arrays.toString(tunableNames) + UpgradeUtilities.getLastErrorMessage(), (byte) 2, (byte) 2, (byte) 0);
			n.setUserData(sce);		
			Engage.fireNotification(n);
			throw new ApplyException("Cannot upgrade Sce");
		}
		
		
	}

	/**
	 * Marker stored in and matched against the policy's upgrade-version string, e.g. ";5.2.0PP55";
	 * concatenated markers read ";5.2.0PP54;5.2.0PP55".
	 */
	public String getVersion() {
		return ";" + version;
	}

	/**
	 * Builds the cumulative change text: earlier levels contribute first, then this level's steps
	 * are replayed against the shared description instead of a policy.
	 */
	public String getDescription() {
		
		// If version isn't contain 'PP' then this is FCS, we can simpley return some short meaasge
		if (!(getVersion().contains("PP")))
		{
			return "This is an FCS version, changes are detailed in release notes.";
		}
		
		// The return value is ignored because the predecessor writes its entries into the shared
		// UpgradeUtilities.upgradeDescription, which this method returns in full below.
		prevUpgradeApi.getDescription();
		UpgradeUtilities.setDescriptionOnly(true);
		UpgradeUtilities.setDescriptionVersion(version);
		try {
			// A null policy is passed since only descriptions are wanted; a thrown "Cannot upgrade
			// common Policy" only prints a stack trace so the text is still returned.
			commonUpgradePolicy(null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return UpgradeUtilities.upgradeDescription.getFullDescription();		
	}

	/**
	 * Strict variant: any failure at this level is reported as a notification and an
	 * ApplyException, while failures of the predecessor are swallowed.
	 */
	public boolean upgradeDefaultPolicy(Policy policy) throws ApplyException {
		boolean result = true;
		try
		{
			
			// Skips the predecessor when its marker is already present, e.g. ";5.2.0PP54" in
			// ";5.2.0PP54"; any exception there is ignored.
			if (!((policy.getUpgradeVersion()).contains(prevUpgradeApi.getVersion())))
			{
				prevUpgradeApi.upgradeDefaultPolicy(policy);
			}
		}
		catch (Exception e)
		{
			// Do nothing
		}
				
		// Re-read because the predecessor may have appended its own marker.
		String oldVersion = policy.getUpgradeVersion();
		// If ";5.2.0PP55" is already recorded, nothing runs and true is returned, which makes
		// repeated calls harmless.
		if (!(oldVersion.contains(getVersion())))
		{			
			try {								
				// The marker is appended before the changes run, so a later call skips this level
				// even when the changes below throw.
				policy.setUpgradeVersion(oldVersion.concat(getVersion()));
				commonUpgradePolicy(policy);
			}
			catch (Exception e)
			{
				// Collected UpgradeUtilities errors go into the notification and are then cleared,
				// so they do not leak into the next report.
				Notification n = new Notification("Please note the following problems: "+UpgradeUtilities.getErrorMessages(), (byte) 2, (byte) 2, (byte) 0);
				n.setUserData(policy);
				Engage.fireNotification(n);
				
				UpgradeUtilities.clearErrorMessages();
				
				throw new ApplyException("Cannot upgrade Default Policy");
			}
			// One try covers every addition, so the first exception skips the remaining ones; only
			// the last call's return value becomes the result.
			try
			{			
				UpgradeUtilities.addServiceElement(policy, "Other Social Sites", "Wikipedia", null, null, 3001);
				UpgradeUtilities.addServiceElement(policy, "Other Social Sites", null, "Wikipedia", null, 3001);
				UpgradeUtilities.addServiceElement(policy, "Audio and Video over HTTP", "Googleplaymusic", null, null, 3001);
				UpgradeUtilities.addServiceElement(policy, "Other Internet Video", "Stan", null, null, 3001);
				UpgradeUtilities.addServiceElement(policy, "Other Internet Video", null, "Stan", null, 3001);
				UpgradeUtilities.addServiceElement(policy, "Location Based Services", null, "Waze_host", null, 3001);
				UpgradeUtilities.addServiceElement(policy, "DailyMotion", "DailymotionHTTPS", null, null, 3001 );
				UpgradeUtilities.addServiceElement(policy, "DailyMotion", null, "DailymotionHTTP", null, 3001 );
				UpgradeUtilities.addServiceElement(policy, "Video", "Globo", null, null, 3001 );
				UpgradeUtilities.addServiceElement(policy, "Video", null, "Globo", null, 3001 );
				
				result = UpgradeUtilities.addServiceElement(policy, "Video", null, "Globo_Ref", null, 3001 );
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
	 * Lenient variant: failures at this level are logged as warnings and never thrown, and the
	 * policy still gets this level's marker.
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
				// If this throws, result keeps its previous value and the service-element groups
				// below still run.
				result = commonUpgradePolicy(policy);
			}
			catch (Exception e)
			{
				logcat.warn("Please note the following problems: "+UpgradeUtilities.getErrorMessages());
				
				UpgradeUtilities.clearErrorMessages();								
			}
			
			// Each group has its own try so that one group's failure does not stop the others;
			// isFailed gathers them for a single warning at the end.
			try
			{
				// The leading arguments match the addServiceElement calls in upgradeDefaultPolicy;
				// the trailing four name the buddy entry passed to UpgradeUtilities.
				result = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "Wikipedia", null, null, 3001, null, "Flixster", null, 3001);
				result = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Wikipedia", null, 3001, null, "Flixster", null, 3001);
			}
			catch (Exception e)
			{				
				isFailed = true;
			}
			
			try
			{
				result = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "Googleplaymusic", null, null, 3001, "Pandora", null, null, 3001);			
			}
			catch (Exception e)
			{				
				isFailed = true;
			}
			
			try
			{
				result = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "Stan", null, null, 3001, "HyppTV", null, null, 3001);
				result = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Stan", null, 3001, "HyppTV", null, null, 3001);
			}
			catch (Exception e)
			{				
				isFailed = true;
			}
			
			try
			{
				result = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Waze_host", null, 3001, null, "GoogleEarth", null, 3001);			
			}
			catch (Exception e)
			{				
				isFailed = true;
			}
			
			try
			{
				result = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "DailymotionHTTPS", null, null, 3001, "DailyMotion", null, null, 3001);
				result = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "DailymotionHTTP", null, 3001, "DailyMotion", null, null, 3001);
			}
			catch (Exception e)
			{				
				isFailed = true;
			}
			
			try
			{
				result = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "Globo", null, null, 3001, null, "CCTV", null, 3001);
				result = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Globo", null, 3001, null, "CCTV", null, 3001);
				result = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Globo_Ref", null, 3001, null, "CCTV", null, 3001);
			}
			catch (Exception e)
			{				
				isFailed = true;
			}
		}
			
		// Runs even when the marker was already present; isFailed is then false and nothing is
		// logged.
		if (isFailed)
		{
			logcat.warn("Unable to add service element due to: "+UpgradeUtilities.getErrorMessages());
			UpgradeUtilities.clearErrorMessages();
		}		
		
		// Reflects only the last call that returned, not the overall outcome.
		return result;
	}

	/**
	 * Shared by both upgrade paths and getDescription. Each step is wrapped separately so that
	 * every step is attempted, and any failure surfaces as one exception only after all steps ran.
	 */
	private boolean commonUpgradePolicy(Policy policy) throws Exception
	{
		boolean result = true;
		boolean isFailed = false;
		
		//Wikipedia
		try
		{						
			// Within each block the protocol is added first, and the later signature, flavor and
			// filter calls refer to it by name.
			result = UpgradeUtilities.addProtocol(policy, "Wikipedia", 1534);
		}
		catch (Exception e)
		{
			isFailed = true;
		}		
		try
		{											
			result = UpgradeUtilities.addNewSignatureToProtocol(policy, "Wikipedia", 256286720, "Wikipedia");
		}
		catch (Exception e)
		{
			isFailed = true;
		}
		try 
		{			
			// Four-slot parameter arrays carry one host pattern followed by three nulls; flavors
			// use type 2 here.
			String[] flavorParam = {"*wikipedia.org", null, null, null};
			String[] flavorItemParam = {"*wikimedia.org", null, null, null};
			result = UpgradeUtilities.addFlavor(policy, "Wikipedia", 2, flavorParam);
			result = UpgradeUtilities.addFlavorItem(policy, "Wikipedia", 2, flavorItemParam);
		}
		catch (Exception e)
		{								
			isFailed = true;
		}
				
		//Googleplaymusic
		try
		{						
			result = UpgradeUtilities.addProtocol(policy, "Googleplaymusic", 1535);
		}
		catch (Exception e)
		{
			isFailed = true;
		}		
		try
		{											
			result = UpgradeUtilities.addNewSignatureToProtocol(policy, "Googleplaymusic", 121671936, "Googleplaymusic");
		}
		catch (Exception e)
		{
			isFailed = true;
		}		
		try
		{						
			String[] signatureItemParam = {"Googleplaymusic"};
			// The trailing number is passed as-is per protocol and differs between blocks (14
			// here, 17 for the others).
			result = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "Googleplaymusic", signatureItemParam, 14);
		}
		catch (Exception e)
		{
			isFailed = true;
		}
					
		//Stan		
		try
		{						
			result = UpgradeUtilities.addProtocol(policy, "Stan", 1536);
		}
		catch (Exception e)
		{
			isFailed = true;
		}		
		try
		{											
			result = UpgradeUtilities.addNewSignatureToProtocol(policy, "Stan", 221396992, "Stan");
		}
		catch (Exception e)
		{
			isFailed = true;
		}
		try 
		{			
			String[] flavorParam = {"*stan.com.au", null, null, null};
			String[] flavorItemParam = {"*streamco-a.akamaihd.net", null, null, null};
			result = UpgradeUtilities.addFlavor(policy, "Stan", 2, flavorParam);
			result = UpgradeUtilities.addFlavorItem(policy, "Stan", 2, flavorItemParam);
		}
		catch (Exception e)
		{								
			isFailed = true;
		}		
		try
		{						
			String[] signatureItemParam = {"Stan"};
			result = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "Stan", signatureItemParam, 17);
		}
		catch (Exception e)
		{
			isFailed = true;
		}
			
		//Waze
		try 
		{			
			String[] flavorParam = {"*waze.com", null, null, null};			
			// Only a flavor is added under this name; no protocol of that name is created in this
			// method.
			result = UpgradeUtilities.addFlavor(policy, "Waze_host", 2, flavorParam);			
		}
		catch (Exception e)
		{								
			isFailed = true;
		}
		
		//Dailymotion
		try
		{						
			result = UpgradeUtilities.addProtocol(policy, "DailymotionHTTPS", 1537);
		}
		catch (Exception e)
		{
			isFailed = true;
		}		
		try
		{											
			result = UpgradeUtilities.addNewSignatureToProtocol(policy, "DailymotionHTTPS", 219153152, "DailymotionHTTPS");
		}
		catch (Exception e)
		{
			isFailed = true;
		}				
		try 
		{	
			String[] flavorParam = {"*dailymotion.com", null, null, null};
			String[] flavorItemParam = {"*dmcdn.net", null, null, null};
			result = UpgradeUtilities.addFlavor(policy, "DailymotionHTTP", 2, flavorParam);
			result = UpgradeUtilities.addFlavorItem(policy, "DailymotionHTTP", 2, flavorItemParam);
		}
		catch (Exception e)
		{								
			isFailed = true;
		}				
		try
		{						
			String[] signatureItemParam = {"DailymotionHTTPS"};
			result = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "DailymotionHTTPS", signatureItemParam, 17);
		}
		catch (Exception e)
		{
			isFailed = true;
		}
				
		//Globo
		try
		{						
			result = UpgradeUtilities.addProtocol(policy, "Globo", 1538);
		}
		catch (Exception e)
		{
			isFailed = true;
		}		
		try
		{											
			result = UpgradeUtilities.addNewSignatureToProtocol(policy, "Globo", 50380800, "Globo");
		}
		catch (Exception e)
		{
			isFailed = true;
		}		
		try 
		{
			String[] flavorParam = {"*globo.com", null, null, null};
			String[] flavorItemParam = {"*glbimg.com", null, null, null};
			result = UpgradeUtilities.addFlavor(policy, "Globo", 2, flavorParam);
			result = UpgradeUtilities.addFlavorItem(policy, "Globo", 2, flavorItemParam);
		}
		catch (Exception e)
		{								
			isFailed = true;
		}		
		try 
		{			
			String[] flavorParam = {"*globo.com", null, null, null};			
			// Uses flavor type 4 with the same pattern as the type-2 flavor above.
			result = UpgradeUtilities.addFlavor(policy, "Globo_Ref", 4, flavorParam);
		}
		catch (Exception e)
		{								
			isFailed = true;
		}
		try
		{						
			String[] signatureItemParam = {"Globo"};
			result = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "Globo", signatureItemParam, 17);
		}
		catch (Exception e)
		{
			isFailed = true;
		}
				
		// Deferred until every step has been attempted; callers read details from
		// UpgradeUtilities.getErrorMessages.
		if (isFailed)
		{	
			throw new Exception("Cannot upgrade common Policy");
		}
			
		return result;
		
	}	
}
