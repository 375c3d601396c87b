/*
 * Brings a stored policy and the SCE settings up to the 5.1.0PP45 level by chaining behind
 * UpgradeApi510, so each entry point first runs the earlier level. The two policy paths work the
 * same way. Each runs the earlier level unless that level's marker is already in the policy's
 * upgrade-version string. It then appends this level's own marker and runs commonUpgradePolicy,
 * which adds, renames or deletes protocols, signatures, flavors and family filters through
 * UpgradeUtilities. After that, upgradeDefaultPolicy attaches the new items to named services,
 * while upgradePolicy adds them wherever a matching buddy element already exists. upgradeSce sets
 * tunables and lookup tables, and getDescription reruns commonUpgradePolicy in description-only
 * mode to gather text. Error text builds up in UpgradeUtilities' shared state and is cleared after
 * each report.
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
 * One link in a chain of upgrade levels: it holds an instance of the previous level and calls it
 * before doing its own work, so a policy at any older level passes through every step in order.
 */
public class UpgradeApiPP45 implements UpgradeApiInterface {
	/**
	 * Logger used only by upgradePolicy, which reports problems as warnings instead of throwing.
	 */
	private static Category logcat = Category.getInstance(UpgradeApiPP45.class);
	/**
	 * Public and mutable: getVersion builds the policy marker from it and getDescription passes it
	 * to UpgradeUtilities, so changing it changes which policies count as already upgraded.
	 */
	public String version = "5.1.0PP45";
	/**
	 * Previous upgrade level; each public upgrade method delegates to it first, and its getVersion
	 * marker decides whether that delegation is needed.
	 */
	public UpgradeApi510 prevUpgradeApi = new UpgradeApi510();

	/**
	 * Upgrades the default policy: brings it to the earlier level, applies the shared changes,
	 * then adds the new protocols and flavors as elements of the default services. Unlike
	 * upgradePolicy, any failure after the earlier level fires a user notification and throws
	 * ApplyException.
	 */
	public boolean upgradeDefaultPolicy(Policy policy) throws ApplyException {
		// Stays true if the marker shows this level was already applied, because then no step
		// below runs.
		boolean success = true;

		try {
			// Skips the earlier level when its marker is already a substring of the
			// upgrade-version string. Any exception from that level is swallowed, so this level's
			// changes are still attempted.
			if(!policy.getUpgradeVersion().contains(prevUpgradeApi.getVersion())){
				prevUpgradeApi.upgradeDefaultPolicy(policy);
			}
		} catch (Exception e) {
		}

		// Read after the earlier level has run, so it already carries that level's marker if one
		// was appended.
		String oldVersion = policy.getUpgradeVersion();
		// Makes the upgrade run once per policy. For example, with the stored string "X",
		// getVersion gives ";5.1.0PP45" and the check fails, so the upgrade runs. On a second call
		// the string is "X;5.1.0PP45", the contains test succeeds and the whole block is skipped.
		if (!oldVersion.contains(getVersion())) {
			//common upgrade DefaultPolicy
			try{
				// The marker is appended before the changes run, so it is already on the policy
				// object even if commonUpgradePolicy throws on the next line.
				policy.setUpgradeVersion(oldVersion + getVersion());
				commonUpgradePolicy(policy);
			}		
			catch(Exception e){
				// The message includes every error UpgradeUtilities has collected so far. They are
				// cleared right after so the next report does not repeat them.
				Notification noti = new Notification("Please note the following problems: "+UpgradeUtilities.getErrorMessages(), (byte) 2, (byte) 2, (byte) 0);
				noti.setUserData(policy);
				Engage.fireNotification(noti);
				UpgradeUtilities.clearErrorMessages();
				throw new ApplyException("Cannot upgrade Default Policy");
			}
			//PP BUILD UPGRADE POLICY
			try {
				// Each call names the target service, then either a protocol (second slot) or a
				// flavor (third slot), leaving the other null. The items referred to here are the
				// ones commonUpgradePolicy has just created. Only the last call's result survives
				// in success.
				success = UpgradeUtilities.addServiceElement(policy, "Other Instant Messaging", null, "Apple iMessage Image and Video", null, 3001);
				success = UpgradeUtilities.addServiceElement(policy, "Audio and Video over HTTP", "iTunes Radio Image", null, null, 3001);
				success = UpgradeUtilities.addServiceElement(policy, "Audio and Video over HTTP", null, "iTunes Radio Image", null, 3001);
				success = UpgradeUtilities.addServiceElement(policy, "Other Internet Video", "HBO", null, null, 3001);
				success = UpgradeUtilities.addServiceElement(policy, "Other Internet Video", null, "HBO_Referer", null, 3001);
				success = UpgradeUtilities.addServiceElement(policy, "Other Internet Video", null, "HBO_Host", null, 3001);
				success = UpgradeUtilities.addServiceElement(policy, "Other Social Sites", null, "Soundcloud_UA", null, 3001);
				success = UpgradeUtilities.addServiceElement(policy, "Other Internet Video", "ESPN", null, null, 3001);
				success = UpgradeUtilities.addServiceElement(policy, "Other Internet Video", null, "ESPN_Host", null, 3001);
				success = UpgradeUtilities.addServiceElement(policy, "Audio and Video over HTTP", null, "SpotifyUseragent", null, 3001);
				success = UpgradeUtilities.addServiceElement(policy, "Audio and Video over HTTP", null, "SpotifyHost", null, 3001);
				success = UpgradeUtilities.addServiceElement(policy, "Audio and Video over HTTP", null, "SpotifyReferer", null, 3001);
				success = UpgradeUtilities.addServiceElement(policy, "Audio and Video over HTTP", "Slacker", null, null, 3001);
				success = UpgradeUtilities.addServiceElement(policy, "Audio and Video over HTTP", null, "Slacker_UserAgent", null, 3001);
				success = UpgradeUtilities.addServiceElement(policy, "Audio and Video over HTTP", "Rdio", null, null, 3001);
				success = UpgradeUtilities.addServiceElement(policy, "Audio and Video over HTTP", null, "Rdio", null, 3001);
				success = UpgradeUtilities.addServiceElement(policy, "Audio and Video over HTTP", null, "KSVOD4TV", null, 3001);
				success = UpgradeUtilities.addServiceElement(policy, "Audio and Video over HTTP", null, "Rdio_Referer", null, 3001);
				
				// A new service is created, given its counter value and placed under its parent
				// before its three protocol elements are added to it. The same sequence is
				// repeated further down for the second new service.
				UpgradeUtilities.addService(policy, "Tango Message");
				UpgradeUtilities.setServiceGlobalCounter(policy, "Tango Message", 132);
				UpgradeUtilities.setServiceParent(policy, "Tango Message", "Instant Messaging");				
				success = UpgradeUtilities.addServiceElement(policy, "Tango Message","Tango Incoming Message",null,null, 3001);
				success = UpgradeUtilities.addServiceElement(policy, "Tango Message","Tango Outgoing Message",null,null, 3001);
				success = UpgradeUtilities.addServiceElement(policy, "Tango Message","Tango Keep Alive",null,null, 3001);
				success = UpgradeUtilities.addServiceElement(policy, "Other Internet Video", null, "Amazon Instant video", null, 3001);

				UpgradeUtilities.addService(policy, "Hike Message");
				UpgradeUtilities.setServiceGlobalCounter(policy, "Hike Message", 133);
				UpgradeUtilities.setServiceParent(policy, "Hike Message", "Instant Messaging");		
				success = UpgradeUtilities.addServiceElement(policy, "Hike Message","Hike Incoming Message",null,null, 3001);
				success = UpgradeUtilities.addServiceElement(policy, "Hike Message","Hike Outgoing Message",null,null, 3001);
				success = UpgradeUtilities.addServiceElement(policy, "Hike Message","Hike Keep Alive",null,null, 3001);
				success = UpgradeUtilities.addServiceElement(policy, "Other Instant Messaging", "Hike SSL", null, null, 3001);
				success = UpgradeUtilities.addServiceElement(policy, "Audio and Video over HTTP", "IHeartRadio", null, null, 3001);
				success = UpgradeUtilities.addServiceElement(policy, "Audio and Video over HTTP", null, "IHeartRadio", null, 3001);
				success = UpgradeUtilities.addServiceElement(policy, "Audio and Video over HTTP", null, "IHeartRadio_UA", null, 3001);
			} catch(Exception e) {
				// Any exception from the element additions aborts the whole default-policy upgrade
				// after notifying, even though the marker and the common changes have already been
				// applied.
				Notification noti = new Notification("Unable to add service element due to: "+UpgradeUtilities.getErrorMessages(), (byte) 2, (byte) 2, (byte) 0);
				noti.setUserData(policy);
				Engage.fireNotification(noti);
				UpgradeUtilities.clearErrorMessages();
				throw new ApplyException("Cannot upgrade Default Policy");
			}
		}
		// Returns the result of the last addServiceElement call, or true when the block was
		// skipped.
		return success;
	}

	/**
	 * Upgrades a non-default policy in the same order as upgradeDefaultPolicy. Instead of
	 * targeting named services, it adds each new item beside existing elements that use a given
	 * buddy protocol or flavor. Failures are only logged, so the caller never sees ApplyException
	 * from this method.
	 */
	public boolean upgradePolicy(Policy policy) throws ApplyException {
		boolean success = true;
		// Set by any failing numbered step. It triggers a single warning at the end instead of one
		// warning per step.
		boolean fails = false;

		try {
			// Same rule as in upgradeDefaultPolicy: the earlier level runs only if its marker is
			// missing, and its exceptions are ignored.
			if(!policy.getUpgradeVersion().contains(prevUpgradeApi.getVersion())){
				prevUpgradeApi.upgradePolicy(policy);
			}
		} catch (Exception e) {
		}

		String oldVersion = policy.getUpgradeVersion();
		if (!oldVersion.contains(getVersion())) {

			//common upgrade Policy
			try{
				policy.setUpgradeVersion(oldVersion + getVersion());
				// Failures here are logged and the collected errors cleared, so the end-of-method
				// warning will only show errors from the numbered steps below.
				success = commonUpgradePolicy(policy);
			}		
			catch(Exception e){
				logcat.warn("Please note the following problems: "+UpgradeUtilities.getErrorMessages());
				UpgradeUtilities.clearErrorMessages();
			}

			/** 1. Add Apple iMessage Image and Video where Jabber is used. */
			try {
				// The first four arguments describe the new element (protocol slot, flavor slot,
				// an unused slot, then a number). The last four describe the existing buddy it is
				// placed beside, in the same layout. Steps 15 and 16 show the protocol slot and
				// the flavor slot being used for the same name.
				success = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Apple iMessage Image and Video", null, 3001, "Jabber", null, null, 3001);
			} catch(Exception e) { fails = true; }

			/** 2. Add iTunes Radio Image where Audio over HTTP is used. */
			try {
				success = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "iTunes Radio Image", null, null, 3001, "Audio over HTTP", null, null, 3001);
				success = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "iTunes Radio Image", null, 3001, "Audio over HTTP", null, null, 3001);
			} catch(Exception e) { fails = true; }

			/** 3. Add HBO where HyppTV is used. */
			try {
				success = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "HBO", null, null, 3001, "HyppTV", null, null, 3001);
				success = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "HBO_Referer", null, 3001, "HyppTV", null, null, 3001);
				success = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "HBO_Host", null, 3001, "HyppTV", null, null, 3001);
			} catch(Exception e) { fails = true; }

			/** 4. Add Soundcloud_UA where GoogleGoggles is used. */
			try {
				success = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Soundcloud_UA", null, 3001, "GoogleGoggles", null, null, 3001);
			} catch(Exception e) { fails = true; }

			/** 5. Add ESPN where HyppTV is used. */
			try {
				success = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "ESPN", null, null, 3001, "HyppTV", null, null, 3001);
				success = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "ESPN_Host", null, 3001, "HyppTV", null, null, 3001);
			} catch(Exception e) { fails = true; }

			/** 6. Add SpotifyUseragent where Sling is used. */
			try {
				success = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "SpotifyUseragent", null, 3001, "Sling", null, null, 3001);
			} catch(Exception e) { fails = true; }

			/** 7. Add SpotifyHost where Sling is used. */
			try {
				success = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "SpotifyHost", null, 3001, "Sling", null, null, 3001);
			} catch(Exception e) { fails = true; }

			/** 8. Add SpotifyReferer where Sling is used. */
			try {
				success = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "SpotifyReferer", null, 3001, "Sling", null, null, 3001);
			} catch(Exception e) { fails = true; }

			/** 9. Add Slacker where Audio over HTTP is used. */
			try {
				success = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "Slacker", null, null, 3001, "Audio over HTTP", null, null, 3001);
				success = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Slacker_UserAgent", null, 3001, "Audio over HTTP", null, null, 3001);
			} catch(Exception e) { fails = true; }

			/** 10. Add Rdio where Pandora is used. */
			try {
				success = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Rdio", null, 3001, "Pandora", null, null, 3001);
				success = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "Rdio", null, null, 3001, "Pandora", null, null, 3001);
				success = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Rdio_Referer", null, 3001, "Pandora", null, null, 3001);
			} catch(Exception e) { fails = true; }

			/** 11. Add KSVOD4TV where Pandora is used. */
			try {
				success = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "KSVOD4TV", null, 3001, "Pandora", null, null, 3001);
			} catch(Exception e) { fails = true; }

			/** 12. Add Tango Message where Jabber is used. */
			try {
				success = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "Tango Incoming Message", null, null, 3001, "Jabber", null, null, 3001);
				success = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "Tango Outgoing Message", null, null, 3001, "Jabber", null, null, 3001);
				success = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "Tango Keep Alive", null, null, 3001, "Jabber", null, null, 3001);
			} catch(Exception e) { fails = true; }

			/** 13. Add Amazon Instant video where CCTV is used. */
			try {
				// The buddy is matched by flavor rather than protocol here: the buddy's protocol
				// slot is null and its flavor slot is set.
				success = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Amazon Instant video", null, 3001, null, "CCTV", null, 3001);
			} catch(Exception e) { fails = true; }

			/** 14. Add Hike Message where Jabber is used, Hike SSL where aim is used. */
			try {
				success = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "Hike Incoming Message", null, null, 3001, "Jabber", null, null, 3001);
				success = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "Hike Outgoing Message", null, null, 3001, "Jabber", null, null, 3001);
				success = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "Hike Keep Alive", null, null, 3001, "Jabber", null, null, 3001);
				// The fourth element is paired with a different buddy protocol from the three
				// before it, so policies without the first buddy can still receive it.
				success = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "Hike SSL", null, null, 3001, "aim", null, null, 3001);
			} catch(Exception e) { fails = true; }

			/** 15. Add IHeartRadio protocol where Sling is used. */
			try {
				success = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "IHeartRadio", null, null, 3001, "Sling", null, null, 3001);
			} catch(Exception e) { fails = true; }

			/** 16. Add IHeartRadio flavor where Sling is used. */
			try {
				success = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "IHeartRadio", null, 3001, "Sling", null, null, 3001);
			} catch(Exception e) { fails = true; }

			/** 17. Add IHeartRadio_UA where Sling is used. */
			try {
				success = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "IHeartRadio_UA", null, 3001, "Sling", null, null, 3001);
			} catch(Exception e) { fails = true; }
		}

		// Every numbered step is tried even after an earlier one fails. The accumulated errors are
		// logged once here and cleared.
		if(fails) {
			logcat.warn("Unable to add service element due to: "+UpgradeUtilities.getErrorMessages());
			UpgradeUtilities.clearErrorMessages();
		}
		// Holds the result of the last call that completed, so a failing step does not set it to
		// false.
		return success;
	}

	/**
	 * Upgrades the SCE side through the session. The earlier level runs first, then two aging
	 * tunables are set and two lookup tables are filled. Any failure, including one from the
	 * earlier level, becomes a notification plus ApplyException.
	 */
	public boolean upgradeSce(SessionObject so, Policy policy) throws ApplyException {

		// Starts empty so that a failure before any tunable is set prints "[]" in the
		// notification. It is reassigned inside each setTunables call, so it names the last
		// tunable attempted.
		String[] tunableName = new String[0];
		String table1 = "GT_LUT_RTMP_PAGEURL";
		// Parallel arrays paired by index: pattern i is stored with value i, so both arrays must
		// keep the same length (6 here). Several patterns can share a value, as the first three do
		// with "29".
		String[] hostPattern1 = {"*.hbo.com:*", "*hboasia.com:*", "*cinemaxasia.com:*", "*soundcloud.com:*", "*spotify.com:*", "*iheart.com:*"};
		String[] hostValue1 = {"29", "29", "29", "30", "31", "32"};
		String table2 = "GT_LUT_HTTP_BASED_PROTOCOLS_HOST";
		// Same index pairing as the first table, with 11 patterns and 11 values. Adjacent patterns
		// such as the first two share a value.
		String[] hostPattern2 = {"no-vg*:*", "vgtv*:*", "*:*weixin.qq.com", "*:*mercury.itv.com", "*:*ned.itv.com", "*:*content.windowsphone.com", "*:*images-amazon.com", "api.icq*:*", "voip.icq*:*", "*:*s.chat.my.com", "*:*files.attachmail.ru"};
		String[] hostValue2 = {"46", "46", "47", "48", "48", "49", "50", "51", "51", "52", "53"};
		try {
			// Unlike the policy methods, the earlier level always runs here, with no marker check,
			// and its exceptions are not swallowed.
			prevUpgradeApi.upgradeSce(so, policy);
			//change the aging time for Soundcloud
			UpgradeUtilities.setTunables(so, tunableName = new String[]{"PL_AGING_SOUNDCLOUD"}, new Object[]{"1200"});
			//change the aging time for Spotify TCP
			UpgradeUtilities.setTunables(so, tunableName = new String[]{"PL_AGING_SPOTIFY_TCP"}, new Object[]{"800"});
			//add RTMP page urls for hbo, soundcloud, spotify, iHeart and more HTTP based protocol hosts
			UpgradeUtilities.addAndReplaceLookupTable(so, table1, hostPattern1, hostValue1);
			// Named add-and-replace, so rerunning the upgrade should rewrite these entries rather
			// than add a second copy.
			UpgradeUtilities.addAndReplaceLookupTable(so, table2, hostPattern2, hostValue2);
			// Reached only if every step completed without an exception.
			return true;
		} catch (Exception e) {
			// The tunable name may not be the step that failed: a lookup-table failure still
			// reports the last tunable set, and a failure inside the earlier level reports "[]".
			Notification noti = new Notification("Failed to update tunable, tunable name:"+java.util.Arrays.toString(tunableName)+UpgradeUtilities.getLastErrorMessage(), (byte) 2, (byte) 2, (byte) 0);
			noti.setUserData(so);
			Engage.fireNotification(noti);
			throw new ApplyException("Cannot upgrade Sce");
		}
	}

	/**
	 * The leading ";" is the separator between markers that accumulate in the policy's
	 * upgrade-version string. For example, it returns ";5.1.0PP45" for the default field value.
	 */
	public String getVersion() {
		return (";" + version);
	}

	/**
	 * Builds the text describing this upgrade. It does so by running the policy changes in
	 * description-only mode, so the text always follows the actual steps in commonUpgradePolicy.
	 */
	public String getDescription() {
		// With the default version "5.1.0PP45" the marker contains "PP", so this branch is taken
		// only if the version field has been changed.
		if (!getVersion().contains("PP")) {
			return "This is an FCS version, changes are detailed in release notes.";
		}
		else{
			//collect the upgrade description of the previous version
			prevUpgradeApi.getDescription();

			// Change the DescriptionOnly Flag to true, so the upgrades below
			// only collect their description and change nothing.
			UpgradeUtilities.setDescriptionOnly(true);

			// Set the Version to be used in the getDescription method
			UpgradeUtilities.setDescriptionVersion(version);

			// Run all the upgrades
			try {
				// Passes null because in description-only mode the helpers are only collecting
				// text. The exception that commonUpgradePolicy throws when any step fails is
				// printed and does not stop the description from being returned.
				commonUpgradePolicy(null);
			} catch (Exception e) {
				e.printStackTrace();
			}

			/** Return the descriptions collected so far */
			return UpgradeUtilities.upgradeDescription.getFullDescription();
		}
	}

	/**
	 * Applies the policy changes shared by both upgrade paths and by getDescription. Each step
	 * sits in its own try so that one failure does not stop the rest. Within a group, a protocol
	 * is added before signatures attach to it, and flavors are created before items are appended.
	 * A single Exception is thrown at the end if any step failed.
	 */
	private boolean commonUpgradePolicy(Policy policy) throws Exception{
		boolean success = true;
		boolean fails = false;
		//common upgrade policy here
		try {
			// Flavors of type 1 are always given a one-element pattern array, while types 2 and 4
			// are given four slots with only the first filled, except in the update step further
			// down.
			success = UpgradeUtilities.addFlavor(policy, "Apple iMessage Image and Video", 1, new String[]{"IMTransferAgent*"});
		} catch(Exception e) { fails = true; }

		try {
			// The protocol is created first because the signature added next names it as its
			// owner.
			success = UpgradeUtilities.addProtocol(policy, "iTunes Radio Image", 1444);
		} catch(Exception e) { fails = true; }
		try {
			// The signature name differs from the protocol name; the protocol is referenced
			// through the last argument.
			success = UpgradeUtilities.addNewSignatureToProtocol(policy, "iTunesRadioImage", 134285312, "iTunes Radio Image");
		} catch(Exception e) { fails = true; }
		try {
			// The flavor takes the protocol's name, which is how the upgrade paths can refer to it
			// in the protocol slot or the flavor slot.
			success = UpgradeUtilities.addFlavor(policy, "iTunes Radio Image", 2, new String[] { "*mzstatic.com", null, null, null });
		} catch(Exception e) { fails = true; }

		try {
			success = UpgradeUtilities.addProtocol(policy, "HBO", 1447);
		} catch(Exception e) { fails = true; }
		try {
			// All three signatures sit in one try, so a failure on the first skips the other two.
			success = UpgradeUtilities.addNewSignatureToProtocol(policy, "HBO_SSL", 221364224, "HBO");
			success = UpgradeUtilities.addNewSignatureToProtocol(policy, "HBO_RTMP", 221364480, "HBO");
			success = UpgradeUtilities.addNewSignatureToProtocol(policy, "HBO_HTTP", 221364736, "HBO");
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addFlavor(policy, "HBO_Referer", 4, new String[]{"*hbodefined.in", null, null, null});
		} catch(Exception e) { fails = true; }

		try {
			String[] hostString_1 = { "*.hbo.com", null, null, null };
			String[] hostString_2 = { "*screenredasia.com", null, null, null };
			String[] hostString_3 = { "*hboasiapromos.s3.amazonas.com", null, null, null };
			String[] hostString_4 = { "*hboasiaweb.s3.amazonaws.com", null, null, null };
			String[] hostString_5 = { "*hbodefined.in", null, null, null };
			String[] hostString_6 = { "*hbocanada.com", null, null, null };
			String[] hostString_7 = { "*hbowatch.com", null, null, null };
			String[] hostString_8 = { "*hbohits.in", null, null, null };
			String[] hostString_9 = { "*hbopremium.com", null, null, null };
			String[] hostString_10 = { "*itshbo.nl", null, null, null };
			String[] hostString_11 = { "*hbodigitalhd.com", null, null, null };
			String[] hostString_12 = { "*hbosouthasia.com", null, null, null };
			String[] hostString_13 = { "*hbonordic.com", null, null, null };
			String[] hostString_14 = { "*hboasia.com", null, null, null };
			String[] hostString_15 = { "*insidehboboxing.com", null, null, null };
			String[] hostString_16 = { "*hbo-boxing.squarespace.com", null, null, null };
			String[] hostString_17 = { "*hbowatch.disqus.com", null, null, null };


			// Only the first pattern creates the flavor with addFlavor. Each later pattern is
			// appended with addFlavorItem, which needs the flavor to exist already.
			success = UpgradeUtilities.addFlavor(policy, "HBO_Host", 2, hostString_1);
			success = UpgradeUtilities.addFlavorItem(policy, "HBO_Host", 2, hostString_2);
			success = UpgradeUtilities.addFlavorItem(policy, "HBO_Host", 2, hostString_3);
			success = UpgradeUtilities.addFlavorItem(policy, "HBO_Host", 2, hostString_4);
			success = UpgradeUtilities.addFlavorItem(policy, "HBO_Host", 2, hostString_5);
			success = UpgradeUtilities.addFlavorItem(policy, "HBO_Host", 2, hostString_6);
			success = UpgradeUtilities.addFlavorItem(policy, "HBO_Host", 2, hostString_7);
			success = UpgradeUtilities.addFlavorItem(policy, "HBO_Host", 2, hostString_8);
			success = UpgradeUtilities.addFlavorItem(policy, "HBO_Host", 2, hostString_9);
			success = UpgradeUtilities.addFlavorItem(policy, "HBO_Host", 2, hostString_10);
			success = UpgradeUtilities.addFlavorItem(policy, "HBO_Host", 2, hostString_11);
			success = UpgradeUtilities.addFlavorItem(policy, "HBO_Host", 2, hostString_12);
			success = UpgradeUtilities.addFlavorItem(policy, "HBO_Host", 2, hostString_13);
			success = UpgradeUtilities.addFlavorItem(policy, "HBO_Host", 2, hostString_14);
			success = UpgradeUtilities.addFlavorItem(policy, "HBO_Host", 2, hostString_15);
			success = UpgradeUtilities.addFlavorItem(policy, "HBO_Host", 2, hostString_16);
			success = UpgradeUtilities.addFlavorItem(policy, "HBO_Host", 2, hostString_17);
		} catch(Exception e) { fails = true; }

		try {
			String[] hboSignatures = { "HBO_RTMP", "HBO_HTTP" };
			// Only two of the three signatures added to this protocol go into the family filter.
			success = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "HBO",hboSignatures, 17);
		} catch(Exception e) { fails = true; }

		try {
			// The protocol, then the signature, then the flavor are renamed first, because the
			// next two steps refer to the new names.
			success = UpgradeUtilities.safeRenameProtocol(policy, "Soundcloud_HTTPS", "Soundcloud");
		} catch(Exception e) { fails = true; }
		try {
			success =UpgradeUtilities.safeRenameSignature(policy, "Soundcloud_HTTPS", "Soundcloud HTTPS");
		} catch(Exception e) { fails = true; }
		try {
			success =UpgradeUtilities.renameFlavor(policy, "Soundcloud_HTTP", "Soundcloud");
		} catch(Exception e) { fails = true; }
		try {
			// Attaches to the protocol under its new name, so it depends on the rename above
			// having succeeded.
			success = UpgradeUtilities.addNewSignatureToProtocol(policy, "Soundcloud RTMP", 50418176, "Soundcloud");
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addFlavorItem(policy, "Soundcloud", 2, new String[]{"*sndcdn.com", null, null, null});
		} catch(Exception e) { fails = true; }
		try{
			String[] addFlavor1 = {"SoundCloud*"};
			String[] addFlavor2 = {"com.soundcloud*"};
			success = UpgradeUtilities.addFlavor(policy, "Soundcloud_UA", 1, addFlavor1);
			success = UpgradeUtilities.addFlavorItem(policy, "Soundcloud_UA", 1, addFlavor2);
		} catch(Exception e) { fails = true; }

		try {
			success = UpgradeUtilities.addProtocol(policy, "ESPN", 1448);
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addNewSignatureToProtocol(policy, "ESPN Streaming", 221368320, "ESPN");
			success = UpgradeUtilities.addNewSignatureToProtocol(policy, "ESPN SSL", 221368576, "ESPN");
			success = UpgradeUtilities.addNewSignatureToProtocol(policy, "ESPN RTMP", 221368832, "ESPN");
		} catch(Exception e) { fails = true; }
		try {
			String[] addFlavor1 = {"*espn.go.com", null, null, null};
			String[] addFlavor2 = {"*espncricinfo.com", null, null, null};
			success = UpgradeUtilities.addFlavor(policy, "ESPN_Host", 2, addFlavor1);
			success = UpgradeUtilities.addFlavorItem(policy, "ESPN_Host", 2, addFlavor2);
		} catch(Exception e) { fails = true; }
		try {
			String[] espnSignatures = { "ESPN Streaming", "ESPN RTMP" };
			success = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "ESPN",espnSignatures, 17);
		} catch(Exception e) { fails = true; }

		try {
			success = UpgradeUtilities.addFlavor(policy, "SpotifyHost", 2, new String[]{"*.spotify.com", null, null, null});
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addFlavor(policy, "SpotifyUseragent", 1, new String[]{"Spotify*"});
		} catch(Exception e) { fails = true; }
		try {
			// Any existing flavor under this name is deleted and then recreated with a single
			// pattern, so earlier patterns are not carried forward.
			success = UpgradeUtilities.safeDeleteFlavor(policy, "SpotifyReferer");
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addFlavor(policy, "SpotifyReferer", 4, new String[]{"*.spotify.com", null, null, null});
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addNewSignatureToProtocol(policy, "Spotify SSL", 121373952, "Spotify");
			success = UpgradeUtilities.addNewSignatureToProtocol(policy, "Spotify RTMP", 121374464, "Spotify");
			success = UpgradeUtilities.addNewSignatureToProtocol(policy, "Spotify HTTP", 121374208, "Spotify");
		} catch(Exception e) { fails = true; }
		try {
			String[] spotifySignatures = { "Spotify HTTP" };
			success = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "Spotify",spotifySignatures, 14);
		} catch(Exception e) { fails = true; }

		try {
			success = UpgradeUtilities.addNewSignatureToProtocol(policy, "AdobeCloudBrowsing", 252183296, "AdobeCloud");
		} catch(Exception e) { fails = true; }

		try {
			success = UpgradeUtilities.addProtocol(policy, "Slacker", 1449);
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addNewSignatureToProtocol(policy, "Slacker Audio", 256204800, "Slacker");
			success = UpgradeUtilities.addNewSignatureToProtocol(policy, "Slacker Login", 256205056, "Slacker");
		} catch(Exception e) { fails = true; }
		try {
			String[] slackerSignatures = { "Slacker Audio" };
			success = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "Slacker",slackerSignatures, 14);
		} catch(Exception e) { fails = true; }
		try {
			String[] slackerLoginFlavor1 = {"*slacker.com", null, null, null};
			String[] slackerLoginFlavor2 = {"*slkimg.com", null, null, null};
			// Items are added under the old flavor name, which is renamed further down, so these
			// steps must stay before the rename.
			success = UpgradeUtilities.addFlavorItem(policy, "SlackerLogin", 2, slackerLoginFlavor1);
			success = UpgradeUtilities.addFlavorItem(policy, "SlackerLogin", 2, slackerLoginFlavor2);
		} catch(Exception e) { fails = true; }
		try {
			// Replaces the entry that had both slots filled with an entry holding only the first
			// slot.
			success = UpgradeUtilities.updateFlavorItem(policy, "Slacker", 4,
					new String[]{"*slacker.com", "/webplayer/index_embed*", null, null},
					new String[]{"*slacker.com", null, null, null});
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addFlavor(policy, "Slacker_UserAgent", 1, new String[]{"SlackerLabs"});
		} catch(Exception e) { fails = true; }
		try {
			// Deletes the flavor only when it exists. Unlike the other steps, a false return is
			// not recorded in success.
			if(UpgradeUtilities.getFlavor(policy, "SlackerAudio") != null) {
				UpgradeUtilities.safeDeleteFlavor(policy, "SlackerAudio");
			}
		} catch(Exception e) { fails = true; }
		try {
			// Runs after the two item additions above, so they carry over to the new name.
			success = UpgradeUtilities.renameFlavor(policy, "SlackerLogin", "Slacker_URL");
		} catch(Exception e) { fails = true; }

		try {
			success = UpgradeUtilities.addProtocol(policy, "Rdio", 1450);
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addNewSignatureToProtocol(policy, "Rdio_SSL", 256208896, "Rdio");
			success = UpgradeUtilities.addNewSignatureToProtocol(policy, "Rdio_HTTP", 256209152, "Rdio");
		} catch(Exception e) { fails = true; }
		try {
			String[] addFlavor1 = {"*.rd.io", null, null, null};
			String[] addFlavor2 = {"*.rdio.", null, null, null};
			String[] addFlavor3 = {"*-rdio.", null, null, null};
			String[] addFlavor4 = {"rdio*", null, null, null};
			success = UpgradeUtilities.addFlavor(policy, "Rdio", 2, addFlavor1);
			success = UpgradeUtilities.addFlavorItem(policy, "Rdio", 2, addFlavor2);
			success = UpgradeUtilities.addFlavorItem(policy, "Rdio", 2, addFlavor3);
			success = UpgradeUtilities.addFlavorItem(policy, "Rdio", 2, addFlavor4);
		} catch(Exception e) { fails = true; }
		try {
			String[] addFlavor5 = {"*rdio.com", null, null, null};
			success = UpgradeUtilities.addFlavor(policy, "Rdio_Referer", 4, addFlavor5);
		} catch(Exception e) { fails = true; }
		try {
			// Family filter steps come last in each group because they name signatures added
			// earlier in that group.
			success = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "Rdio", new String[]{"Rdio_HTTP"}, 14);
		} catch(Exception e) { fails = true; }

		try {
			success = UpgradeUtilities.addFlavor(policy, "KSVOD4TV", 2, new String[]{"*.51tv.com", null, null, null});
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addFlavorItem(policy, "KSVOD4TV", 2, new String[]{"*.51tv.net", null, null, null});
		} catch(Exception e) { fails = true; }
				
		try {
			// Each of these three protocols gets a signature with the same name. Each also gets
			// its own family-filter entry below, using that same name for both protocol and
			// signature.
			success = UpgradeUtilities.addProtocol(policy, "Tango Outgoing Message", 1451);
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addNewSignatureToProtocol(policy, "Tango Outgoing Message", 85984256, "Tango Outgoing Message");
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addProtocol(policy, "Tango Incoming Message", 1452);
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addNewSignatureToProtocol(policy, "Tango Incoming Message", 85984512, "Tango Incoming Message");
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addProtocol(policy, "Tango Keep Alive", 1453);
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addNewSignatureToProtocol(policy, "Tango Keep Alive", 85984768, "Tango Keep Alive");
		} catch(Exception e) { fails = true; }
		try {
			// Attaches a new signature to an existing protocol that this method does not create.
			success = UpgradeUtilities.addNewSignatureToProtocol(policy, "Tango HTTP", 85985024, "Tango_IM");
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "Tango Incoming Message", new String[]{"Tango Incoming Message"}, 21);
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "Tango Outgoing Message", new String[]{"Tango Outgoing Message"}, 21);
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "Tango Keep Alive", new String[]{"Tango Keep Alive"}, 15);
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "Tango_IM",new String[]{"Tango HTTP"}, 14);
		} catch(Exception e) { fails = true; }
		try {
			// Removes a flavor outright, with no replacement added.
			success = UpgradeUtilities.safeDeleteFlavor(policy, "Tango FILETRNSFR");
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addFlavor(policy, "Amazon Instant video", 1, new String[]{"AivAndroid*"});
		} catch(Exception e) { fails = true; }

		try {
			success = UpgradeUtilities.addProtocol(policy, "Hike Outgoing Message", 1454);
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addNewSignatureToProtocol(policy, "Hike Outgoing Message", 195101184, "Hike Outgoing Message");
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addProtocol(policy, "Hike Incoming Message", 1455);
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addNewSignatureToProtocol(policy, "Hike Incoming Message", 195101440, "Hike Incoming Message");
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addProtocol(policy, "Hike Keep Alive", 1456);
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addNewSignatureToProtocol(policy, "Hike Keep Alive", 195101696, "Hike Keep Alive");
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "Hike Incoming Message", new String[]{"Hike Incoming Message"}, 21);
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "Hike Outgoing Message", new String[]{"Hike Outgoing Message"}, 21);
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "Hike Keep Alive", new String[]{"Hike Keep Alive"}, 15);
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addProtocol(policy, "Hike SSL", 1457);
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addNewSignatureToProtocol(policy, "Hike SSL", 195101952, "Hike SSL");
		} catch(Exception e) { fails = true; }

		try {
			success = UpgradeUtilities.addProtocol(policy, "IHeartRadio", 1458);
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addNewSignatureToProtocol(policy, "IHeartRadio_SSL", 256212992, "IHeartRadio");
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addNewSignatureToProtocol(policy, "IHeartRadio_RTMP", 256213248, "IHeartRadio");
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addNewSignatureToProtocol(policy, "IHeartRadio_HTTP", 256213504, "IHeartRadio");
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addFlavor(policy, "IHeartRadio", 2, new String[]{"*ihrhls.com", null, null, null});
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addFlavorItem(policy, "IHeartRadio", 2, new String[]{"*.akacast.akamaistream.net", null, null, null});
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addFlavor(policy, "IHeartRadio_UA", 1, new String[]{"iHeartRadio"});
		} catch(Exception e) { fails = true; }
		try {
			success = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "IHeartRadio", new String[]{"IHeartRadio_HTTP"}, 14);
		} catch(Exception e) { fails = true; }

		// Reached only after every step has been tried. Callers that catch this differ:
		// upgradeDefaultPolicy rethrows it as ApplyException, upgradePolicy only logs it, and
		// getDescription prints it.
		if(fails) {
			throw new Exception("Cannot upgrade common Policy");	
		}
		// Holds the result of the last step that returned normally, so an earlier false is
		// overwritten.
		return success;
}


}
