/*
 * Brings a policy up to this patch level by first running the previous patch's upgrader, then
 * applying its own changes once. Each policy entry point calls the same method on prevUpgradeApi
 * when the policy's upgrade-version string lacks the previous marker. It then appends this class's
 * marker and runs commonUpgradePolicy, which adds protocols, signatures, flavors and family
 * filters through UpgradeUtilities. The default-policy path adds service elements and turns
 * failures into a notification plus ApplyException, while upgradePolicy maps new entries onto
 * existing ones and only logs failures. getDescription reuses commonUpgradePolicy with a null
 * policy after switching UpgradeUtilities' static state into description-only mode.
 */
package com.lorsaza.dpi;

import com.lorsaza.apps.engage.Engage;
import com.lorsaza.apps.engage.Notification;
import com.lorsaza.apps.engage.UpgradeApiInterface;
import com.lorsaza.apps.engage.common.ApplyException;
import com.lorsaza.apps.engage.policy.Policy;
import com.lorsaza.management.framework.client.SessionObject;

import org.apache.log4j.Category;

public class UpgradeApiPP48 implements UpgradeApiInterface {

	/**
	 * Used only by upgradePolicy, which logs problems here instead of failing the upgrade.
	 */
	private static Category logcat = Category
			.getInstance(UpgradeApiPP48.class);

	// keep the version the same as PP version
	public String version = "5.1.0PP48";
	/**
	 * Built eagerly with this object; every entry point delegates to it first, so one call walks
	 * back through the earlier patches' upgraders in turn.
	 */
	public UpgradeApiPP47 prevUpgradeApi=new UpgradeApiPP47();
	/**
	 * Upgrade the default policy, applying the previous patch first if
	 * it has not been applied yet
	 * 
	 * @param policy
	 * @throws ApplyException
	 */

	public boolean upgradeDefaultPolicy(Policy policy) throws ApplyException {
		// Stays true when the marker is already present; otherwise it holds the result of the last
		// addServiceElement call, since each call overwrites it.
		boolean retval = true;
		// Get previous upgrade api and call upgrade with that, this is to take
		// care of upgrade on upgrades (where 2 versions are applied)
		try {
			// Example: if the upgrade-version string already contains ";5.1.0PP47", the previous
			// step is skipped; any exception from that step is swallowed, so this patch is still
			// attempted.
			if (!policy.getUpgradeVersion().contains(prevUpgradeApi.getVersion())) {
				prevUpgradeApi.upgradeDefaultPolicy(policy);
			}
			
		} catch (Exception cfe) {
			// just absorb the upgrade exception, can assume that this policy is
			// already for
			// prev patch
		}

		// check again, old policy and apply this patch only if applicable
		String oldversion = policy.getUpgradeVersion();
		// Makes the patch run once per policy: after the marker has been appended, a second call
		// skips everything below and returns true.
		if (!oldversion.contains(getVersion())) {

		// The marker is appended before commonUpgradePolicy runs, so the policy carries it even
		// when the common step throws, and a later call will not repeat this block.
		try {
			// attempt to upgrade the policy
			policy.setUpgradeVersion(oldversion.concat(getVersion()));			
			commonUpgradePolicy(policy);
		}catch(Exception ce) {
			// Collected UpgradeUtilities errors go into a notification carrying the policy and are
			// then cleared; the ApplyException stops the method before any service element is
			// added.
			Notification notification = new Notification(
					"Please note the following problems: "
							+ UpgradeUtilities.getErrorMessages(),
					(byte) 2, (byte) 2, (byte) 0);
			notification.setUserData(policy);
			Engage.fireNotification(notification);
			UpgradeUtilities.clearErrorMessages();
			throw new ApplyException("Cannot upgrade Default Policy");
		}

		// Some names are added twice, once in the third argument and once in the fourth, with the
		// other left null; all calls share the same trailing arguments.
		try {
			retval = UpgradeUtilities
					.addServiceElement(policy, "Other Instant Messaging", "YikYak", null,
							null, 3001);
			retval = UpgradeUtilities
			.addServiceElement(policy, "Other Instant Messaging", null, "YikYak",
					null, 3001);	
			
			retval = UpgradeUtilities
			.addServiceElement(policy, "Tunneling", "SMPP", null,
					null, 3001);
			
			retval = UpgradeUtilities
			.addServiceElement(policy, "Other Social Sites", "Tinder", null,
					null, 3001);
			retval = UpgradeUtilities
			.addServiceElement(policy, "Other Social Sites", null, "Tinder",
					null, 3001);
			retval = UpgradeUtilities
			.addServiceElement(policy, "HTTP", null, "NETOXY",
					null, 3001);
			retval = UpgradeUtilities
			.addServiceElement(policy, "Other Instant Messaging", "Bleep", null,
					null, 3001);
			retval = UpgradeUtilities
			.addServiceElement(policy, "Other Instant Messaging", null, "Bleep",
					null, 3001);	
			retval = UpgradeUtilities
			.addServiceElement(policy, "HTTPS", "QUIC", null,
					null, 3001);
			retval = UpgradeUtilities
			.addServiceElement(policy, "Other Internet Video", "Periscope", null,
					null, 3001);
			
		} catch (Exception ce) {
			// Same reporting as the common-step failure above, but under a message prefix that
			// points at service elements.
			Notification notification = new Notification(
					"Unable to add service element due to: "
							+ UpgradeUtilities.getErrorMessages(),
					(byte) 2, (byte) 2, (byte) 0);
			notification.setUserData(policy);
			Engage.fireNotification(notification);
			UpgradeUtilities.clearErrorMessages();
			throw new ApplyException("Cannot upgrade Default Policy");
		}
	}
	return retval;
}

	/**
	 * Unlike upgradeDefaultPolicy, nothing after the delegation throws here; every failure is
	 * logged and the method returns whatever retval last held.
	 */
	public boolean upgradePolicy(Policy policy) throws ApplyException {

		boolean retval = true;
		// Set by any failing service-element block so that one warning covers all of them at the
		// end.
		boolean failed = false;
		
		// Get previous upgrade api and call upgrade with that, this is to take care of upgrade on upgrades (where 2 versions are applied)
		try {
			if (!policy.getUpgradeVersion().contains(prevUpgradeApi.getVersion())) {
				prevUpgradeApi.upgradePolicy(policy);
			}
			
		} catch (Exception cfe) {
			// just absorb the upgrade exception, can assume that this policy is already for prev patch
		}

		// check again, old policy and apply this patch only if applicable
		String oldversion = policy.getUpgradeVersion();
		if (!oldversion.contains(getVersion())) {
			// attempt to protect the policy, a few errors are acceptable if
			// policy is already upgraded
			{
				// a failure here should not prevent other upgrades to happen
				try {
					// attempt to upgrade the policy
					policy.setUpgradeVersion(oldversion.concat(getVersion()));
					// A failure in the common step is logged and its messages cleared right away,
					// so the final warning lists only service-element failures.
					retval = commonUpgradePolicy(policy);

				} catch (Exception ce) {
					logcat.warn("Please note the following problems: "
									+ UpgradeUtilities.getErrorMessages());

					UpgradeUtilities.clearErrorMessages();
				}

			}
			// Each block has its own try, so a failure sets failed but the remaining blocks still
			// run; each call ties a new entry to an existing one named in the later arguments.
			try {
				retval = UpgradeUtilities.addServiceElementsByBuddyProtocol(
						policy, "YikYak", null, null, 3001,
						"Jabber", null, null, 3001);
				
				retval = UpgradeUtilities.addServiceElementsByBuddyProtocol(
						policy, null, "YikYak", null, 3001,
						"Jabber", null, null, 3001);
			} catch (Exception ce) {
				failed = true;
			}
			
			try {
				retval = UpgradeUtilities.addServiceElementsByBuddyProtocol(
						policy, "SMPP", null, null, 3001,
						"pptp", null, null, 3001);
				
			} catch (Exception ce) {
				failed = true;
			}
			
			try {
				retval = UpgradeUtilities.addServiceElementsByBuddyProtocol(
						policy, null, "Tinder", null, 3001,
						null, "Flixster", null, 3001);
				retval = UpgradeUtilities.addServiceElementsByBuddyProtocol(
						policy, "Tinder", null, null, 3001,
						null, "Flixster", null, 3001);
			} catch (Exception ce) {
				failed = true;
			}
			
			try {
				retval = UpgradeUtilities.addServiceElementsByBuddyProtocol(
						policy, null, "NETOXY", null, 3001,
						"HTTP Browsing", null, null, 3001);
			} catch (Exception ce) {
				failed = true;
			}
			
			try {
				retval = UpgradeUtilities.addServiceElementsByBuddyProtocol(
						policy, "Bleep", null, null, 3001,
						"Jabber", null, null, 3001);
				
				retval = UpgradeUtilities.addServiceElementsByBuddyProtocol(
						policy, null, "Bleep", null, 3001,
						"Jabber", null, null, 3001);
			} catch (Exception ce) {
				failed = true;
			}
			try {
				retval = UpgradeUtilities.addServiceElementsByBuddyProtocol(
						policy, "QUIC", null, null, 3001,
						"https", null, null, 3001);
				
			} catch (Exception ce) {
				failed = true;
			}
			try {
				retval = UpgradeUtilities.addServiceElementsByBuddyProtocol(
						policy, "Periscope", null, null, 3001,
						"HyppTV", null, null, 3001);
				
			} catch (Exception ce) {
				failed = true;
			}
		}

		// failed can only become true inside the version guard, so a policy already carrying the
		// marker never reaches this warning.
		if (failed) {
			logcat.warn("Unable to add service element due to: "
							+ UpgradeUtilities.getErrorMessages());
			UpgradeUtilities.clearErrorMessages();
		}
		
		return retval;
	}

	/**
	 * Delegates to the previous upgrader on every call, with no version check, then sets two
	 * tunables for the session.
	 */
	public boolean upgradeSce(SessionObject session, Policy policy)
			throws ApplyException {
		
		// Reassigned only inside the setTunables argument list, so if the previous upgrader throws
		// the notification shows "[]", and if setTunables throws it shows both names.
		String tunableNames[] = new String[] {};
		
		try {
			prevUpgradeApi.upgradeSce(session, policy);
			// Paired with the names by position: the first name gets "1500", the second "3200".
			Object tunableValues[] = new Object[] { "1500", "3200" };
			UpgradeUtilities.setTunables(session, tunableNames = new String[] { "PL_AGING_SNAPCHAT",
			"PL_AGING_SNAPCHAT_TCP" }, tunableValues);

		} catch (Exception ce) {
			// Uses only the last error message and, unlike the policy paths, leaves the collected
			// messages uncleared; the session, not a policy, is attached.
			Notification notification = new Notification(
					"Failed to update tunable, tunable name:" + java.util.Arrays.toString(tunableNames)
							+ UpgradeUtilities.getLastErrorMessage(),
					(byte) 2, (byte) 2, (byte) 0);
			notification.setUserData(session);
			Engage.fireNotification(notification);
			throw new ApplyException("Cannot upgrade Sce");
		}
		return true;
	}

	/**
	 * The leading ";" separates markers once several patches have been concatenated onto a
	 * policy's upgrade-version string.
	 */
	public String getVersion() {
		return ";" + version;
	}

	public String getDescription() {
		if (!getVersion().contains("PP")) // this is FCS patch, so nothing more to describe
			return ("This is an FCS version, changes are detailed in release notes.");
		else {
			// The return value is discarded because the earlier descriptions pile up in
			// UpgradeUtilities.upgradeDescription, which this method reads at the end.
			prevUpgradeApi.getDescription(); // creates the structure, there may be changes already from prev desc. 

		// following calls adds to the upgradeDescription structure
		UpgradeUtilities.setDescriptionOnly(true);
		// Description-only mode and this version are set before commonUpgradePolicy(null) runs,
		// and neither flag is reset here, so they remain set after this method returns.
		UpgradeUtilities.setDescriptionVersion(version);
		try {
			// A failure is only printed, and whatever the shared description holds by then is
			// still returned.
			commonUpgradePolicy(null);
		} catch (Exception e) {
			//because this is ONLY a description, not an upgrade, failures are only printed
			e.printStackTrace();
		}
		// The full description covers every patch reached through the previous-upgrader chain, not
		// just this one.
		return UpgradeUtilities.upgradeDescription.getFullDescription();
		}
	}

	/**
	 * Policy changes common to the default policy and other policies
	 * 
	 * 
	 * @param policy
	 * @return boolean
	 */
	 private boolean commonUpgradePolicy(Policy policy) throws Exception {
	    // Every UpgradeUtilities call sits in its own try, so all steps are attempted; a failure
	    // only sets failed, and retval keeps the last returned value.
	    boolean retval = true;
	    boolean failed = false;
		
		try {
			// Each new protocol follows the same order: addProtocol with its number, then a
			// signature naming that protocol in its last argument, then any flavor or family
			// filter.
			retval = UpgradeUtilities.addProtocol(policy, "YikYak", 1483);
		} catch (Exception ce) {
			failed = true;
		}
		
		try {
			retval = UpgradeUtilities.addNewSignatureToProtocol(policy,
					"YikYak", 0xf460000, "YikYak");
		} catch (Exception ce) {
			failed = true;
		}
		
		
		try {
			// A flavor entry is a four-slot array with the host pattern first and the other slots
			// null.
			retval = UpgradeUtilities.addFlavor(policy, "YikYak",
					2,
					new String[] { "*yikyakapi.net",
					null, null, null });
		} catch (Exception ce) {
			failed = true;
		}
		
		
		try {
			retval = UpgradeUtilities.addSignaturesToFamiliesFilter(policy,
					"YikYak",
					new String[] { "YikYak" }, 15);
		} catch (Exception ce) {
			failed = true;
		}
		
		
		try {
			retval = UpgradeUtilities.addProtocol(policy, "SMPP", 1484);
		} catch (Exception ce) {
			failed = true;
		}
		
		
		try {
			retval = UpgradeUtilities.addNewSignatureToProtocol(policy,
					"SMPP", 0x5330100, "SMPP");
		} catch (Exception ce) {
			failed = true;
		}
		
		try {
			retval = UpgradeUtilities.addSignaturesToFamiliesFilter(policy,
					"SMPP", new String[] {
					"SMPP" }, 18);
		} catch (Exception ce) {
			failed = true;
		}
		
				
		try {
			retval = UpgradeUtilities.addProtocol(policy, "Tinder", 1485);
		} catch (Exception ce) {
			failed = true;
		}

		try {
			retval = UpgradeUtilities.addNewSignatureToProtocol(policy,
					"Tinder", 0xf0d1000, "Tinder");
		} catch (Exception ce) {
			failed = true;
		}
		
		
		try {
			String[] flavorItem = new String[]{ "*gotinder.com",
			null, null, null };
			String[] flavorItem2 = new String[]{ "*tindersparks.com",
			null, null, null };
			// addFlavor creates the flavor with its first item; addFlavorItem then appends further
			// items of the same kind 2.
			retval = UpgradeUtilities.addFlavor(policy, "Tinder",
					2, flavorItem);
			retval = UpgradeUtilities.addFlavorItem(policy, "Tinder",
					2, flavorItem2);
		} catch (Exception ce) {
			failed = true;
		}
		
		try {
			retval = UpgradeUtilities.addFlavor(policy, "NETOXY",
					2,
					new String[] { "*.entelpcs.cl",
					null, null, null });
		} catch (Exception ce) {
			failed = true;
		}
		
		
		try {
			retval = UpgradeUtilities.addProtocol(policy, "Bleep", 1486);
		} catch (Exception ce) {
			failed = true;
		}
		
		try {
			// One protocol gets two signatures with distinct names and codes.
			retval = UpgradeUtilities.addNewSignatureToProtocol(policy,
					"Bleep Chat", 0xba32000, "Bleep");
			retval = UpgradeUtilities.addNewSignatureToProtocol(policy,
					"Bleep Voice", 0xba32100, "Bleep");
		} catch (Exception ce) {
			failed = true;
		}
		
		
		try {
			String[] flavorItem = new String[]{ "bench.utorrent.com", null,
			null, null };
			String[] flavorItem1 = new String[]{ "regserver.bittorrent.com",
			null, null, null };
			String[] flavorItem2 = new String[]{ "bleepimg.s3.amazonaws.com",
			null, null, null };
			String[] flavorItem3 = new String[]{ "www.bleep.pm", null,
			null, null };
			retval = UpgradeUtilities.addFlavor(policy, "Bleep",
					2, flavorItem);
			retval = UpgradeUtilities.addFlavorItem(policy, "Bleep",
					2, flavorItem1);
			retval = UpgradeUtilities.addFlavorItem(policy, "Bleep",
					2, flavorItem2);
			retval = UpgradeUtilities.addFlavorItem(policy, "Bleep",
					2, flavorItem3);
		} catch (Exception ce) {
			failed = true;
		}
		
		try {
			retval = UpgradeUtilities.addSignaturesToFamiliesFilter(policy,
					"Bleep",
					new String[] { "Bleep Chat" }, 15);
		} catch (Exception ce) {
			failed = true;
		}
		
		
		try {
			// Both filter calls name the same family but pass different signatures and last
			// arguments.
			retval = UpgradeUtilities.addSignaturesToFamiliesFilter(policy,
					"Bleep",
					new String[] { "Bleep Voice" }, 2);
		} catch (Exception ce) {
			failed = true;
		}
		
		try {
			retval = UpgradeUtilities.addProtocol(policy, "QUIC", 1487);
		} catch (Exception ce) {
			failed = true;
		}

		try {
			retval = UpgradeUtilities.addNewSignatureToProtocol(policy,
					"Quic", 0xf450400, "QUIC");
		} catch (Exception ce) {
			failed = true;
		}
		
		try {
			// This signature belongs to a protocol this method does not add; if the call throws,
			// only failed is set.
			retval = UpgradeUtilities.addNewSignatureToProtocol(policy,
					"SnapchatUDP", 0xba01300, "Snapchat");
		} catch (Exception ce) {
			failed = true;
		}

		try {
			retval = UpgradeUtilities.addProtocol(policy, "Periscope", 1488);
		} catch (Exception ce) {
			failed = true;
		}
		
		try {
			retval = UpgradeUtilities.addNewSignatureToProtocol(policy,
					"Periscope Video Browsing", 0xd320000, "Periscope");
			retval = UpgradeUtilities.addNewSignatureToProtocol(policy,
					"Periscope Video Streaming", 0xd320100, "Periscope");
		} catch (Exception ce) {
			failed = true;
		}
		
		try {
		// A single call here places both signatures of the protocol.
		retval = UpgradeUtilities.addSignaturesToFamiliesFilter(policy,
				"Periscope",
				new String[] { "Periscope Video Browsing","Periscope Video Streaming" }, 17);
		} catch (Exception ce) {
			failed = true;
		}

		
		// Thrown only after every step has been tried: upgradeDefaultPolicy turns it into
		// ApplyException, upgradePolicy logs it, and getDescription prints it.
		if (failed) {
			throw new Exception("Cannot upgrade common Policy");
		}

		return retval;
	}

}
