package com.lorsaza.apps.engage.policy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for the management server's policy: plain data for what the plug-in reads and changes,
 * with no rules of its own. It holds only what the plug-in and the example use.
 */
public class Policy {

	private String upgradeVersion = "";

	/** Protocols by name. */
	public final Map<String, Protocol> protocols = new LinkedHashMap<String, Protocol>();
	/** Flavors by name. */
	public final Map<String, Flavor> flavors = new LinkedHashMap<String, Flavor>();
	/** Zones by name, each with its items. */
	public final Map<String, List<String>> zones = new LinkedHashMap<String, List<String>>();
	/** Services by name. */
	public final Map<String, Service> services = new LinkedHashMap<String, Service>();

	/** The version markers of the upgrades applied so far, "" for a new policy. */
	public String getUpgradeVersion() {
		return upgradeVersion;
	}

	public void setUpgradeVersion(String upgradeVersion) {
		this.upgradeVersion = upgradeVersion;
	}

	public static class Protocol {
		public int id;
		/** Signature name to signature id. */
		public final Map<String, Integer> signatures = new LinkedHashMap<String, Integer>();
		/** Family number to the names of the signatures in that family. */
		public final Map<Integer, Set<String>> familiesFilters = new TreeMap<Integer, Set<String>>();

		public Protocol(int id) {
			this.id = id;
		}
	}

	public static class Flavor {
		public int type;
		public final List<String[]> items = new ArrayList<String[]>();

		public Flavor(int type) {
			this.type = type;
		}
	}

	public static class Service {
		public String parent;
		public int globalCounter;
		public final List<Element> elements = new ArrayList<Element>();
	}

	/** A service element; each name may be null. */
	public static class Element {
		public String protocol;
		public String flavor;
		public String zone;
		public int number;

		public Element(String protocol, String flavor, String zone, int number) {
			this.protocol = protocol;
			this.flavor = flavor;
			this.zone = zone;
			this.number = number;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Element))
				return false;
			Element e = (Element) o;
			return Objects.equals(protocol, e.protocol) && Objects.equals(flavor, e.flavor)
					&& Objects.equals(zone, e.zone) && number == e.number;
		}

		@Override
		public int hashCode() {
			return Objects.hash(protocol, flavor, zone, number);
		}
	}
}
