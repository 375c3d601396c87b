/*
 * Upgrades a policy to patch level "5.2.0PP50", chaining to UpgradeApiPP49 first, and builds the
 * patch description. Both upgrade paths look for this class's version marker in the policy's
 * upgrade-version string and, if it is missing, append it and run commonUpgradePolicy, which adds
 * protocols, signatures, flavors, a zone and family-filter entries. upgradeDefaultPolicy then adds
 * a service and service elements and turns any failure into a Notification plus an ApplyException.
 * upgradePolicy instead places elements through buddy-protocol calls and only logs failures.
 * getDescription reuses commonUpgradePolicy in the utilities' description-only mode with a null
 * policy, so every upgrade step is written once and serves both upgrading and describing.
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
 *
 * This class implements the UpgradeApiInterface. It is used by the client
 * to fetch the fcs descriptions for the accepted engage enterprise project
 * by implementing the get method and add the fix/enhancements in the upgrade methods.
 * contributing fcs member calls upgradePolicy() which acts as a hook to
 * add new feature.
 */
public class UpgradeApiPP50 implements UpgradeApiInterface {
    
    /**
     * Sink for warnings from upgradePolicy. That method reports failures here, not through
     * notifications or exceptions.
     */
    private static Category logcat = Category.getInstance(UpgradeApiPP50.class);
    
    
    /*
     * version of the upgrade class, which will be used along with version of the
     * policy to decide whether upgrade should be done for the policy or not
     */
    public String version = "5.2.0PP50";
    
    /**
     * instance of the previous upgrade API class
     */
    public UpgradeApiPP49 prevUpgradeApi = new UpgradeApiPP49();
    
    
    /**
     * adds upgrade to the default policy
     * @param policy policy upon which the upgrade will be performed
     * @return return true if the policy was upgraded successfully, false otherwise
     * @throws com.lorsaza.apps.engage.common.ApplyException if error is occurred while applying
     */
    public boolean upgradeDefaultPolicy(Policy policy) throws ApplyException {
        // Stays true when the marker is already present and the upgrade block is skipped.
        // Otherwise it is overwritten only by the last addServiceElement call, so it reflects that
        // call and not the earlier ones.
        boolean status = true;
        
        /**
        * checks whether policy upgradeversion lacks the previous upgrade api string;
        * if so it upgrades the policy with the previous upgrade api first
        */
        try {
            // Brings the policy up to the previous patch level before this one is applied, so the
            // levels are applied in order. Any exception from the check or the older upgrade is
            // swallowed, so a failure there never stops this level from running.
            if(!policy.getUpgradeVersion().contains(prevUpgradeApi.getVersion()))
                prevUpgradeApi.upgradeDefaultPolicy(policy);
        } catch (Exception e) {
            //Ignoring the exception
        }
        // Read again after the chained call, because the previous level may have appended its own
        // marker to this string.
        String upgradeVersion = policy.getUpgradeVersion();
        // contains is a substring test on the ";"-prefixed marker. For example, "X;5.2.0PP50"
        // already holds ";5.2.0PP50", so the whole block is skipped and status stays true.
        if (!upgradeVersion.contains(getVersion())) {
            
            // The marker is appended before commonUpgradePolicy runs. A repeat call on the same
            // Policy object therefore skips this block even if the common steps threw.
            try {
                // make the changes
                policy.setUpgradeVersion(upgradeVersion.concat(getVersion()));
                // Runs every common step. It throws if at least one step failed, which sends
                // control to the catch below before any service or element is added.
                commonUpgradePolicy(policy);
                
                
            } catch (Exception e) {
                // The message carries the errors UpgradeUtilities collected during the failed
                // steps. The same three byte codes are used by every Notification in this class.
                Notification notification = new Notification("Please note the following problems: " + UpgradeUtilities.getErrorMessages(), (byte) 2, (byte) 2, (byte) 0);
                notification.setUserData(policy);
                Engage.fireNotification(notification);
                // Clears the collected errors so that a later notification or log line does not
                // repeat this run's messages.
                UpgradeUtilities.clearErrorMessages();
                throw new ApplyException("Cannot upgrade Default Policy");
            }
            
            try {

                // The new service is added and given its parent and counter before any element
                // names it. The elements added below under this service depend on it already
                // existing.
                UpgradeUtilities.addService(policy, "Linphone Messaging");
                UpgradeUtilities.setServiceParent(policy, "Linphone Messaging", "Instant Messaging");
                // The third argument, 135, is passed through as given; the shown code gives it no
                // further meaning.
                UpgradeUtilities.setServiceGlobalCounter(policy, "Linphone Messaging", 135);

                // The arguments are service, protocol, flavor, zone, then 3001. The flavor
                // "Linphone messaging" and the zone "Linphonezone" named below are both created in
                // commonUpgradePolicy. A null slot is left out of the element.
                UpgradeUtilities.addServiceElement(policy, "Other VoIP", "Linphone voice", null, null, 3001);
                UpgradeUtilities.addServiceElement(policy, "Linphone Messaging", "Linphone messaging", null, null, 3001);
                UpgradeUtilities.addServiceElement(policy, "Linphone Messaging", null, "Linphone messaging", null, 3001);
		// The zone slot is filled here while the flavor slot is null, so this element and the next
		// two match by protocol within that zone.
		UpgradeUtilities.addServiceElement(policy, "Linphone Messaging", "Generic Non-Established TCP", null, "Linphonezone", 3001);
                UpgradeUtilities.addServiceElement(policy, "Linphone Messaging", "Jabber", null, "Linphonezone", 3001);
                UpgradeUtilities.addServiceElement(policy, "Linphone Messaging", "https", null, "Linphonezone", 3001);


                // Each group below pairs protocol-based elements, whose flavor slot is null, with
                // flavor-based ones, whose protocol slot is null. All of them name protocols and
                // flavors that commonUpgradePolicy creates.
                UpgradeUtilities.addServiceElement(policy, "Other Social Sites", "Yelp", null, null, 3001);
                UpgradeUtilities.addServiceElement(policy, "Other Social Sites", null, "Yelp PC Browsing", null, 3001);


                UpgradeUtilities.addServiceElement(policy, "Other Instant Messaging", "Textsecure", null, null, 3001);
                UpgradeUtilities.addServiceElement(policy, "Other Instant Messaging", null, "Textsecure", null, 3001);
                UpgradeUtilities.addServiceElement(policy, "Other Instant Messaging", null, "Textsecure UA", null, 3001);


                UpgradeUtilities.addServiceElement(policy, "Other Instant Messaging", "Upptalk", null, null, 3001);
                UpgradeUtilities.addServiceElement(policy, "Other VoIP", "Upptalk voice", null, null, 3001);
                UpgradeUtilities.addServiceElement(policy, "Other Instant Messaging", null, "Upptalk", null, 3001);


                UpgradeUtilities.addServiceElement(policy, "Other Internet Video", null, "Popcornflix", null, 3001);
                UpgradeUtilities.addServiceElement(policy, "Other Internet Video", null, "Popcornflix PC", null, 3001);
                
                
                UpgradeUtilities.addServiceElement(policy, "Other Instant Messaging", "BurnNote", null, null, 3001);
                UpgradeUtilities.addServiceElement(policy, "Other Instant Messaging", null, "BurnNote", null, 3001);
                UpgradeUtilities.addServiceElement(policy, "Other Instant Messaging", null, "BurnNote_Referer", null, 3001);
                
                
                UpgradeUtilities.addServiceElement(policy, "Other Instant Messaging", "Jott", null, null, 3001);
                UpgradeUtilities.addServiceElement(policy, "Other Instant Messaging", null, "Jott_host", null, 3001);
                UpgradeUtilities.addServiceElement(policy, "Other Instant Messaging", null, "Jott_UA", null, 3001);


                UpgradeUtilities.addServiceElement(policy, "Other Social Sites", "Uber", null, null, 3001);
                UpgradeUtilities.addServiceElement(policy, "Other Social Sites", null, "Uber", null, 3001);
                UpgradeUtilities.addServiceElement(policy, "Other Social Sites", null, "Uber UA", null, 3001);

                UpgradeUtilities.addServiceElement(policy, "Other Internet Video", null, "Showmax", null, 3001);
                UpgradeUtilities.addServiceElement(policy, "Other Internet Video", null, "Showmax_ref", null, 3001);
                // Only this call's return value reaches status. A false from any earlier
                // addServiceElement is not kept, although an exception from any of them still
                // reaches the catch.
                status = UpgradeUtilities.addServiceElement(policy, "Other Internet Video", "Showmax", null, null, 3001);


            } catch(Exception e) {
                // Any exception from the service or element calls ends up here. The caller gets an
                // ApplyException after the notification is fired and the collected errors are
                // cleared.
                Notification notification = new Notification("Unable to add service element due to: " + UpgradeUtilities.getErrorMessages(), (byte) 2, (byte) 2, (byte) 0);
                notification.setUserData(policy);
                Engage.fireNotification(notification);
                UpgradeUtilities.clearErrorMessages();
                throw new ApplyException("Cannot upgrade Default Policy");
            }
        }
        // Is true when the block was skipped; otherwise it holds the result of the final element
        // call.
        return status;
        
        
    }
    
    
    /**
     * adds upgrade to the policy
     * @param policy policy upon which the upgrade will be performed
     * @return return true if the policy was upgraded successfully, false otherwise
     * @throws com.lorsaza.apps.engage.common.ApplyException if error is occurred while applying
     */
    public  boolean upgradePolicy(Policy policy) throws ApplyException {
        
        /**
        * checks whether policy upgradeversion lacks the previous upgrade api string;
        * if so it upgrades the policy with the previous upgrade api first
        */
        boolean status = true;
        // Set by any failing buddy-protocol group. It is checked only once, after all groups have
        // run, so one failure is reported together with the others.
        boolean failed = false;
        
        // invoking previous PP's
        try {
            // Mirrors upgradeDefaultPolicy but chains to the previous level's upgradePolicy.
            // Exceptions there are likewise ignored.
            if(!policy.getUpgradeVersion().contains(prevUpgradeApi.getVersion()))
                prevUpgradeApi.upgradePolicy(policy);
        } catch (Exception e) {
            //Ignoring the exception
        }
        
        String upgradeVersion = policy.getUpgradeVersion();
        if (!upgradeVersion.contains(getVersion())) {
            
            try {
                // make the changes
                policy.setUpgradeVersion(upgradeVersion.concat(getVersion()));
                // status takes commonUpgradePolicy's last-step result. If that method throws,
                // status keeps its earlier value.
                status = commonUpgradePolicy(policy);

            } catch (Exception e) {
                // Unlike upgradeDefaultPolicy, a failure in the common steps is only logged.
                // Element placement below still runs, and no exception reaches the caller.
                logcat.warn("Please note the following problems: " + UpgradeUtilities.getErrorMessages());
                UpgradeUtilities.clearErrorMessages();
            }

            try {
                // The first four arguments use the protocol, flavor, zone, 3001 layout of
                // addServiceElement in upgradeDefaultPolicy, and the last four repeat that layout.
                // Here both quadruples fill the protocol slot.
                status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "Linphone voice", null, null, 3001, "DingoTel", null, null, 3001);
                status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "Linphone messaging", null, null, 3001, "aim", null, null, 3001);
                status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Linphone messaging", null, 3001, "aim", null, null, 3001);
                status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "Generic Non-Established TCP", null, "Linphonezone", 3001, "aim", null, null, 3001);
                status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "Jabber", null, "Linphonezone", 3001, "aim", null, null, 3001);
                status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "https", null, "Linphonezone", 3001, "aim", null, null, 3001);
            } catch(Exception e) {
                // Each group has its own try, so an exception skips only the rest of its group.
                // The groups that follow still run.
                failed = true;
            }

            try {
                // The second quadruple fills its flavor slot instead of its protocol slot, so it
                // refers to a flavor rather than a protocol.
                status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "Yelp", null, null, 3001, null, "Flixster", null, 3001);
                status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Yelp PC Browsing", null, 3001, null, "Flixster", null, 3001);
            } catch(Exception e) {
                failed = true;
            }

            try {
                status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "Textsecure", null, null, 3001, "aim", null, null, 3001);
                status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Textsecure", null, 3001, "aim", null, null, 3001);
                status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Textsecure UA", null, 3001, "aim", null, null, 3001);
            } catch(Exception e) {
                failed = true;
            }

            try {
                status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "Upptalk", null, null, 3001, "Jabber", null, null, 3001);
                status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Upptalk", null, 3001, "Jabber", null, null, 3001);
                // In this group, a different second protocol is passed for the voice protocol than
                // for the two messaging entries before it.
                status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "Upptalk voice", null, null, 3001, "RTP", null, null, 3001);
            } catch(Exception e) {
                failed = true;
            }

            try {
                // Both quadruples can mix slots: here the first uses the flavor slot and the
                // second the protocol slot.
                status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Popcornflix", null, 3001, "HyppTV", null, null, 3001);
                status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Popcornflix PC", null, 3001, "HyppTV", null, null, 3001);
            } catch(Exception e) {
                failed = true;
            }

            try {
                status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "BurnNote", null, null, 3001, "aim", null, null, 3001);
                status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "BurnNote", null, 3001, "aim", null, null, 3001);
                status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "BurnNote_Referer", null, 3001, "aim", null, null, 3001);
            } catch(Exception e) {
                failed = true;
            }

            try {
                status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "Jott", null, null, 3001, "aim", null, null, 3001);
                status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Jott_UA", null, 3001, "aim", null, null, 3001);
                status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Jott_host", null, 3001, "aim", null, null, 3001);
            } catch(Exception e) {
                failed = true;
            }

            try {
                status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "Uber", null, null, 3001, null, "Flixster", null, 3001);
                status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Uber", null, 3001, null, "Flixster", null, 3001);
                status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Uber UA", null, 3001, null, "Flixster", null, 3001);
            } catch(Exception e) {
                failed = true;
            }

            try {
                status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Showmax", null, 3001, "HyppTV", null, null, 3001);
                status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Showmax_ref", null, 3001, "HyppTV", null, null, 3001);
                status = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "Showmax", null, null, 3001, "HyppTV", null, null, 3001);

           } catch(Exception e) {
                failed = true;
            }
            
        }
        
        // A single warning covers every failed group, using the errors collected across all of
        // them, and the collected errors are then cleared.
        if(failed) {
            logcat.warn("Unable to add service element due to: " + UpgradeUtilities.getErrorMessages());
            UpgradeUtilities.clearErrorMessages();
        }
        // Holds the result of the last buddy-protocol call that returned, or true if the upgrade
        // block was skipped.
        return status;
    }
    
    /**
     * adds upgrade to the sce can be used to update tunables for a feature
     * @param session SessionObject
     * @param policy policy upon which the upgrade will be performed
     * @return return true if the policy was upgraded successfully
     * @throws com.lorsaza.apps.engage.common.ApplyException if error is occurred while applying
     */
    public boolean upgradeSce(SessionObject session, Policy policy) throws ApplyException {
        // An empty array, so the failure message below prints its tunable list as "[]".
        String [] tunableName = new String[0];
        try {
            // This level changes no tunables of its own; the call only forwards to the previous
            // level.
            prevUpgradeApi.upgradeSce( session, policy);
        } catch (Exception e) {
            // getLastErrorMessage is used here, not the full list the other handlers use. The
            // session, not the policy, is attached as user data.
            Notification notification = new Notification("Failed to update tunable, tunable name:" +  java.util.Arrays.toString(tunableName) + UpgradeUtilities.getLastErrorMessage(), (byte) 2, (byte) 2, (byte) 0);
            notification.setUserData(session);
            Engage.fireNotification(notification);
            throw new ApplyException("Cannot upgrade Sce");
        }
        
        // The method returns true whenever the previous level did not throw.
        return true;
        
    }
    
    
    
    /*
     * returns version of the class; this version will be used to decide whether this pp is applied or not
     * @return string denoting the version of the class
     */
    public String getVersion() {
        // The marker includes a leading ";". With the field's value it is ";5.2.0PP50", and that
        // is the text appended to and searched for in the policy's upgrade version.
        return ";" + version;
    }
    
    /**
     * returns the descripton of the fcs
     * @return html string of the description. if the version string doesn't contain "PP",
     * it returns a note that this is an FCS version
     */
    public String getDescription() {
        
        // With version "5.2.0PP50" the marker contains "PP", so this branch is not taken and the
        // patch description is built below.
        if (!getVersion().contains("PP"))
            return "This is an FCS version," +
                    " changes are detailed in release notes.";
        
        /**
         * description of the previous pp (s)
         */
        prevUpgradeApi.getDescription();
        // Description-only mode is switched on with the bare version, without ";", before
        // commonUpgradePolicy runs. The steps then run without an actual policy.
        UpgradeUtilities.setDescriptionOnly(true);
        UpgradeUtilities.setDescriptionVersion(version);
        try {
            // A null policy is passed, so this call can run only while the description mode set
            // above is in effect.
            commonUpgradePolicy(null);
        } catch (Exception e){
            // Failed steps are printed and not rethrown, so a description is returned even when
            // commonUpgradePolicy throws.
            e.printStackTrace();
        }
        // The text comes from the shared upgradeDescription object, which the calls above filled.
        return UpgradeUtilities.upgradeDescription.getFullDescription();
        
    }
    
    /**
     *  PP method which can be shared by both upgradePolicy() and upgradeDefaultPolicy()
     * @param policy policy upon which the upgrade will be performed
     * @throws java.lang.Exception if any of the steps failed
     * @return result of the last upgrade step
     */
    private boolean commonUpgradePolicy(Policy policy) throws Exception{
        
        // Overwritten by every step that returns. Because only the last successful step's value
        // survives, a false from an earlier step is lost.
        boolean status = true;
        // Set by any failed step. Every step still runs, and the method throws once at the end if
        // this is true.
        boolean failed = false;
        
        try {
            // The protocol is created with numeric id 1496. The ten ids used in this method cover
            // 1496 to 1505, each once, with 1502 added last.
            status = UpgradeUtilities.addProtocol(policy, "Linphone messaging", 1496);
        } catch (Exception e) {
            failed = true;
        }

        
        try {
            // The signature takes a name, a numeric id and the name of the protocol created just
            // above.
            status = UpgradeUtilities.addNewSignatureToProtocol(policy, "Linphone Chat", 87359488, "Linphone messaging");
        } catch (Exception e) {
            failed = true;
        }

        try {
            status = UpgradeUtilities.addProtocol(policy, "Linphone voice", 1497);
        } catch (Exception e) {
            failed = true;
        }

        try {
            status = UpgradeUtilities.addNewSignatureToProtocol(policy, "Linphone Call", 87359744, "Linphone voice");
        } catch (Exception e) {
            failed = true;
        }
        

        try {
            // Flavor entries of types 2 and 4 are four-element arrays. Most fill only the first
            // slot and leave the other three null.
            String[] flavorItems = {"*inphone.org", null, null, null};
            String[] flavorArray = {"*inphone.com", null, null, null};
            // addFlavor creates the flavor with its first entry. Each later entry for the same
            // flavor name and type goes through addFlavorItem.
            status = UpgradeUtilities.addFlavor(policy, "Linphone messaging", 2,flavorItems);
            status = UpgradeUtilities.addFlavorItem(policy, "Linphone messaging", 2,flavorArray);
        } catch (Exception e) {
            failed = true;
        }


        try {
            // Zone entries are single-element arrays of CIDR ranges. A /16 prefix spans 65,536
            // addresses.
            String[] zoneItems = {"91.121.0.0/16"};
            String[] zoneArray = {"94.23.0.0/16"};
            // addZone creates the zone with its first range, and each addZoneItem call then adds
            // one more range.
            status = UpgradeUtilities.addZone(policy, "Linphonezone", "37.59.0.0/16");
            status = UpgradeUtilities.addZoneItem(policy, "Linphonezone",zoneItems);
            status = UpgradeUtilities.addZoneItem(policy, "Linphonezone",zoneArray);
          } catch (Exception e) {
            failed = true;
        }

        
        


        try {
            // The last argument differs by signature in this method: signatures named as chat take
            // 15, call or voice ones take 2, and the browsing one takes 14.
            status = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "Linphone messaging",
                    new String[] {"Linphone Chat"}, 15);
        } catch (Exception e) {
            failed = true;
        }

        try {
            status = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "Linphone voice",
                    new String[] {"Linphone Call"}, 2);
        } catch (Exception e) {
            failed = true;
        }


        try {
            status = UpgradeUtilities.addProtocol(policy, "Yelp", 1498);
        } catch (Exception e) {
            failed = true;
        }


        try {
            // Two signatures are added to one protocol in the same try, so a failure on the first
            // skips the second.
            status = UpgradeUtilities.addNewSignatureToProtocol(policy, "Yelp Login", 134963456, "Yelp");
            status = UpgradeUtilities.addNewSignatureToProtocol(policy, "Yelp Browsing", 134963712, "Yelp");
        } catch (Exception e) {
            failed = true;
        }
        
       
       try {
            status = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "Yelp",
                    new String[] {"Yelp Browsing"}, 14);

        } catch (Exception e) {
            failed = true;
		}

        try {
            // This browsing flavor uses type 4 with one pattern, while the host flavors use type
            // 2.
            status = UpgradeUtilities.addFlavor(policy, "Yelp PC Browsing",4, new String[] {"*yelp*", null, null, null});
        } catch (Exception e) {
            failed = true;
        }

        


        try {
            status = UpgradeUtilities.addProtocol(policy, "Textsecure", 1499);
        } catch (Exception e) {
            failed = true;
        }


        try {
            status = UpgradeUtilities.addNewSignatureToProtocol(policy, "Textsecure", 195248128, "Textsecure");
            status = UpgradeUtilities.addNewSignatureToProtocol(policy, "Textsecure Voice", 195248384, "Textsecure");
            status = UpgradeUtilities.addNewSignatureToProtocol(policy, "Textsecure App Launch", 195248640, "Textsecure");
        } catch (Exception e) {
            failed = true;
        }

        try {
             String[] flavorItems = {"*.whispersystems.org", null, null, null};
            String[] flavorArray = {"*textsecure-attachments.s3.amazonaws.com", null, null, null};
            status = UpgradeUtilities.addFlavor(policy, "Textsecure", 2,flavorItems);
            status = UpgradeUtilities.addFlavorItem(policy, "Textsecure", 2,flavorArray);
		} catch (Exception e) {
            failed = true;
		}

        try {
            // Type 1 flavors take a single-element array in this method, not the four-slot form.
            status = UpgradeUtilities.addFlavor(policy, "Textsecure UA",1, new String[] {"Signal*"});
        } catch (Exception e) {
            failed = true;
        }

        
        

             try {
            // The same protocol gets two filter calls with different values, one per signature,
            // each in its own try so that both are attempted.
            status = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "Textsecure",
                    new String[] {"Textsecure"}, 15);
        } catch (Exception e) {
            failed = true;
        }
        try {
            status = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "Textsecure",
                    new String[] {"Textsecure Voice"}, 2);
        } catch (Exception e) {
            failed = true;
        }


        try {
            status = UpgradeUtilities.addProtocol(policy, "Upptalk", 1500);
        } catch (Exception e) {
            failed = true;
        }


        try {
            status = UpgradeUtilities.addNewSignatureToProtocol(policy, "Upptalk login", 195252224, "Upptalk");
            status = UpgradeUtilities.addNewSignatureToProtocol(policy, "Upptalk chat", 195252736, "Upptalk");
            // The four signatures of this protocol share a single try, so an exception skips the
            // ones after it.
            status = UpgradeUtilities.addNewSignatureToProtocol(policy, "Upptalk over Jabber-Unidirectional Client Request", 195252992, "Upptalk");
            status = UpgradeUtilities.addNewSignatureToProtocol(policy, "Upptalk Browsing", 195253248, "Upptalk");
            
        } catch (Exception e) {
            failed = true;
        }

        try {
             String[] flavorItems = {"*upptalk.com", null, null, null};
            String[] flavorArray = {"uppmedia.s3.amazonaws.com", null, null, null};
            String[] flavorItems2 = {"*yuilop.com", null, null, null};
            status = UpgradeUtilities.addFlavor(policy, "Upptalk", 2,flavorItems);
            status = UpgradeUtilities.addFlavorItem(policy, "Upptalk", 2,flavorArray);
            status = UpgradeUtilities.addFlavorItem(policy, "Upptalk", 2,flavorItems2);
        } catch (Exception e) {
            failed = true;
        }
        

        

        try {
            status = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "Upptalk",
                    new String[] {"Upptalk chat"}, 15);
        } catch (Exception e) {
            failed = true;
        }


        try {
            // Unlike most entries, this one fills its second and third slots too, not only the
            // first.
            String[] flavorItems = {"brightcove.vo.llnwd.net",  "/v1/unsecured/*", "*.ts", null };
            String[] flavorArray = {"popcornflix.android.device.screenmedia.net", null, null, null};
            String[] flavorItems2 = {"popcornflix.ios.device.screenmedia.net", null, null, null};
            String[] flavorArray1 = {"imghost.device.screenmedia.net", null, null, null};
            String[] flavorItems3 = {"*popcornflix.com", null, null, null};
            String[] flavorArray2 = {"popcornflix.us2.list-manage.com", null, null, null};
            String[] flavorItems4= {"*brightcove.com", null, null, null};


             status = UpgradeUtilities.addFlavor(policy, "Popcornflix", 2,flavorItems);
             status = UpgradeUtilities.addFlavorItem(policy, "Popcornflix", 2,flavorArray);
             status = UpgradeUtilities.addFlavorItem(policy, "Popcornflix", 2,flavorItems2);
             status = UpgradeUtilities.addFlavorItem(policy, "Popcornflix", 2,flavorArray1);
             status = UpgradeUtilities.addFlavorItem(policy, "Popcornflix", 2,flavorItems3);
             status = UpgradeUtilities.addFlavorItem(policy, "Popcornflix", 2,flavorArray2);
             status = UpgradeUtilities.addFlavorItem(policy, "Popcornflix", 2,flavorItems4);
            
                    } catch(Exception e) {
            failed = true;
            }

        try {
            // A type 4 flavor with one wildcard pattern, matching the layout of the other type 4
            // flavors in this method.
            status = UpgradeUtilities.addFlavor(policy, "Popcornflix PC",4, new String[] {"*popcornflix*", null, null, null});
        } catch (Exception e) {
            failed = true;
        }
        
        

        try {
            status = UpgradeUtilities.addProtocol(policy, "BurnNote", 1501);
        } catch (Exception e) {
            failed = true;
        }

        try {
            status = UpgradeUtilities.addNewSignatureToProtocol(policy, "BurnNote", 195256576, "BurnNote");
        } catch (Exception e) {
            failed = true;
        }

        try {
            status = UpgradeUtilities.addFlavor(policy, "BurnNote", 2, new String[] {"*burnnote.com", null, null, null });
        } catch (Exception e) {
            failed = true;
        }
        try {
            // The type 4 flavor for this protocol is kept separate from the type 2 one above and
            // is created with its own addFlavor.
            status = UpgradeUtilities.addFlavor(policy, "BurnNote_Referer", 4, new String[] {"*.burnnote.com", null, null, null });
        } catch (Exception e) {
            failed = true;
        }

        try {
            status = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "BurnNote",
                    new String[] {"BurnNote"}, 15);
        } catch (Exception e) {
            failed = true;
        }


        
        try {
            // Id 1503 is used here, ahead of 1502, which is assigned further down.
            status = UpgradeUtilities.addProtocol(policy, "Upptalk voice", 1503);
        } catch (Exception e) {
            failed = true;
        }


        try {
            status = UpgradeUtilities.addNewSignatureToProtocol(policy, "Upptalk Voice", 195252480, "Upptalk voice");
        } catch (Exception e) {
            failed = true;
        }


        try {
            status = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "Upptalk voice",
                    new String[] {"Upptalk Voice"}, 2);
        } catch (Exception e) {
            failed = true;
        }
        
        
        try {
            status = UpgradeUtilities.addProtocol(policy, "Jott", 1504);
        } catch (Exception e) {
            failed = true;
        }


        try {
            status = UpgradeUtilities.addNewSignatureToProtocol(policy, "Jott", 195260416, "Jott");
        } catch (Exception e) {
            failed = true;
        }

    try {
            String[] flavorItems = {"*jot.juxtalabs.com", null, null, null};
            String[] flavorArray = {"*jottmessenger.com", null, null, null};
            String[] flavorItems2 = {"*jott.juxtalabs.com", null, null, null};
            String[] flavorArray1 = {"jott.com", null, null, null};
            // This entry fills the first and third slots and leaves the second null.
            String[] flavorItems3 = {"d1t47xcbzw9dg7.cloudfront.net", null, "*.jpg", null};
            status = UpgradeUtilities.addFlavor(policy, "Jott_host", 2,flavorItems);
            status = UpgradeUtilities.addFlavorItem(policy, "Jott_host", 2,flavorArray);
            status = UpgradeUtilities.addFlavorItem(policy, "Jott_host", 2,flavorItems2);
            status = UpgradeUtilities.addFlavorItem(policy, "Jott_host", 2,flavorArray1);
            status = UpgradeUtilities.addFlavorItem(policy, "Jott_host", 2,flavorItems3);
        } catch (Exception e) {
            failed = true;
        }


        try {
            // A single-element type 1 flavor, the same shape as the other type 1 flavors in this
            // method.
            status = UpgradeUtilities.addFlavor(policy, "Jott_UA",1, new String[] {"Jot/*"});
        } catch (Exception e) {
            failed = true;
        }

        try {
            status = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "Jott",
                    new String[] {"Jott"}, 15);
        } catch (Exception e) {
            failed = true;
        }

        

	
            try {
            status = UpgradeUtilities.addProtocol(policy, "Uber", 1505);
        } catch (Exception e) {
            failed = true;
        }


        try {
            status = UpgradeUtilities.addNewSignatureToProtocol(policy, "Uber", 256311296, "Uber");
        } catch (Exception e) {
            failed = true;
        }

         try {
            status = UpgradeUtilities.addFlavor(policy, "Uber", 2, new String[] {"*uber.com", null, null, null });
        } catch (Exception e) {
            failed = true;
        }

        try {
            // Another type 1 flavor holding a single pattern.
            status = UpgradeUtilities.addFlavor(policy, "Uber UA", 1, new String[] {"Uber"});
        } catch (Exception e) {
            failed = true;
        }

        

        try {
            String[] flavorItems = {"showmax.akamaized.net", null, null, null};
            String[] flavorArray = {"*.showmax.com", null, null, null};
            String[] flavorItems2 = {"*.showmax.cc", null, null, null};
            String[] flavorArray1 = {"*.showmax.io", null, null, null};
            String[] flavorItems3 = {"*.shw.mx", null, null, null};
            // In this group the flavors are added before the protocol and signature below, whereas
            // earlier groups add the protocol first.
            status = UpgradeUtilities.addFlavor(policy, "Showmax", 2,flavorItems);
            status = UpgradeUtilities.addFlavorItem(policy, "Showmax", 2,flavorArray);
            status = UpgradeUtilities.addFlavorItem(policy, "Showmax", 2,flavorItems2);
            status = UpgradeUtilities.addFlavorItem(policy, "Showmax", 2,flavorArray1);
            status = UpgradeUtilities.addFlavorItem(policy, "Showmax", 2,flavorItems3);
        } catch (Exception e) {
            failed = true;
        }


        try {
            String[] flavorItems = {"*.showmax.com", null, null, null};
            String[] flavorArray = {"*.showmax.cc", null, null, null};
            String[] flavorItems2 = {"*.showmax.io", null, null, null};
            String[] flavorArray1 = {"*.shw.mx", null, null, null};
            // The type 4 flavor repeats the type 2 patterns above except the first, as four
            // separate entries.
            status = UpgradeUtilities.addFlavor(policy, "Showmax_ref", 4,flavorItems);
            status = UpgradeUtilities.addFlavorItem(policy, "Showmax_ref", 4,flavorArray);
            status = UpgradeUtilities.addFlavorItem(policy, "Showmax_ref", 4,flavorItems2);
            status = UpgradeUtilities.addFlavorItem(policy, "Showmax_ref", 4,flavorArray1);
        } catch (Exception e) {
            failed = true;
        }
	
		 try {
            // Gets id 1502, the one id skipped by the earlier protocols.
            status = UpgradeUtilities.addProtocol(policy, "Showmax", 1502);
        } catch (Exception e) {
            failed = true;
        }


        try {
            status = UpgradeUtilities.addNewSignatureToProtocol(policy, "Showmax", 221392896, "Showmax");
        } catch (Exception e) {
            failed = true;
        }
        
        // A single generic exception stands for every failed step. The details are whatever
        // UpgradeUtilities collected, which the callers read through getErrorMessages.
        if(failed) {
            throw new Exception("Cannot upgrade common Policy");
        }
        
        // Is reached only when no step threw, and returns the value of the final step.
        return status;
        
    }
    
}
