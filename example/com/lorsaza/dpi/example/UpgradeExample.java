/*
 * Loads an upgrade step class by name, runs its three upgrades on policies read from a text file,
 * and prints the results. The file is read twice so the default and user upgrades each change
 * their own Policy object. Failures of the default policy and SCE upgrades are printed and the run
 * goes on, while a failure of the user upgrade ends main. printPolicy writes the same line format
 * that readPolicy parses, and join turns null into the empty field that readPolicy turns back into
 * null.
 */
package com.lorsaza.dpi.example;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.BasicConfigurator;

import com.lorsaza.apps.engage.Engage;
import com.lorsaza.apps.engage.Notification;
import com.lorsaza.apps.engage.UpgradeApiInterface;
import com.lorsaza.apps.engage.common.ApplyException;
import com.lorsaza.apps.engage.policy.Policy;
import com.lorsaza.apps.engage.policy.Policy.Element;
import com.lorsaza.apps.engage.policy.Policy.Flavor;
import com.lorsaza.apps.engage.policy.Policy.Protocol;
import com.lorsaza.apps.engage.policy.Policy.Service;
import com.lorsaza.management.framework.client.SessionObject;

/**
 * Does the management server's part: reads a policy file, loads an upgrade step through
 * UpgradeApiInterface, upgrades the policy as the default policy and as a user policy, upgrades a
 * new SCE session, and prints the notifications, both policies, the session and the description.
 *
 * Usage: UpgradeExample POLICY_FILE [STEP_CLASS]
 *
 * The policy file holds one item a line, fields split by "|", an empty field for null:
 * version|upgrade version; protocol|name|id; signature|protocol|name|id;
 * family|protocol|family|signature; flavor|name|type|item slot ... (one line an item);
 * zone|name|item (one line an item); service|name|parent|global counter;
 * element|service|protocol|flavor|zone|number.
 */
public class UpgradeExample {

	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		// With no second argument the step class defaults to the PP56 step.
		String stepClass = args.length > 1 ? args[1] : "com.lorsaza.dpi.UpgradeApiPP56";
		// The class needs a public no-argument constructor; a class that does not implement
		// UpgradeApiInterface fails here with a ClassCastException.
		UpgradeApiInterface step = (UpgradeApiInterface) Class.forName(stepClass).getDeclaredConstructor().newInstance();
		Policy defaultPolicy = readPolicy(args[0]);
		// A second read builds separate objects, so the default upgrade below leaves this policy
		// untouched.
		Policy userPolicy = readPolicy(args[0]);
		SessionObject session = new SessionObject();
		try {
			// Only ApplyException is caught, so the user and SCE upgrades still run after a failed
			// default upgrade.
			step.upgradeDefaultPolicy(defaultPolicy);
		} catch (ApplyException e) {
			System.out.println("Default policy: " + e.getMessage());
		}
		// Not wrapped in a try, so an ApplyException here leaves main before anything is printed.
		step.upgradePolicy(userPolicy);
		try {
			// The SCE upgrade is given the default policy, not the user one.
			step.upgradeSce(session, defaultPolicy);
		} catch (ApplyException e) {
			System.out.println("SCE: " + e.getMessage());
		}
		// Engage.notifications is static, so this prints what all three upgrades added.
		for (Notification notification : Engage.notifications) {
			System.out.println("Notification: " + notification.getMessage());
		}
		System.out.println("# Default policy upgraded by " + stepClass);
		printPolicy(defaultPolicy, System.out);
		System.out.println("# User policy upgraded by " + stepClass);
		printPolicy(userPolicy, System.out);
		System.out.println("# SCE tunables: " + session.tunables);
		for (Map.Entry<String, Map<String, String>> table : session.lookupTables.entrySet()) {
			System.out.println("# SCE lookup table " + table.getKey() + ": " + table.getValue());
		}
		System.out.println("# Description: " + step.getDescription());
	}

	public static Policy readPolicy(String file) throws IOException {
		Policy policy = new Policy();
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty())
				continue;
			// The -1 limit keeps trailing empty fields, so "zone|Z|" gives three fields with the
			// last one null rather than two fields.
			String[] f = line.split("\\|", -1);
			// Starting at 1 keeps the tag non-null for the switch; an empty tag reaches the
			// default case.
			for (int i = 1; i < f.length; i++) {
				if (f[i].isEmpty())
					f[i] = null;
			}
			switch (f[0]) {
			case "version":
				// An empty version field gives "" rather than null.
				policy.setUpgradeVersion(f[1] == null ? "" : f[1]);
				break;
			case "protocol":
				policy.protocols.put(f[1], new Protocol(Integer.parseInt(f[2])));
				break;
			case "signature":
				// Signature, family and element lines need their protocol or service line earlier
				// in the file; otherwise get returns null and this line throws a
				// NullPointerException.
				policy.protocols.get(f[1]).signatures.put(f[2], Integer.parseInt(f[3]));
				break;
			case "family":
				Map<Integer, Set<String>> filters = policy.protocols.get(f[1]).familiesFilters;
				// The set is made on the first line of a family and drops a repeated signature.
				filters.computeIfAbsent(Integer.parseInt(f[2]), k -> new LinkedHashSet<String>()).add(f[3]);
				break;
			case "flavor":
				// Only the first line of a flavor sets its type, and later types are ignored;
				// fields from index 3 on form one item, so "flavor|F|2|a|" adds the item [a,
				// null].
				policy.flavors.computeIfAbsent(f[1], k -> new Flavor(Integer.parseInt(f[2]))).items.add(Arrays.copyOfRange(f, 3, f.length));
				break;
			case "zone":
				policy.zones.computeIfAbsent(f[1], k -> new ArrayList<String>()).add(f[2]);
				break;
			case "service":
				// A repeated service line replaces the earlier service and loses its elements; an
				// empty counter field makes parseInt throw.
				Service service = new Service();
				service.parent = f[2];
				service.globalCounter = Integer.parseInt(f[3]);
				policy.services.put(f[1], service);
				break;
			case "element":
				policy.services.get(f[1]).elements.add(new Element(f[2], f[3], f[4], Integer.parseInt(f[5])));
				break;
			default:
				throw new IOException("Unknown line: " + line);
			}
		}
		return policy;
	}

	public static void printPolicy(Policy policy, PrintStream out) {
		// Each protocol is followed by its signature and family lines, and each service by its
		// element lines.
		out.println("version|" + policy.getUpgradeVersion());
		for (Map.Entry<String, Protocol> protocol : policy.protocols.entrySet()) {
			out.println(join("protocol", protocol.getKey(), protocol.getValue().id));
			for (Map.Entry<String, Integer> signature : protocol.getValue().signatures.entrySet()) {
				out.println(join("signature", protocol.getKey(), signature.getKey(), signature.getValue()));
			}
			for (Map.Entry<Integer, Set<String>> family : protocol.getValue().familiesFilters.entrySet()) {
				for (String signature : family.getValue()) {
					out.println(join("family", protocol.getKey(), family.getKey(), signature));
				}
			}
		}
		for (Map.Entry<String, Flavor> flavor : policy.flavors.entrySet()) {
			for (String[] item : flavor.getValue().items) {
				// The cast passes the item as the varargs array itself, so each slot is its own
				// field.
				out.println(join("flavor", flavor.getKey(), flavor.getValue().type) + "|" + join((Object[]) item));
			}
		}
		for (Map.Entry<String, List<String>> zone : policy.zones.entrySet()) {
			for (String item : zone.getValue()) {
				out.println(join("zone", zone.getKey(), item));
			}
		}
		for (Map.Entry<String, Service> service : policy.services.entrySet()) {
			out.println(join("service", service.getKey(), service.getValue().parent, service.getValue().globalCounter));
			for (Element element : service.getValue().elements) {
				out.println(join("element", service.getKey(), element.protocol, element.flavor, element.zone, element.number));
			}
		}
	}

	/** The fields split by "|", an empty field for null. */
	private static String join(Object... fields) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			// A null field prints as empty, so join("zone", "Z", null) gives "zone|Z|".
			line.append(i == 0 ? "" : "|").append(fields[i] == null ? "" : fields[i]);
		}
		return line.toString();
	}
}
