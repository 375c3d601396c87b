/*
 * Runs UpgradeApiPP56, the last step of the chain, the way the server calls it, on the policy that
 * UpgradeExample.readPolicy reads from example/policy.txt. The checks cover the version markers,
 * the notifications in Engage.notifications, and what the policy, session and description hold
 * afterwards. Both the notifications and the UpgradeUtilities error messages are static and
 * outlive a test, so clear() empties them before each test. Whole policies are compared through
 * the text that printPolicy writes.
 */
package com.lorsaza.dpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.lorsaza.apps.engage.Engage;
import com.lorsaza.apps.engage.UpgradeApiInterface;
import com.lorsaza.apps.engage.common.ApplyException;
import com.lorsaza.apps.engage.policy.Policy;
import com.lorsaza.apps.engage.policy.Policy.Element;
import com.lorsaza.apps.engage.policy.Policy.Protocol;
import com.lorsaza.apps.engage.policy.Policy.Service;
import com.lorsaza.dpi.example.UpgradeExample;
import com.lorsaza.management.framework.client.SessionObject;

/** The plug-in's jobs, run through the last step of the chain as the server calls it. */
public class UpgradeApiPP56Test {

	/**
	 * Each step's getVersion is ";" plus its version, and a full run appends each one once in
	 * chain order, from 5.1.0 up to 5.2.0PP56.
	 */
	private static final String ALL_MARKERS = ";5.1.0;5.1.0PP45;5.1.0PP46;5.1.0PP47;5.1.0PP48;5.2.0;5.2.0PP49;5.2.0PP50"
			+ ";5.2.0PP51;5.2.0PP52;5.2.0PP53;5.2.0PP54;5.2.0PP55;5.2.0PP56";

	/**
	 * JUnit makes a new test instance for each test method, so each test gets a fresh step.
	 */
	private UpgradeApiInterface step = new UpgradeApiPP56();

	@Before
	public void clear() {
		Engage.notifications.clear();
		UpgradeUtilities.clearErrorMessages();
	}

	private static Policy examplePolicy() throws Exception {
		// The path is relative, so the tests must run from the directory that holds example/.
		return UpgradeExample.readPolicy("example/policy.txt");
	}

	private static String print(Policy policy) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		UpgradeExample.printPolicy(policy, new PrintStream(out));
		return out.toString();
	}

	/**
	 * contains uses Element's equals, so a service matches on an element built here with the same
	 * values.
	 */
	private static List<String> servicesHolding(Policy policy, Element element) {
		List<String> names = new ArrayList<String>();
		for (Map.Entry<String, Service> service : policy.services.entrySet()) {
			if (service.getValue().elements.contains(element))
				names.add(service.getKey());
		}
		return names;
	}

	@Test
	public void defaultPolicyGetsEveryStepOnce() throws Exception {
		Policy policy = examplePolicy();
		assertTrue(step.upgradeDefaultPolicy(policy));

		// A full run on the example policy appends every marker once and raises no notification.
		assertEquals(ALL_MARKERS, policy.getUpgradeVersion());
		assertTrue(Engage.notifications.isEmpty());
		// PP45: a new protocol with its signatures and the renames
		assertEquals(1447, policy.protocols.get("HBO").id);
		assertEquals(Integer.valueOf(221364224), policy.protocols.get("HBO").signatures.get("HBO_SSL"));
		assertFalse(policy.protocols.containsKey("Soundcloud_HTTPS"));
		assertTrue(policy.protocols.get("Soundcloud").signatures.containsKey("Soundcloud HTTPS"));
		assertTrue(policy.flavors.containsKey("Slacker_URL"));
		// PP46: Rdio deleted and created again
		assertEquals("*.rdio.com", policy.flavors.get("Rdio").items.get(1)[0]);
		// PP56: elements of a late step, one with a zone
		assertTrue(policy.services.get("Other Social Sites").elements.contains(new Element("Instagram", null, "FacebookZone", 3001)));
		// the families filters name the signatures that the steps create
		assertTrue(policy.protocols.get("Bubbly").familiesFilters.get(14).contains("Bubbly Audio"));
		assertTrue(policy.protocols.get("Imo voice").familiesFilters.get(2).contains("Imo call"));
		assertTrue(policy.protocols.get("Googleplaymusic").familiesFilters.get(14).contains("Googleplaymusic"));
		Protocol accuRadio = policy.protocols.get("AccuRadio");
		// Every signature in family 14 of AccuRadio must exist among its signatures.
		assertTrue(accuRadio.signatures.keySet().containsAll(accuRadio.familiesFilters.get(14)));

		String once = print(policy);
		assertTrue(step.upgradeDefaultPolicy(policy));
		// The second run must change nothing that printPolicy shows, since every marker is already
		// present.
		assertEquals(once, print(policy));
	}

	@Test
	public void userPolicyGetsNewElementsBesideTheirBuddies() throws Exception {
		Policy policy = examplePolicy();
		step.upgradePolicy(policy);

		// The user upgrade goes through the same chain and gets the same markers.
		assertEquals(ALL_MARKERS, policy.getUpgradeVersion());
		assertTrue(Engage.notifications.isEmpty());
		// Wickr goes where Jabber is, Googleplaymusic where Pandora is, Stan where HyppTV is
		assertEquals(Arrays.asList("Other Instant Messaging"), servicesHolding(policy, new Element("Wickr", null, null, 3001)));
		assertEquals(Arrays.asList("Audio and Video over HTTP"), servicesHolding(policy, new Element("Googleplaymusic", null, null, 3001)));
		assertEquals(Arrays.asList("Other Internet Video"), servicesHolding(policy, new Element(null, "Stan", null, 3001)));
		// PP50: the elements limited to the Linphone zone go where aim is
		assertEquals(Arrays.asList("Other Instant Messaging"), servicesHolding(policy, new Element("https", null, "Linphonezone", 3001)));
		// no service holds the GoogleEarth buddy of FindMyiPhone
		assertEquals(0, servicesHolding(policy, new Element("FindMyiPhone", null, null, 3001)).size());
		// FindMyiPhone gets no element because its buddy is missing, but the protocol is still
		// added.
		assertTrue(policy.protocols.containsKey("FindMyiPhone"));
	}

	@Test
	public void sceGetsEveryTunableAndLookupEntry() throws Exception {
		SessionObject session = new SessionObject();
		assertTrue(step.upgradeSce(session, examplePolicy()));

		assertEquals("1200", session.tunables.get("PL_AGING_SOUNDCLOUD"));
		assertEquals("1500", session.tunables.get("PL_AGING_GOOGLE_GENERIC"));
		// Exactly seven tunables are set across the chain.
		assertEquals(7, session.tunables.size());
		assertEquals("33", session.lookupTables.get("GT_LUT_RTMP_PAGEURL").get("*.rhapsody.com:*"));
		assertEquals("57", session.lookupTables.get("GT_LUT_HTTP_BASED_PROTOCOLS_HOST").get("*:*.fb.me"));
	}

	@Test
	public void descriptionHasAPartForEachStepSinceTheLastFcs() throws Exception {
		String description = step.getDescription();

		for (int pp = 49; pp <= 56; pp++) {
			assertTrue(description.contains("<h3>5.2.0PP" + pp + "</h3>"));
		}
		// UpgradeApi520.getDescription replaces UpgradeUtilities.upgradeDescription, so parts from
		// before 5.2.0 drop out.
		assertFalse(description.contains("5.1.0PP48"));
		assertTrue(description.contains("Added protocol Google_Allo (id 1540)"));
		// A second call gives the same text because each call starts the parts afresh.
		assertEquals(description, step.getDescription());
		assertEquals("This is an FCS version, changes are detailed in release notes.", new UpgradeApi520().getDescription());

		Policy policy = examplePolicy();
		step.upgradeDefaultPolicy(policy);
		// A real upgrade after getDescription must still change the policy, not just describe it.
		assertTrue(policy.protocols.containsKey("Google_Allo"));
	}

	@Test
	public void failedDefaultStepNotifiesAndTheNextStepsStillRun() throws Exception {
		Policy policy = examplePolicy();
		// Removing this flavor makes the updateFlavorItem of an earlier step fail.
		policy.flavors.remove("Xbox_Video_Host");

		step.upgradeDefaultPolicy(policy);

		assertEquals(1, Engage.notifications.size());
		String message = Engage.notifications.get(0).getMessage();
		assertTrue(message, message.contains("updateFlavorItem: flavor Xbox_Video_Host not found"));
		// The failing earlier step is notified once, and the later steps still append their
		// markers and make their changes.
		assertEquals(ALL_MARKERS, policy.getUpgradeVersion());
		assertTrue(policy.protocols.containsKey("Google_Allo"));
		assertEquals("", UpgradeUtilities.getErrorMessages());
	}

	@Test
	public void failedDefaultPolicyOfTheCalledStepThrows() throws Exception {
		Policy policy = examplePolicy();
		// Removing this flavor makes PP56 itself fail, so the ApplyException reaches the caller.
		policy.flavors.remove("Way2sms");
		try {
			step.upgradeDefaultPolicy(policy);
			fail("no ApplyException");
		} catch (ApplyException e) {
			assertTrue(Engage.notifications.get(0).getMessage().contains("flavor Way2sms not found"));
		}
	}

	@Test
	public void failedUserPolicyStepIsOnlyLogged() throws Exception {
		Policy policy = examplePolicy();
		// Removing this protocol breaks a user policy step, which raises no notification and
		// leaves later elements such as Google_Allo in place.
		policy.protocols.remove("Wechat Messaging");

		step.upgradePolicy(policy);

		assertTrue(Engage.notifications.isEmpty());
		assertEquals("", UpgradeUtilities.getErrorMessages());
		assertTrue(policy.services.get("Other Instant Messaging").elements.contains(new Element("Google_Allo", null, null, 3001)));
	}

	@Test
	public void failedSceNotifiesAndThrows() throws Exception {
		try {
			// A null session makes an SCE change fail.
			step.upgradeSce(null, examplePolicy());
			fail("no ApplyException");
		} catch (ApplyException e) {
			assertFalse(Engage.notifications.isEmpty());
		}
	}
}
