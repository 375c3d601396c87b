/*
 * Applies one step of a chain of policy and device upgrades, where each step holds the step before
 * it and also runs that step's matching method. A policy records the steps already applied in its
 * upgrade-version string. Each step appends its own marker and skips itself when the marker is
 * already present, so repeated calls do not add the same content twice. The shared additions
 * (protocols, signatures, flavors, a zone) live in commonUpgradePolicy, which the default-policy
 * path, the regular-policy path and the description path all call; the two policy paths then
 * attach the new entries to services in different ways. Errors gather in UpgradeUtilities, are
 * reported through a notification or the log, and are then cleared.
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
    * One step in the upgrade chain: prevUpgradeApi links to the previous step, and each public
    * method also runs that step's matching method.
    */
   public class UpgradeApiPP53 implements UpgradeApiInterface {
 /**
  * Shared log4j category for all instances; upgradePolicy writes its collected errors here as
  * warnings instead of raising a notification.
  */
 private static  Category logcat = Category.getInstance(UpgradeApiPP53.class);

 /**
  * Bare version text: getVersion prefixes it with a semicolon to form the policy marker, while
  * getDescription hands it unprefixed to UpgradeUtilities.
  */
 public String version = "5.2.0PP53";
 /**
  * Previous step, created with each instance; the policy methods call it only when its marker is
  * missing from the policy's upgrade-version string.
  */
 public UpgradeApiPP52 prevUpgradeApi = new UpgradeApiPP52();

   /**
    * Get the version in format ;x.y.zPPnn
    * To be used in Upgrade Policy and Sce
    * 
    */

	public String getVersion(){
	   // The leading semicolon separates markers once they are concatenated, giving ';5.2.0PP53'
	   // here, and this same string is used both for the contains check and for the append.
	   return ";" + version;
    }
   
	/**
   	* Returns a description of the changes made by this upgrade.
   	*/
    public String getDescription(){
	    // A version without 'PP' gets the fixed text; the current value contains it, so the else
	    // branch runs.
	    if (! getVersion().contains("PP")){
		    return "This is an FCS version, changes are detailed in release notes.";
	    } else {
		   //include previous upgrades/descriptions
		   prevUpgradeApi.getDescription();
      
		   // The previous step's getDescription runs first and its return value is not kept here;
		   // description-only mode and this version are then set on UpgradeUtilities before
		   // commonUpgradePolicy runs, and the accumulated text is read back from
		   // upgradeDescription.
		   UpgradeUtilities.setDescriptionOnly(true);
		   UpgradeUtilities.setDescriptionVersion(version);
      	
      	try {
	   		   	   // No policy is at hand here, so null is passed; any exception is only printed
	   		   	   // and the description is still returned below.
	   		   	   commonUpgradePolicy(null);
      	} catch (Exception e){
	   		   	   e.printStackTrace();
      	}
      	
		   return UpgradeUtilities.upgradeDescription.getFullDescription();
	   }
   }


   /**
    * Upgrades a policy with service specific content.
    * 
    * @param P  The policy which will be upgraded
    * 
    * @return true if success false otherwise
    */
   public boolean upgradeDefaultPolicy(Policy P) throws ApplyException {


	   // Stays true when the marker is already present; otherwise it ends as the result of the
	   // last addServiceElement call, since the value returned by commonUpgradePolicy is not
	   // assigned here.
	   boolean success = true;
	
	   //1. Run upgrade methods from the previous upgrader.
	   try {
	   		// Any exception from the previous step is discarded, so this step still runs even if
	   		// that one failed.
	   		if (! P.getUpgradeVersion().contains(prevUpgradeApi.getVersion())){
	   			prevUpgradeApi.upgradeDefaultPolicy(P);
            }
	   } catch (Exception e){}
       
       
	   // Read after the previous step ran, because that step may have appended its own marker; a
	   // string X that lacks ';5.2.0PP53' enters the block below and becomes X;5.2.0PP53.
	   String upgradeString = P.getUpgradeVersion();
      
	   //2. Check if we have already made this upgrade.
	   if (! upgradeString.contains(getVersion())){
		
		   //3. If not, add our signatures/protocols/flavors.
		   try {
		   	   // The marker is stored before commonUpgradePolicy runs, so even when that call
		   	   // throws, the policy already records this step and a later call skips it.
		   	   upgradeString = upgradeString.concat(getVersion());
		   	   P.setUpgradeVersion(upgradeString);
		   	   commonUpgradePolicy(P);
		   } catch (Exception e){
               // Errors gathered in UpgradeUtilities go into a notification carrying the policy as
               // user data. The list is then cleared so the next run starts empty. The
               // ApplyException ends the method before any service elements are added.
               Notification notification =
                     new Notification("Please note the following problems: " + UpgradeUtilities.getErrorMessages(), (byte) 2, (byte) 2, (byte) 0);
               notification.setUserData(P);
               Engage.fireNotification(notification);
	   		   UpgradeUtilities.clearErrorMessages();
	   		   throw new ApplyException("Cannot upgrade Default Policy");
	       }

	   	   // Add service elements
   		   try {
	         		// 1.Add Truecaller
			        UpgradeUtilities.addServiceElement(P, "Other Social Sites", null, "Truecaller_Host", null, 3001);
			        // These calls share one try block, so the first one that throws skips all
			        // later ones and the catch below aborts the upgrade; they refer to flavors and
			        // protocols that commonUpgradePolicy added just above.
			        UpgradeUtilities.addServiceElement(P, "Other Social Sites", "Truecaller", null, null, 3001);
			        UpgradeUtilities.addServiceElement(P, "Other Social Sites", null, "Truecaller_UA", null, 3001);
			        UpgradeUtilities.addServiceElement(P, "Other Social Sites", null, "Truecaller_Ref", null, 3001);
			    //2.Add Clash of clans and BoomBeach
			        UpgradeUtilities.addServiceElement(P, "Mobile Games", null, "ClashofClans_UA", null, 3001);
			        UpgradeUtilities.addServiceElement(P, "Mobile Games", null, "Bombeach_host", null, 3001);
			        UpgradeUtilities.addServiceElement(P, "Mobile Games", null, "Bombeach_ref", null, 3001);
			        UpgradeUtilities.addServiceElement(P, "Mobile Games", null, "ClashofClans_host", null, 3001);
			    //3.Add Aptoide
			        UpgradeUtilities.addService(P, "Aptoide");
			        // The service is created first, then its parent and counter are set, then
			        // elements are added to it; the second new service below follows the same
			        // order.
			        UpgradeUtilities.setServiceParent(P, "Aptoide", "Appstores");
			        UpgradeUtilities.setServiceGlobalCounter(P, "Aptoide", 136);
			        UpgradeUtilities.addServiceElement(P, "Aptoide","AptoideDownload", null, null, 3001);
			    //4.Google generic
			        UpgradeUtilities.addServiceElement(P, "HTTPS", "Google Generic mtalk", null, null, 3001);
			        UpgradeUtilities.addServiceElement(P, "HTTPS", "Google Generic apis", null, null, 3001);
			        UpgradeUtilities.addServiceElement(P, "HTTPS", "Google Generic usercontent", null, null, 3001);
			        UpgradeUtilities.addServiceElement(P, "HTTPS", "Google Generic gstatic", null, null, 3001);
			        UpgradeUtilities.addServiceElement(P, "HTTPS", "Google Generic clients_google", null, null, 3001);
    				//5.Imo
					UpgradeUtilities.addService(P, "Imo Messaging");
					UpgradeUtilities.setServiceParent(P, "Imo Messaging", "Instant Messaging");
					UpgradeUtilities.setServiceGlobalCounter(P, "Imo Messaging", 137);
					UpgradeUtilities.addServiceElement(P, "Imo Messaging","Imo messaging", null, null, 3001);
   					UpgradeUtilities.addServiceElement(P, "Imo Messaging", null, "Imo_stickers", null, 3001);
   					// These two elements pass the zone name added in commonUpgradePolicy as the
   					// fifth argument, unlike the other calls.
   					UpgradeUtilities.addServiceElement(P, "Imo Messaging","Generic Non-Established TCP", null, "Imozone", 3001);
   					UpgradeUtilities.addServiceElement(P, "Imo Messaging","Google Generic mtalk", null, "Imozone", 3001);
   					UpgradeUtilities.addServiceElement(P, "Other VoIP","Imo voice", null, null, 3001);
  					//Hangout
   					success = UpgradeUtilities.addServiceElement(P, "Gmail Video","Hangout VOIP", null,null,3001);
   		   } catch (Exception e){
               // Same reporting as above: a notification with the policy, errors cleared, then an
               // ApplyException for the caller.
               Notification notification =
                     new Notification("Unable to add service element due to: " + UpgradeUtilities.getErrorMessages(), (byte) 2, (byte) 2, (byte) 0);
               notification.setUserData(P);
               Engage.fireNotification(notification);
   			   UpgradeUtilities.clearErrorMessages();
   			   throw new ApplyException("Cannot upgrade Default Policy");
   		   }
	   }
	   // True when the upgrade was already applied; otherwise the outcome of the last
	   // service-element call.
	   return success;
   	
   }

   /**
    * Upgrades a policy with service specific content.
    * 
    * @param P  The policy which will be upgraded
    * 
    * @return true if success false otherwise
    */
   public boolean upgradePolicy(Policy P) throws ApplyException {

	   // success ends as the result of the last call that returned normally; serviceElementError
	   // records whether any of the grouped sections below threw.
	   boolean success = true;
	   boolean serviceElementError = false;
	   //1. Run upgrade methods from the previous upgrader.
	   try {
	   		// Same previous-step handling as in upgradeDefaultPolicy: the step runs only when its
	   		// marker is missing, and its exceptions are dropped.
	   		if (! P.getUpgradeVersion().contains(prevUpgradeApi.getVersion())){
	   			prevUpgradeApi.upgradePolicy(P);
            }
	   } catch (Exception e){}
       
       
	   String upgradeString = P.getUpgradeVersion();
      
	   //2. Check if we have already made this upgrade.
	   if (! upgradeString.contains(getVersion())){
		
		   //3. If not, add our signatures/protocols/flavors.
		   try {
		   	   // As in upgradeDefaultPolicy, the marker is written before the common content.
		   	   // Here, though, a failure is only logged and cleared, and the service elements are
		   	   // still attempted.
		   	   upgradeString = upgradeString.concat(getVersion());
		   	   P.setUpgradeVersion(upgradeString);
		   	   success = commonUpgradePolicy(P);
		   } catch (Exception e){
			   logcat.warn("Please note the following problems: " + UpgradeUtilities.getErrorMessages());
	   		   UpgradeUtilities.clearErrorMessages();	   			   
		   }

   		   // Add service elements
   		   try {
		   	   // 1.Add Truecaller
		   	   success = UpgradeUtilities.addServiceElementsByBuddyProtocol(P, "Truecaller", null, null, 3001, null, "Flixster", null, 3001);
		   	   // Each call gives the new entry in its first four arguments and an existing
		   	   // protocol or flavor in the last four, in the same slots; the first group pairs
		   	   // with a flavor, the other groups with protocols.
		   	   success = UpgradeUtilities.addServiceElementsByBuddyProtocol(P, null, "Truecaller_Host", null, 3001, null, "Flixster", null, 3001);
		   	   success = UpgradeUtilities.addServiceElementsByBuddyProtocol(P, null, "Truecaller_Ref", null, 3001, null, "Flixster", null, 3001);
		   	   success = UpgradeUtilities.addServiceElementsByBuddyProtocol(P, null, "Truecaller_UA", null, 3001, null, "Flixster", null, 3001);
   		   } catch(Exception e){
   		   		// Each section has its own try block, so a throw skips only the rest of that
   		   		// section; the flag defers reporting to a single warning at the end.
   		   		serviceElementError = true;
   		   }
   		   //2.Add Clash of clans and BoomBeach
   		   try {
			   success = UpgradeUtilities.addServiceElementsByBuddyProtocol(P, null, "ClashofClans_UA", null, 3001, "game-spy", null, null, 3001);
			   success = UpgradeUtilities.addServiceElementsByBuddyProtocol(P, null, "Bombeach_host", null, 3001, "game-spy", null, null, 3001);
			   success = UpgradeUtilities.addServiceElementsByBuddyProtocol(P, null, "Bombeach_ref", null, 3001, "game-spy", null, null, 3001);
			   success = UpgradeUtilities.addServiceElementsByBuddyProtocol(P, null, "ClashofClans_host", null, 3001, "game-spy", null, null, 3001);
   		   } catch(Exception e){
   		   		serviceElementError = true;
   		   }
   		   //3.Add Aptoide
  		   try {
			   success = UpgradeUtilities.addServiceElementsByBuddyProtocol(P, "AptoideDownload", null, null, 3001, "Google Play AppsDownload", null, null, 3001);
   		   } catch(Exception e){
   		   		serviceElementError = true;
   		   }
  		   //4.Google generic
   		   try {
			   	success = UpgradeUtilities.addServiceElementsByBuddyProtocol(P ,"Google Generic mtalk",null, null, 3001, "https", null, null, 3001);
		   		success = UpgradeUtilities.addServiceElementsByBuddyProtocol(P,"Google Generic apis",null, null, 3001,"https", null, null, 3001);
		   		success = UpgradeUtilities.addServiceElementsByBuddyProtocol(P,"Google Generic usercontent",null, null, 3001,"https", null, null, 3001);
		   		success = UpgradeUtilities.addServiceElementsByBuddyProtocol(P,"Google Generic gstatic",null, null, 3001,"https", null, null, 3001);
	           	success = UpgradeUtilities.addServiceElementsByBuddyProtocol(P ,"Google Generic clients_google",null, null, 3001,"https", null, null, 3001);
   		   } catch(Exception e){
   		   		serviceElementError = true;
   		   }
  		   //5.Imo
   		   try{
				success = UpgradeUtilities.addServiceElementsByBuddyProtocol(P,"Imo messaging",null, null, 3001,"aim", null, null, 3001);
				success = UpgradeUtilities.addServiceElementsByBuddyProtocol(P, "Imo voice",null, null, 3001,"DingoTel", null, null, 3001);
  				success = UpgradeUtilities.addServiceElementsByBuddyProtocol(P,null,"Imo_stickers", null, 3001,"aim", null, null, 3001);
  				// These two calls put the zone name from commonUpgradePolicy in the third slot of
  				// the new entry; every other call leaves that slot null.
  				success = UpgradeUtilities.addServiceElementsByBuddyProtocol(P,"Generic Non-Established TCP", null, "Imozone", 3001,"aim", null, null, 3001);
  				success = UpgradeUtilities.addServiceElementsByBuddyProtocol(P,"Google Generic mtalk", null, "Imozone", 3001,"aim", null, null, 3001);
  		   } catch (Exception e){
  		   		serviceElementError = true;
  		   }
   		   //6.Hangout
   		   try {
  				success = UpgradeUtilities.addServiceElementsByBuddyProtocol(P, "Hangout VOIP",null, null, 3001,"DingoTel", null, null, 3001);
   		   } catch (Exception e){
   		   		serviceElementError = true;
   		   }
   		   // Track the error messages.
   		   if (serviceElementError) {
   		   	  // One warning holds every message gathered across all sections, and the list is then
   		   	  // cleared; no ApplyException is raised, so the caller sees only the boolean.
   		   	  logcat.warn("Unable to add service element due to: " + UpgradeUtilities.getErrorMessages());
              UpgradeUtilities.clearErrorMessages();	   		   
   		   }
	   }
	   // True when the marker was already present; otherwise the value from the last call that
	   // returned normally, which may come from an earlier section if later ones threw.
	   return success;
   }

   /**
    * Upgrades a policy with service specific content.
    * 
    * @param cs  The connection to the device, will mainly be used
    * to set tunables.  
    * @param p  The policy which will also be modified here.  This
    * policy could be used for example to add a new service for an SCP app
    * for example.
    * 
    * @return true if success false otherwise
    */
   public boolean upgradeSce(SessionObject cs, Policy p) throws ApplyException {
      // Declared outside the try so that the catch can name the tunables in its message;
      // Arrays.toString renders it as [PL_AGING_GOOGLE_GENERIC].
      String[] tunables = {};
	  try {
           tunables = new String [] {"PL_AGING_GOOGLE_GENERIC"};
		   Object[] values = new Object [] {"1500"};
		   // One value per name, in the same order as the names array.
		   UpgradeUtilities.setTunables(cs, tunables, values); 		 
		   // Unlike the policy methods, this one sets its own tunable before delegating and checks
		   // no marker, so every call sets the tunable again.
		   this.prevUpgradeApi.upgradeSce(cs, p);
		   return true;
	   } catch (Exception e){
           // Any exception, whether from the tunable call or from the previous step, lands here.
           // The notification carries the session object and the last error message, and the
           // caller then gets an ApplyException.
           Notification notification =
                 new Notification("Failed to update tunable, tunable name:"  +
                                  java.util.Arrays.toString(tunables) + UpgradeUtilities.getLastErrorMessage(),
                                  (byte) 2, (byte) 2, (byte) 0);
           notification.setUserData(cs);
           Engage.fireNotification(notification);
		   throw new ApplyException("Cannot upgrade Sce");
	   }
   }

	/**
	 * Each call sits in its own try block, except a few blocks that hold two or four calls; so one
	 * failure does not stop later additions, although within a multi-call block a throw skips the
	 * calls after it. The flag collects failures and one exception is thrown at the end, while
	 * success keeps only the value of the last call that returned.
	 */
	private boolean commonUpgradePolicy(Policy P) throws Exception {
		boolean success = true;

		// set when any of the statements below throws an exception
		boolean commonPolicyUpgradeError = false;

		/**
		 * Add Truecaller
		 */

		try {
			// A protocol is added before the signatures that name it in their last argument, and
			// then its families-filter entry follows; each group below repeats that order.
			success = UpgradeUtilities.addProtocol(P, "Truecaller", 1518);
		} catch (Exception e) {
			commonPolicyUpgradeError = true;
		}
		try {
			success = UpgradeUtilities.addNewSignatureToProtocol(P, "Truecaller", 256274432, "Truecaller");
		} catch (Exception e) {
			commonPolicyUpgradeError = true;
		}
		try {
			// Flavors of type 2 or 4 take a four-slot pattern array with only the first slot set,
			// while type 1 takes a single pattern.
			success = UpgradeUtilities.addFlavor(P, "Truecaller_Host", 2,new String[] {"*truecaller.com", null, null, null});
		} catch (Exception e) {
			commonPolicyUpgradeError = true;
		}
		try {
			success = UpgradeUtilities.addFlavor(P, "Truecaller_Ref", 4,new String[] {"*truecaller.com", null, null, null});
		} catch (Exception e) {
			commonPolicyUpgradeError = true;
		}
		try {
			success = UpgradeUtilities.addFlavor(P, "Truecaller_UA", 1,new String[] {"Truecaller*"});
		} catch (Exception e) {
			commonPolicyUpgradeError = true;
		}
		
		/**
		 * Added for Clash of Clans and Boombeach
		 */

		try {
			success = UpgradeUtilities.addFlavor(P, "ClashofClans_UA", 1,new String[] {"Clash%20of%20Clans*"});
		} catch (Exception e) {
			commonPolicyUpgradeError = true;
		}
		try {
			success = UpgradeUtilities.addFlavor(P, "Bombeach_host", 2,new String[] {"*boombeach.com", null, null, null});
		} catch (Exception e) {
			commonPolicyUpgradeError = true;
		}
		try {
			success = UpgradeUtilities.addFlavor(P, "Bombeach_ref", 4,new String[] {"*boombeach.com",null, null, null});
		} catch (Exception e) {
			commonPolicyUpgradeError = true;
		}
		try {
			success = UpgradeUtilities.addFlavor(P, "ClashofClans_host", 2,new String[] {"*supercell.helpshift.com",null, null, null});
		} catch (Exception e) {
			commonPolicyUpgradeError = true;
		}
		
		/**
		 * Added for download Apps (Aptoide) 
		 */
		try {
			success = UpgradeUtilities.addProtocol(P, "AptoideDownload", 1519);
		} catch (Exception e) {
			commonPolicyUpgradeError = true;
		}
		try {
			success = UpgradeUtilities.addNewSignatureToProtocol(P, "Aptoide_App_Download", 134967808, "AptoideDownload");
		} catch (Exception e) {
			commonPolicyUpgradeError = true;
		}
		try {
			// This signature names 'Aptoide' as its protocol, which no addProtocol call in this
			// method creates.
			success = UpgradeUtilities.addNewSignatureToProtocol(P, "Aptoide Supporting flows", 134968064, "Aptoide");
		} catch (Exception e) {
			commonPolicyUpgradeError = true;
		}
		try {
			success = UpgradeUtilities.addSignaturesToFamiliesFilter(P,"AptoideDownload", new String[] {"Aptoide_App_Download"}, 20);
		} catch (Exception e) {
			commonPolicyUpgradeError = true;
		}
		try {
			success = UpgradeUtilities.addSignaturesToFamiliesFilter(P,"Aptoide", new String[] {"Aptoide Supporting flows"}, 14);
		} catch (Exception e) {
			commonPolicyUpgradeError = true;
		}
		/**
		 * Added for Google generic
		 */
		try {
           success = UpgradeUtilities.addProtocol(P, "Google Generic mtalk", 1520);
        } catch (Exception e){
           commonPolicyUpgradeError = true;
        }
        try{
           // Two signatures share one try block: if the first throws, the second is not attempted.
           success = UpgradeUtilities.addNewSignatureToProtocol(P, "Google Generic mtalk", 67842048, "Google Generic mtalk");
           success = UpgradeUtilities.addNewSignatureToProtocol(P, "Google Generic mtalk non-established", 67842304, "Google Generic mtalk");
        } catch (Exception e){
           commonPolicyUpgradeError = true;
        }
        try {
           success = UpgradeUtilities.addProtocol(P, "Google Generic gstatic", 1521);
        } catch (Exception e){
           commonPolicyUpgradeError = true;
        }
        try{
           success = UpgradeUtilities.addNewSignatureToProtocol(P, "Google Generic gstatic", 67842560 , "Google Generic gstatic");
        }catch (Exception e){
           commonPolicyUpgradeError = true;
        }
        try {
           success = UpgradeUtilities.addProtocol(P, "Google Generic apis", 1522);
        } catch (Exception e){
           commonPolicyUpgradeError = true;
        }
        try {
           success = UpgradeUtilities.addNewSignatureToProtocol(P, "Google Generic apis", 67842816 , "Google Generic apis");
        } catch (Exception e){
           commonPolicyUpgradeError = true;
        }
        try {
           success = UpgradeUtilities.addProtocol(P, "Google Generic usercontent", 1523);
        }catch (Exception e){
           commonPolicyUpgradeError = true;
        }
        try {
           success = UpgradeUtilities.addNewSignatureToProtocol(P, "Google Generic usercontent", 67843072, "Google Generic usercontent");
        } catch (Exception e){
           commonPolicyUpgradeError = true;
        }
        try{
           success = UpgradeUtilities.addProtocol(P, "Google Generic clients_google", 1524);
        } catch (Exception e) {
           commonPolicyUpgradeError = true;
        }
        try{
           success = UpgradeUtilities.addNewSignatureToProtocol(P,"Google Generic clients_google", 67843328, "Google Generic clients_google");
        } catch (Exception e) {
           commonPolicyUpgradeError = true;
        }
        
        /*Added for imo
		 1.Imo Messaging, Imo Voice, Imo Stickers, Generic Non-Established TCP,Google Generic mtalk
		 */
		//IM
		try{
		   	success=UpgradeUtilities.addProtocol(P,"Imo messaging",1525);
		} catch (Exception e){
		   	commonPolicyUpgradeError=true;
		}
		try{
		   	success=UpgradeUtilities.addNewSignatureToProtocol(P,"Imo Chat", 87363584,"Imo messaging");
		} catch (Exception e){
		   	commonPolicyUpgradeError=true;
		}
		try{
		   	success = UpgradeUtilities.addSignaturesToFamiliesFilter(P,"Imo messaging", new String[] {"Imo Chat"}, 15);
		} catch (Exception e){
		   	commonPolicyUpgradeError = true;
		}		

		//Imo zone
		try{
			String[] imoRange1 = {"192.132.243.0/24"};
			String[] imoRange2 = {"192.12.31.0/24"};
			String[] imoRange3 = {"38.90.96.0/24"};
			// The zone is created with its first range and then extended one item at a time; all
			// four calls share a block, so a throw stops the later ranges. Both policy paths refer
			// to this zone name in their service-element calls.
			success=UpgradeUtilities.addZone(P,"Imozone","38.88.46.0/30");
			success=UpgradeUtilities.addZoneItem(P,"Imozone",imoRange1);
			success=UpgradeUtilities.addZoneItem(P,"Imozone",imoRange2);
			success=UpgradeUtilities.addZoneItem(P,"Imozone",imoRange3);
		} catch (Exception e){
			commonPolicyUpgradeError = true;
		}

		//VOIP
		try{
		   	success=UpgradeUtilities.addProtocol(P,"Imo voice",1526);
		} catch (Exception e){
		   	commonPolicyUpgradeError=true;
		}
		try{
		   	success=UpgradeUtilities.addNewSignatureToProtocol(P,"Imo call", 87363840,"Imo voice");
		} catch (Exception e){
		   	commonPolicyUpgradeError=true;
		}
		try{
		   	success = UpgradeUtilities.addSignaturesToFamiliesFilter(P,"Imo voice", new String[] {"Imo call"}, 2);
		} catch (Exception e){
		   	commonPolicyUpgradeError = true;
		}
		
		//imo stickers
		try{
			success=UpgradeUtilities.addFlavor(P,"Imo_stickers",1,new String[]{"imo*"});
		} catch (Exception e){
			commonPolicyUpgradeError = true;
		}

		/*
		 * Added for Hangout
		 */
		try{
		  success=UpgradeUtilities.addProtocol(P,"Hangout VOIP",1527);
		}catch (Exception e){
		  commonPolicyUpgradeError=true;
		}
		try{
		  success=UpgradeUtilities.addNewSignatureToProtocol(P,"Hangout VOIP", 87367680, "Hangout VOIP");
		  success=UpgradeUtilities.addNewSignatureToProtocol(P,"Hangout VOIP DATA", 87367936, "Hangout VOIP");
		}catch (Exception e){
		  commonPolicyUpgradeError=true;
		}
		try{
		  success=UpgradeUtilities.addSignaturesToFamiliesFilter(P,"Hangout VOIP",new String[] {"Hangout VOIP"}, 2);
		}catch (Exception e){
		  commonPolicyUpgradeError=true;
		}
		
		
		// Thrown only after every block has run, so every addition is attempted before the caller
		// sees a failure; the messages stay in UpgradeUtilities for the caller to read and clear.
		if (commonPolicyUpgradeError) {
			throw new Exception("Cannot upgrade common Policy");
		}

		return success;

	}
}
