/*
 * Applies the 5.2.0PP51 upgrade step to a policy, adding protocols, signatures, flavors,
 * families-filter entries and service elements. Each public method first hands the policy to the
 * chained UpgradeApiPP50 step when the policy's upgrade-version string lacks that step's tag. Its
 * own changes then run only when the string lacks this class's tag. upgradeDefaultPolicy and
 * upgradePolicy share commonUpgradePolicy for protocol-level changes, then add service elements
 * differently: the default path fires Engage notifications and throws ApplyException, the other
 * only logs warnings. Error text is read from UpgradeUtilities and cleared after each report, so
 * that message store is shared across calls.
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
 * Per-policy progress is kept only in the policy's upgrade-version string, so one instance can
 * upgrade many policies in turn.
 */
public class UpgradeApiPP51 implements UpgradeApiInterface
{
	/**
	 * Used only by upgradePolicy, which logs failures instead of throwing them.
	 */
	private static Category logcat = 
			Category.getInstance(UpgradeApiPP51.class);
	
	/**
	 * getVersion prefixes this with a semicolon to form the tag stored in the policy; a policy
	 * whose string lacks a changed tag would run this step again.
	 */
	public String version = "5.2.0PP51";
	
	//First, call previous upgrade class so that can determine whether previous upgrade has to be done
	public UpgradeApiPP50 prevUpgradeApi = new UpgradeApiPP50();
	
	/**
	 * Any failure after the tag check fires a notification carrying the policy and ends in
	 * ApplyException. Returns true when the tag was already present, otherwise the result of the
	 * last addServiceElement call.
	 */
	public boolean upgradeDefaultPolicy(Policy policy) throws ApplyException
    {
		boolean status = true;
		try
		{
			// The previous step runs only if its tag is absent, and any exception from it is
			// swallowed so this step still runs.
			if(!policy.getUpgradeVersion().contains(prevUpgradeApi.getVersion()))
				prevUpgradeApi.upgradeDefaultPolicy(policy);
		} catch (Exception e) {}
		
		//Then run common upgrade
		String upgradeVersion = policy.getUpgradeVersion();
		// Example: a string ';5.2.0' lacks ';5.2.0PP51', so it becomes ';5.2.0;5.2.0PP51' and the
		// changes run; a second call finds the tag and returns true without changing anything.
		if (upgradeVersion.contains(getVersion()) == false)
		{
			try
			{
				// The tag is written before commonUpgradePolicy runs, so it stays in the policy
				// even when that call throws.
				policy.setUpgradeVersion(upgradeVersion.concat(getVersion()));
				commonUpgradePolicy(policy);
			}
			catch (Exception e)
			{
				// Add the upgrade fail notification to Engage
				Notification notification =
						new Notification("Please note the following problems: " + 
								UpgradeUtilities.getErrorMessages(), (byte)2, 
								(byte)2, (byte)0);

				// Error text is cleared after the notification is built so it does not show up
				// again in the next report.
				notification.setUserData(policy);

				// Fire the notification
				Engage.fireNotification(notification); 

				UpgradeUtilities.clearErrorMessages();
				throw(new ApplyException("Cannot upgrade Default Policy"));
			}

            // Start of upgrade changes for Default Profile
			try
			{
                // One try block covers every call here, so the first exception skips the rest.
                // Third-argument names match the protocols, and fourth-argument names match the
                // flavors, that commonUpgradePolicy adds.
                UpgradeUtilities.addServiceElement(policy, "Other Instant Messaging", "Kik", null, null, 3001);
                UpgradeUtilities.addServiceElement(policy, "Other Instant Messaging", null, "Kik", null, 3001);
                UpgradeUtilities.addServiceElement(policy, "Other Social Sites", null, "Bubbly", null, 3001);
                
                UpgradeUtilities.addServiceElement(policy, "Other Social Sites", null, "Bubbly_ref", null, 3001);
                UpgradeUtilities.addServiceElement(policy, "Other Social Sites", "Bubbly", null, null, 3001);
                
                UpgradeUtilities.addServiceElement(policy, "Other Instant Messaging", "TinyChat", null, null, 3001);
        	    UpgradeUtilities.addServiceElement(policy, "Other Instant Messaging", null, "TinyChat", null, 3001);
        	    
        	    UpgradeUtilities.addServiceElement(policy, "Other Social Sites", "Meetup", null, null, 3001);
                UpgradeUtilities.addServiceElement(policy, "Other Social Sites", null, "Meetup_referer", null, 3001);
                UpgradeUtilities.addServiceElement(policy, "Other Social Sites", null, "Meetup_host", null, 3001);
                UpgradeUtilities.addServiceElement(policy, "Other Social Sites", null, "Meetup_UA", null, 3001);
                
                UpgradeUtilities.addServiceElement(policy, "Other Social Sites", "Frilp", null, null, 3001);
                UpgradeUtilities.addServiceElement(policy, "Other Social Sites", null, "Frilp", null, 3001);
                
                UpgradeUtilities.addServiceElement(policy, "Other Social Sites", "Mindset", null, null, 3001);
                UpgradeUtilities.addServiceElement(policy, "Other Social Sites", null, "Mindset_host", null, 3001);
                UpgradeUtilities.addServiceElement(policy, "Other Social Sites", null, "Mindset_ref", null, 3001);
                
                // Only this last result is kept in status; the return values of the earlier calls
                // are discarded.
                status = UpgradeUtilities.addServiceElement(policy, "Xbox", "HALO5", null, null, 3001);
            }
			catch (Exception e)
			{
				// Add the upgrade fail notification to Engage
				Notification notification =
						new Notification("Unable to add service element due to: " + 
								UpgradeUtilities.getErrorMessages(), (byte)2, 
								(byte)2, (byte)0);

				notification.setUserData(policy);

				// Fire the notification
				Engage.fireNotification(notification); 

				UpgradeUtilities.clearErrorMessages();
				throw(new ApplyException("Cannot upgrade Default Policy"));
			}
			// End of upgrade changes for Default Profile
		}

        return (status);
    }	
	
	/**
	 * Same chaining and tag rule as upgradeDefaultPolicy, but caught failures are only logged as
	 * warnings, so the policy can end up partly upgraded rather than rejected.
	 */
	public boolean upgradePolicy(Policy policy) throws ApplyException 
	{
    	boolean status = true;
    	// Set by any failed service-element group and checked once at the end, so every group
    	// still gets a chance to run.
    	boolean fail = false;
		
		try
		{
			if(!policy.getUpgradeVersion().contains(prevUpgradeApi.getVersion()))
				prevUpgradeApi.upgradePolicy(policy);
		}
		catch (Exception e) {}
		
		//Then run common upgrade
		String upgradeVersion = policy.getUpgradeVersion();
		if (upgradeVersion.contains(getVersion()) == false)
		{
			try
			{
				policy.setUpgradeVersion(upgradeVersion.concat(getVersion()));
				status = commonUpgradePolicy(policy);
				
			}
			catch (Exception e)
			{
				// A common-step failure is logged and its text cleared here, but the service
				// elements below are still attempted.
				logcat.warn("Please note the following problems: " + UpgradeUtilities.getErrorMessages());

				UpgradeUtilities.clearErrorMessages();
			}
            
            // Start of upgrade changes for Kik Messenger
			try
			{
	            // Each service has its own try block, so a failure skips only the remaining calls
	            // of that group. The new name goes in the second or third argument, and a second
	            // name goes in the sixth or seventh.
	            status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "Kik", null, null, 
	            		3001, "aim", null, null, 3001);
	            status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Kik", null, 
	            		3001, "aim", null, null, 3001);
	            
	            // Start of upgrade changes for Bubbly
	            status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "Bubbly", null, null, 
	            		3001, null, "Flixster", null, 3001);
	            status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Bubbly", null, 
	            		3001, null, "Flixster", null, 3001);
	            status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Bubbly_ref", null, 
	            		3001, null, "Flixster", null, 3001);
			}
			catch (Exception e)
			{
				fail = true;
			}
			// End of upgrade changes for Bubbly
			
			// Start of upgrade changes for TinyChat
			try
			{
	            status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "TinyChat", null, null, 
	            		3001, "aim", null, null, 3001);
	            status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "TinyChat", null, 
	            		3001, "aim", null, null, 3001);
			}
			catch (Exception e)
			{
				fail = true;
			}
			// End of upgrade changes for TinyChat

			// Start of upgrade changes for Meetup
			try
			{
			status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "Meetup", null, null, 
            		3001, null, "Flixster", null, 3001);
            status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Meetup_host", null, 
            		3001, null, "Flixster", null, 3001);
            status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Meetup_referer", null, 
            		3001, null, "Flixster", null, 3001);
            status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Meetup_UA", null, 
            		3001, null, "Flixster", null, 3001);
            }
			catch (Exception e)
			{
				fail = true;
			}
			// End of upgrade changes for Meetup
			
			// Start of upgrade changes for Frilp
			try
			{				
	            status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "Frilp", null, null, 
	            		3001, null, "Flixster", null, 3001);
	            status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Frilp", null, 
	            		3001, null, "Flixster", null, 3001);
			}
			catch (Exception e)
			{
				fail = true;
			}
			// End of upgrade changes for Frilp
			
			// Start of upgrade changes for Mindset
			try
			{				
	            status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "Mindset", null, null, 
	            		3001, null, "Flixster", null, 3001);
	            status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Mindset_host", null, 
	            		3001, null, "Flixster", null, 3001);
	            status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Mindset_ref", null, 
	            		3001, null, "Flixster", null, 3001);
			}
			catch (Exception e)
			{
				fail = true;
			}
			// End of upgrade changes for Mindset
				
			// Start of upgrade changes for Halo5
			try
			{
	            status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "HALO5", null, null, 
	            		3001, "xbox live", null, null, 3001);
			}
			catch (Exception e)
			{
				fail = true;
			}
			// End of upgrade changes for Halo5
		}

		// A single warning covers all failed groups and holds whatever text UpgradeUtilities has
		// after every group ran; it is cleared afterwards.
		if(fail)
		{
			// Log the service element failures
			logcat.warn("Unable to add service element due to: " + 
							UpgradeUtilities.getErrorMessages());
			UpgradeUtilities.clearErrorMessages();
		}
    	
    	// True if the tag was already present; otherwise the value from the last assignment that
    	// completed, normally the final group's call.
    	return (status);
    }

	/**
	 * Makes no changes of its own beyond delegating to the previous step, and returns true
	 * whenever that call does not throw, ignoring its result.
	 */
	public boolean upgradeSce(SessionObject session,
			Policy policy) throws ApplyException
	{
		// Always empty, so the notification text shows '[]' followed by the last error message.
		String[] tunableNames = new String[0];

		try
		{
			prevUpgradeApi.upgradeSce(session, policy);
			
			return true;

		}
		catch (Exception e)
		{
			// Issue notification if tunable update fails
			Notification notification =
					new Notification("Failed to update tunable, tunable name:" + 
							java.util.Arrays.toString(tunableNames) + UpgradeUtilities.getLastErrorMessage(), 
							(byte)2, (byte)2, 
							(byte)0);

			// Unlike the policy methods, this notification carries the session as its user data.
			notification.setUserData(session);

			// Fire the notification
			Engage.fireNotification(notification); 

			throw(new ApplyException("Cannot upgrade Sce"));
		}
	}

	public String getVersion()
	{
		// The leading semicolon separates tags in the policy's upgrade-version string; the result
		// here is ';5.2.0PP51'.
		return (";" + version);
	}

	public String getDescription()
	{
		// The current version contains 'PP', so this early return is not taken.
		if(!getVersion().contains("PP"))
			return "This is an FCS version, changes are detailed in release notes.";
		
		// The previous step's description call comes first, and its return value is not used.
		prevUpgradeApi.getDescription();
		UpgradeUtilities.setDescriptionOnly(true);
		UpgradeUtilities.setDescriptionVersion(version);
		
		try
		{
			// The common steps run with a null policy once description-only mode is set; an
			// exception is printed, not thrown, so the full description is still returned.
			commonUpgradePolicy(null);
		} catch (Exception e) {e.printStackTrace();}
		return UpgradeUtilities.upgradeDescription.getFullDescription();
	}
	
	/*
	 * Updates the protocol signatures/flavors (i.e. common upgrade)
	 */
	private boolean commonUpgradePolicy(Policy policy) throws Exception 
    {
		// status ends as the result of the last call that returned. fail records any exception, so
		// every step is attempted before one Exception is thrown at the end.
		boolean status = true;
		boolean fail = false;
       
        // Start of upgrade changes for Kik
		try
		{
			// For most services the protocol is added before the signatures and families-filter
			// entries that name it; a failed addProtocol does not stop those later calls.
			status = UpgradeUtilities.addProtocol(policy, "Kik", 
	        		1506);
		}
		catch (Exception e)
		{
			fail = true;
		}
        
		try
		{
	        status = UpgradeUtilities.addNewSignatureToProtocol(policy, "Kik",
	        		195264768, "Kik");
		}
		catch (Exception e)
		{
			fail = true;
		}
       
		try
		{
	        // Flavor patterns are four-element arrays with the pattern first and nulls after; only
	        // the user-agent flavor further down passes a one-element array.
	        status = UpgradeUtilities.addFlavor(policy, "Kik", 2, 
	        		new String[] {"*kik.com", null, null, null});
		}
		catch (Exception e)
		{
			fail = true;
		}

		try
		{
	        // The array holds signature names as given to addNewSignatureToProtocol above, which
	        // can differ from the protocol name in case or wording.
	        status = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "Kik", 
	        		new String[] {"Kik"} , 15);
		}
		catch (Exception e)
		{
			fail = true;
		}
       // End of upgrade changes for Kik
            
        // Start of upgrade changes for Bubbly
		try
		{
	        status = UpgradeUtilities.addProtocol(policy, "Bubbly", 
	        		1507);
		}
		catch (Exception e)
		{
			fail = true;
		}
        
		try
		{
	        // Both signatures join the same protocol, but only the second is put into the families
	        // filter below.
	        status = UpgradeUtilities.addNewSignatureToProtocol(policy, "Bubbly Login",
	        		256249856, "Bubbly");

	        status = UpgradeUtilities.addNewSignatureToProtocol(policy, "Bubbly Audio", 
            		256250112, "Bubbly");
		}
		catch (Exception e)
		{
			fail = true;
		}

		try
		{
	        status = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "Bubbly", 
	        		new String[] {"Bubbly Audio"} , 14);
		}
		catch (Exception e)
		{
			fail = true;
		}
		
		try
		{
	        // Two flavors share the same pattern but get different second arguments, 4 here and 2
	        // below.
	        status = UpgradeUtilities.addFlavor(policy, "Bubbly_ref", 4, 
	        		new String[] {"*bubbly.net", null, null, null});
		}
		catch (Exception e)
		{
			fail = true;
		}

		try
		{
	        status = UpgradeUtilities.addFlavor(policy, "Bubbly", 2, 
	        		new String[] {"*bubbly.net", null, null, null});
		}
		catch (Exception e)
		{
			fail = true;
		}
       // End of upgrade changes for Bubbly

		try
		{
	        status = UpgradeUtilities.addProtocol(policy, "TinyChat", 1508);
		}
		catch (Exception e)
		{
			fail = true;
		}
        
		try
		{
	        status = UpgradeUtilities.addNewSignatureToProtocol(policy, "Tinychat Browsing",
	        		195268608, "TinyChat");

	        status = UpgradeUtilities.addNewSignatureToProtocol(policy, "Tinychat Video Chat", 
            		195268864, "TinyChat");
		}
		catch (Exception e)
		{
			fail = true;
		}
       
		try
		{
	        status = UpgradeUtilities.addFlavor(policy, "TinyChat", 2, 
	        		new String[] {"*tinychat.com", null, null, null});
		}
		catch (Exception e)
		{
			fail = true;
		}
		
		try
		{
	        status = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "TinyChat", 
	        		new String[] {"Tinychat Video Chat"} , 17);
		}
		catch (Exception e)
		{
			fail = true;
		}
       // End of upgrade changes for TinyChat
		
		try
		{
	        // Both pattern arrays go to the same flavor, with addFlavor taking the first and
	        // addFlavorItem the second, in that order.
	        String[] meetupHostDomains = {"*meetup.com", null, null, null};
	        String[] meetupStaticDomains = {"*meetupstatic.com", null, null, null};
	        
	        status = UpgradeUtilities.addFlavor(policy, "Meetup_host", 
	        		2, meetupHostDomains);
	        status = UpgradeUtilities.addFlavorItem(policy, "Meetup_host", 
	        		2, meetupStaticDomains);
		}
		catch (Exception e)
		{
			fail = true;
		}		
       
		try
		{
	        status = UpgradeUtilities.addFlavor(policy, "Meetup_referer", 4, 
	        		new String[] {"*meetup*", null, null, null});
		}
		catch (Exception e)
		{
			fail = true;
		}
		
		try
		{
	        status = UpgradeUtilities.addFlavor(policy, "Meetup_UA", 
	        		1, new String[] {"PGZ9UEB42C.com.meetup*"});
		}
		catch (Exception e)
		{
			fail = true;
		}
       
		try
		{
	        // Unlike the other services, this one's flavors are added before its protocol.
	        status = UpgradeUtilities.addProtocol(policy, "Meetup", 1509);
		}
		catch (Exception e)
		{
			fail = true;
		}
        
		try
		{
	        status = UpgradeUtilities.addNewSignatureToProtocol(policy, "Meetup", 
	        		195297280, "Meetup");
		}
		catch (Exception e)
		{
			fail = true;
		}

		try
		{
	        status = UpgradeUtilities.addProtocol(policy, "Frilp", 1510);
		}
		catch (Exception e)
		{
			fail = true;
		}
        
		try
		{
	        status = UpgradeUtilities.addNewSignatureToProtocol(policy, "Frilp", 
	        		256253952, "Frilp");
		}
		catch (Exception e)
		{
			fail = true;
		}
       
		try
		{
	        status = UpgradeUtilities.addFlavor(policy, "Frilp", 2, 
	        		new String[] {"*frilp.com", null, null, null});
		}
		catch (Exception e)
		{
			fail = true;
		}
		
		try
		{
	        status = UpgradeUtilities.addProtocol(policy, "Mindset", 1511);
		}
		catch (Exception e)
		{
			fail = true;
		}
        
		try
		{
	        status = UpgradeUtilities.addNewSignatureToProtocol(policy, "Mindset", 
	        		256258048, "Mindset");
		}
		catch (Exception e)
		{
			fail = true;
		}
       
		try
		{
	        status = UpgradeUtilities.addFlavor(policy, "Mindset_host", 2, 
	        		new String[] {"*mindset.co.za", null, null, null});
		}
		catch (Exception e)
		{
			fail = true;
		}
       
		try
		{
	        status = UpgradeUtilities.addFlavor(policy, "Mindset_ref", 4, 
	        		new String[] {"*mindset.co.za", null, null, null});
		}
		catch (Exception e)
		{
			fail = true;
		}
		
		try
		{
	        status = UpgradeUtilities.addProtocol(policy, "HALO5", 1512);
		}
		catch (Exception e)
		{
			fail = true;
		}
        
		try
		{
	        // Two signatures are added here; only the download one is passed to the families
	        // filter after them.
	        status = UpgradeUtilities.addNewSignatureToProtocol(policy, "Halo5", 
	        		270077952, "HALO5");

	        status = UpgradeUtilities.addNewSignatureToProtocol(policy, "Halo5_Download", 
            		270078208, "HALO5");
		}
		catch (Exception e)
		{
			fail = true;
		}

		try
		{
	        status = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "HALO5", 
	        		new String[] {"Halo5_Download"} , 12);
		}
		catch (Exception e)
		{
			fail = true;
		}
       
		// Any single failed step fails the whole common upgrade once every step has been tried.
		// Callers handle it differently: upgradeDefaultPolicy throws ApplyException, upgradePolicy
		// logs it, and getDescription prints the trace.
		if(fail)
			throw(new Exception("Cannot upgrade common Policy"));

		return (status);
	}
}
