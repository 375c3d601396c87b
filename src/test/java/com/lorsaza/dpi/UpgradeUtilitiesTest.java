/*
 * Checks the shared policy changes of UpgradeUtilities against a small policy built fresh before
 * each test: one protocol with one signature in family 15, one flavor, and two services whose
 * elements point at them. Each test calls the static UpgradeUtilities methods on that policy or on
 * a SessionObject, then reads the public maps of Policy directly to see the result. Failures go
 * through assertFails, which expects both a thrown exception and the same text as the last
 * recorded error message. That makes the error log UpgradeUtilities keeps across calls part of
 * what is checked, so setUp clears it first.
 */
package com.lorsaza.dpi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import com.lorsaza.apps.engage.policy.Policy;
import com.lorsaza.apps.engage.policy.Policy.Element;
import com.lorsaza.management.framework.client.SessionObject;

/** The rules of the shared changes that the steps rest on. */
public class UpgradeUtilitiesTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets its own policy. The two elements
	 * equal the ones setUp adds to Chat, and Element.equals compares all four fields, so lists can
	 * be compared against them.
	 */
	private Policy policy = new Policy();
	private Element jabber = new Element("Jabber", null, null, 3001);
	private Element jabberHost = new Element(null, "Jabber_host", null, 3001);

	/**
	 * Lets assertFails take a lambda around any UpgradeUtilities call that returns boolean and may
	 * throw.
	 */
	private interface Change {
		boolean run() throws Exception;
	}

	@Before
	public void setUp() throws Exception {
		// The error log is static and outlives a test, so it is emptied before the build adds
		// anything.
		UpgradeUtilities.clearErrorMessages();
		UpgradeUtilities.addProtocol(policy, "Jabber", 10);
		UpgradeUtilities.addNewSignatureToProtocol(policy, "Jabber Chat", 100, "Jabber");
		UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "Jabber", new String[] {"Jabber Chat"}, 15);
		UpgradeUtilities.addFlavor(policy, "Jabber_host", 2, new String[] {"*jabber.org", null, null, null});
		UpgradeUtilities.addService(policy, "Chat");
		UpgradeUtilities.addService(policy, "Other");
		// Chat gets one element by protocol and one by flavor, both 3001, while Other gets the
		// protocol with 3002; renames and buddy placement are checked against this difference.
		UpgradeUtilities.addServiceElement(policy, "Chat", "Jabber", null, null, 3001);
		UpgradeUtilities.addServiceElement(policy, "Chat", null, "Jabber_host", null, 3001);
		UpgradeUtilities.addServiceElement(policy, "Other", "Jabber", null, null, 3002);
	}

	/**
	 * The fail call throws AssertionError, an Error and not an Exception, so it escapes the catch
	 * and the test fails when the change succeeds.
	 */
	private static void assertFails(String message, Change change) {
		try {
			change.run();
			fail("no failure: " + message);
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
			assertEquals(message, UpgradeUtilities.getLastErrorMessage());
		}
	}

	@Test
	public void addingFailsWhenTheNameIsTakenOrTheTargetIsMissing() throws Exception {
		assertFails("addProtocol: protocol Jabber exists already", () -> UpgradeUtilities.addProtocol(policy, "Jabber", 11));
		assertFails("addNewSignatureToProtocol: signature Jabber Chat exists already",
				() -> UpgradeUtilities.addNewSignatureToProtocol(policy, "Jabber Chat", 101, "Jabber"));
		assertFails("addNewSignatureToProtocol: protocol Skype not found",
				() -> UpgradeUtilities.addNewSignatureToProtocol(policy, "Skype Chat", 102, "Skype"));
		assertFails("addFlavorItem: flavor Skype_host not found",
				() -> UpgradeUtilities.addFlavorItem(policy, "Skype_host", 2, new String[] {"*skype.com", null, null, null}));
		assertFails("updateFlavorItem: flavor Jabber_host has no item *jabber.com",
				() -> UpgradeUtilities.updateFlavorItem(policy, "Jabber_host", 2, new String[] {"*jabber.com", null, null, null}, new String[] {"x", null, null, null}));
		assertFails("addZoneItem: zone SkypeZone not found", () -> UpgradeUtilities.addZoneItem(policy, "SkypeZone", new String[] {"10.1.0.0/16"}));
		assertFails("addSignaturesToFamiliesFilter: protocol Skype not found",
				() -> UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "Skype", new String[] {"Skype"}, 2));
		assertFails("setServiceParent: service Messaging not found", () -> UpgradeUtilities.setServiceParent(policy, "Chat", "Messaging"));
		assertFails("addServiceElement: service Voice not found", () -> UpgradeUtilities.addServiceElement(policy, "Voice", "Jabber", null, null, 3001));

		// Each of the nine failures above appends one message, and the messages are joined with ";
		// ", so splitting yields 9 parts.
		assertEquals(9, UpgradeUtilities.getErrorMessages().split("; ").length);
		UpgradeUtilities.clearErrorMessages();
		assertEquals("", UpgradeUtilities.getErrorMessages());
	}

	@Test
	public void addingAppendsAndNeverDoublesAnElement() throws Exception {
		UpgradeUtilities.addFlavorItem(policy, "Jabber_host", 2, new String[] {"*jabber.com", null, null, null});
		// The matching item is replaced in place: "*jabber.org" at index 0 becomes "*xmpp.org",
		// and the item added just before stays at index 1.
		UpgradeUtilities.updateFlavorItem(policy, "Jabber_host", 2, new String[] {"*jabber.org", null, null, null}, new String[] {"*xmpp.org", null, null, null});
		assertArrayEquals(new String[] {"*xmpp.org", null, null, null}, policy.flavors.get("Jabber_host").items.get(0));
		assertArrayEquals(new String[] {"*jabber.com", null, null, null}, policy.flavors.get("Jabber_host").items.get(1));

		// The zone is created with its first item, and addZoneItem appends the rest in the given
		// order.
		UpgradeUtilities.addZone(policy, "JabberZone", "10.1.0.0/16");
		UpgradeUtilities.addZoneItem(policy, "JabberZone", new String[] {"10.2.0.0/16", "10.3.0.0/16"});
		assertEquals(Arrays.asList("10.1.0.0/16", "10.2.0.0/16", "10.3.0.0/16"), policy.zones.get("JabberZone"));

		// Adding an element equal to one already in Chat still returns true but leaves the list as
		// it was.
		assertTrue(UpgradeUtilities.addServiceElement(policy, "Chat", "Jabber", null, null, 3001));
		assertEquals(Arrays.asList(jabber, jabberHost), policy.services.get("Chat").elements);
	}

	@Test
	public void renamesCarryTheirReferencesAndSafeOnesSkipMissingItems() throws Exception {
		// The rename rewrites the protocol name in the elements of every service, Other included,
		// and the protocol keeps its signatures.
		assertTrue(UpgradeUtilities.safeRenameProtocol(policy, "Jabber", "XMPP"));
		assertEquals(new Element("XMPP", null, null, 3002), policy.services.get("Other").elements.get(0));
		assertTrue(policy.protocols.get("XMPP").signatures.containsKey("Jabber Chat"));

		assertTrue(UpgradeUtilities.safeRenameSignature(policy, "Jabber Chat", "XMPP Chat"));
		assertEquals(Integer.valueOf(100), policy.protocols.get("XMPP").signatures.get("XMPP Chat"));
		// Renaming a signature also renames it inside the family set it belongs to, here family
		// 15.
		assertEquals(Collections.singleton("XMPP Chat"), policy.protocols.get("XMPP").familiesFilters.get(15));

		assertTrue(UpgradeUtilities.renameFlavor(policy, "Jabber_host", "XMPP_host"));
		assertEquals(new Element(null, "XMPP_host", null, 3001), policy.services.get("Chat").elements.get(1));
		assertFails("renameFlavor: flavor Jabber_host not found", () -> UpgradeUtilities.renameFlavor(policy, "Jabber_host", "Other_host"));

		UpgradeUtilities.clearErrorMessages();
		// The safe variants return false and record no error when the source name is missing,
		// whereas renameFlavor throws.
		assertFalse(UpgradeUtilities.safeRenameProtocol(policy, "Jabber", "Other"));
		assertFalse(UpgradeUtilities.safeRenameSignature(policy, "Jabber Chat", "Other"));
		assertFalse(UpgradeUtilities.safeDeleteFlavor(policy, "Jabber_host"));
		assertEquals("", UpgradeUtilities.getErrorMessages());
	}

	@Test
	public void renameFailsOnATakenName() throws Exception {
		UpgradeUtilities.addFlavor(policy, "XMPP_host", 2, new String[] {"*xmpp.org", null, null, null});
		assertFails("renameFlavor: flavor XMPP_host exists already", () -> UpgradeUtilities.renameFlavor(policy, "Jabber_host", "XMPP_host"));
		// The failed rename leaves the element naming the old flavor untouched.
		assertEquals(jabberHost, policy.services.get("Chat").elements.get(1));
	}

	@Test
	public void deletingAFlavorRemovesTheElementsThatUseIt() throws Exception {
		assertTrue(UpgradeUtilities.safeDeleteFlavor(policy, "Jabber_host"));
		assertFalse(policy.flavors.containsKey("Jabber_host"));
		// Only the element naming the flavor goes; the protocol element in the same service stays.
		assertEquals(Arrays.asList(jabber), policy.services.get("Chat").elements);
	}

	@Test
	public void buddyElementsGoOnlyWhereTheWholeBuddyIs() throws Exception {
		UpgradeUtilities.addProtocol(policy, "Wickr", 20);
		Element wickr = new Element("Wickr", null, null, 3001);

		// The buddy is the element (Jabber, 3001), found only in Chat, since Other holds Jabber
		// with 3002. The second identical call adds nothing, so Wickr appears once.
		UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "Wickr", null, null, 3001, "Jabber", null, null, 3001);
		UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "Wickr", null, null, 3001, "Jabber", null, null, 3001);

		assertEquals(Arrays.asList(jabber, jabberHost, wickr), policy.services.get("Chat").elements);
		assertFalse(policy.services.get("Other").elements.contains(wickr));
		assertFails("addServiceElementsByBuddyProtocol: protocol Threema not found",
				() -> UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, "Threema", null, null, 3001, "Jabber", null, null, 3001));
	}

	@Test
	public void descriptionModeDescribesANullPolicyAndStillChangesAGivenOne() throws Exception {
		// In description mode a null policy is only described and the call returns true, while a
		// given policy is still changed.
		UpgradeUtilities.setDescriptionOnly(true);
		UpgradeUtilities.setDescriptionVersion("9.9.9PP1");
		assertTrue(UpgradeUtilities.addProtocol(null, "Jabber", 10));
		UpgradeUtilities.setDescriptionVersion("9.9.9PP1");
		assertTrue(UpgradeUtilities.addProtocol(null, "Skype", 11));
		assertTrue(UpgradeUtilities.addProtocol(policy, "Skype", 11));

		String description = UpgradeUtilities.upgradeDescription.getFullDescription();
		// Skype is added twice, once to null and once to the policy, yet the closing section lists
		// it once under the version heading.
		assertTrue(description, description.endsWith("<h3>9.9.9PP1</h3><ul><li>Added protocol Skype (id 11)</li></ul></html>"));
		assertTrue(policy.protocols.containsKey("Skype"));
		// Reading from a null policy gives null instead of throwing.
		assertEquals(null, UpgradeUtilities.getFlavor(null, "Jabber_host"));
	}

	@Test
	public void sceArraysArePairedAndALookupKeyGetsTheNewValue() throws Exception {
		SessionObject session = new SessionObject();
		UpgradeUtilities.addAndReplaceLookupTable(session, "LUT", new String[] {"a", "b"}, new String[] {"1", "2"});
		// The second call replaces the value for "b" and keeps "a".
		UpgradeUtilities.addAndReplaceLookupTable(session, "LUT", new String[] {"b"}, new String[] {"3"});
		assertEquals("{a=1, b=3}", session.lookupTables.get("LUT").toString());

		// Name and value arrays must be the same length; the message gives both counts.
		assertFails("setTunables: 2 names for 1 values", () -> UpgradeUtilities.setTunables(session, new String[] {"A", "B"}, new Object[] {"1"}));
		assertFails("addAndReplaceLookupTable LUT: 1 names for 0 values",
				() -> UpgradeUtilities.addAndReplaceLookupTable(session, "LUT", new String[] {"c"}, new String[0]));
		// The failed call wrote no tunable, so a mismatch is caught before any write.
		assertTrue(session.tunables.isEmpty());
	}
}
