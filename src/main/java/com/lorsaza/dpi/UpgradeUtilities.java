package com.lorsaza.dpi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.lorsaza.apps.engage.policy.Policy;
import com.lorsaza.apps.engage.policy.Policy.Element;
import com.lorsaza.apps.engage.policy.Policy.Flavor;
import com.lorsaza.apps.engage.policy.Policy.Protocol;
import com.lorsaza.apps.engage.policy.Policy.Service;
import com.lorsaza.management.framework.client.SessionObject;

/**
 * The policy and SCE changes that every upgrade step shares. Names are matched exactly. A change
 * that fails records an error message naming the call and the item, and throws an Exception
 * carrying it; a change that succeeds returns true. Given a null policy in description-only mode,
 * a change records one line describing it under the current description version instead.
 */
public class UpgradeUtilities {

	/** The description collected by getDescription; an FCS step starts a new one. */
	public static UpgradeDescription upgradeDescription = new UpgradeDescription();

	private static boolean descriptionOnly = false;
	private static List<String> errorMessages = new ArrayList<String>();

	public static void setDescriptionOnly(boolean descriptionOnly) {
		UpgradeUtilities.descriptionOnly = descriptionOnly;
	}

	public static void setDescriptionVersion(String version) {
		upgradeDescription.startPart(version);
	}

	/** All messages recorded since clearErrorMessages. */
	public static String getErrorMessages() {
		return String.join("; ", errorMessages);
	}

	public static String getLastErrorMessage() {
		return errorMessages.isEmpty() ? "" : errorMessages.get(errorMessages.size() - 1);
	}

	public static void clearErrorMessages() {
		errorMessages.clear();
	}

	public static boolean addProtocol(Policy policy, String name, int id) throws Exception {
		if (described(policy, "addProtocol", "Added protocol " + name + " (id " + id + ")"))
			return true;
		checkFree(policy.protocols, "addProtocol", "protocol", name);
		policy.protocols.put(name, new Protocol(id));
		return true;
	}

	public static boolean addNewSignatureToProtocol(Policy policy, String signature, int id, String protocol) throws Exception {
		if (described(policy, "addNewSignatureToProtocol", "Added signature " + signature + " (id " + id + ") to protocol " + protocol))
			return true;
		Protocol target = find(policy.protocols, "addNewSignatureToProtocol", "protocol", protocol);
		checkFree(target.signatures, "addNewSignatureToProtocol", "signature", signature);
		target.signatures.put(signature, id);
		return true;
	}

	public static boolean addSignaturesToFamiliesFilter(Policy policy, String protocol, String[] signatures, int family) throws Exception {
		if (described(policy, "addSignaturesToFamiliesFilter", "Added signatures " + Arrays.toString(signatures) + " of protocol " + protocol + " to family " + family))
			return true;
		Protocol target = find(policy.protocols, "addSignaturesToFamiliesFilter", "protocol", protocol);
		target.familiesFilters.computeIfAbsent(family, k -> new LinkedHashSet<String>()).addAll(Arrays.asList(signatures));
		return true;
	}

	/**
	 * Renames the protocol and the service elements that name it. Returns false and changes
	 * nothing when the protocol is missing.
	 */
	public static boolean safeRenameProtocol(Policy policy, String oldName, String newName) throws Exception {
		if (described(policy, "safeRenameProtocol", "Renamed protocol " + oldName + " to " + newName))
			return true;
		if (!policy.protocols.containsKey(oldName))
			return false;
		checkFree(policy.protocols, "safeRenameProtocol", "protocol", newName);
		policy.protocols.put(newName, policy.protocols.remove(oldName));
		renameInElements(policy, oldName, newName, true);
		return true;
	}

	/**
	 * Renames the signature in every protocol that holds it, and in their families filters.
	 * Returns false and changes nothing when no protocol holds it.
	 */
	public static boolean safeRenameSignature(Policy policy, String oldName, String newName) throws Exception {
		if (described(policy, "safeRenameSignature", "Renamed signature " + oldName + " to " + newName))
			return true;
		boolean found = false;
		for (Protocol protocol : policy.protocols.values()) {
			if (protocol.signatures.containsKey(oldName)) {
				checkFree(protocol.signatures, "safeRenameSignature", "signature", newName);
				protocol.signatures.put(newName, protocol.signatures.remove(oldName));
				for (Set<String> filter : protocol.familiesFilters.values()) {
					if (filter.remove(oldName))
						filter.add(newName);
				}
				found = true;
			}
		}
		return found;
	}

	public static boolean addFlavor(Policy policy, String name, int type, String[] item) throws Exception {
		if (described(policy, "addFlavor", "Added flavor " + name + " (type " + type + ") with " + text(item)))
			return true;
		checkFree(policy.flavors, "addFlavor", "flavor", name);
		Flavor flavor = new Flavor(type);
		flavor.items.add(item);
		policy.flavors.put(name, flavor);
		return true;
	}

	public static boolean addFlavorItem(Policy policy, String flavor, int type, String[] item) throws Exception {
		if (described(policy, "addFlavorItem", "Added " + text(item) + " to flavor " + flavor))
			return true;
		find(policy.flavors, "addFlavorItem", "flavor", flavor).items.add(item);
		return true;
	}

	/** Replaces the item equal to oldItem with newItem. */
	public static boolean updateFlavorItem(Policy policy, String flavor, int type, String[] oldItem, String[] newItem) throws Exception {
		if (described(policy, "updateFlavorItem", "Replaced " + text(oldItem) + " with " + text(newItem) + " in flavor " + flavor))
			return true;
		List<String[]> items = find(policy.flavors, "updateFlavorItem", "flavor", flavor).items;
		for (int i = 0; i < items.size(); i++) {
			if (Arrays.equals(items.get(i), oldItem)) {
				items.set(i, newItem);
				return true;
			}
		}
		throw failure("updateFlavorItem: flavor " + flavor + " has no item " + text(oldItem));
	}

	/** The flavor, or null when it is missing or there is no policy. */
	public static Flavor getFlavor(Policy policy, String name) {
		return policy == null ? null : policy.flavors.get(name);
	}

	/** Renames the flavor and the service elements that name it. */
	public static boolean renameFlavor(Policy policy, String oldName, String newName) throws Exception {
		if (described(policy, "renameFlavor", "Renamed flavor " + oldName + " to " + newName))
			return true;
		Flavor flavor = find(policy.flavors, "renameFlavor", "flavor", oldName);
		checkFree(policy.flavors, "renameFlavor", "flavor", newName);
		policy.flavors.remove(oldName);
		policy.flavors.put(newName, flavor);
		renameInElements(policy, oldName, newName, false);
		return true;
	}

	/**
	 * Deletes the flavor and the service elements that use it. Returns false and changes nothing
	 * when the flavor is missing.
	 */
	public static boolean safeDeleteFlavor(Policy policy, String name) throws Exception {
		if (described(policy, "safeDeleteFlavor", "Deleted flavor " + name))
			return true;
		if (policy.flavors.remove(name) == null)
			return false;
		for (Service service : policy.services.values()) {
			for (int i = service.elements.size() - 1; i >= 0; i--) {
				if (name.equals(service.elements.get(i).flavor))
					service.elements.remove(i);
			}
		}
		return true;
	}

	public static boolean addZone(Policy policy, String name, String item) throws Exception {
		if (described(policy, "addZone", "Added zone " + name + " with " + item))
			return true;
		checkFree(policy.zones, "addZone", "zone", name);
		policy.zones.put(name, new ArrayList<String>(Arrays.asList(item)));
		return true;
	}

	public static boolean addZoneItem(Policy policy, String zone, String[] items) throws Exception {
		if (described(policy, "addZoneItem", "Added " + Arrays.toString(items) + " to zone " + zone))
			return true;
		find(policy.zones, "addZoneItem", "zone", zone).addAll(Arrays.asList(items));
		return true;
	}

	public static boolean addService(Policy policy, String name) throws Exception {
		if (described(policy, "addService", "Added service " + name))
			return true;
		checkFree(policy.services, "addService", "service", name);
		policy.services.put(name, new Service());
		return true;
	}

	public static boolean setServiceParent(Policy policy, String service, String parent) throws Exception {
		if (described(policy, "setServiceParent", "Placed service " + service + " under " + parent))
			return true;
		Service target = find(policy.services, "setServiceParent", "service", service);
		find(policy.services, "setServiceParent", "service", parent);
		target.parent = parent;
		return true;
	}

	public static boolean setServiceGlobalCounter(Policy policy, String service, int counter) throws Exception {
		if (described(policy, "setServiceGlobalCounter", "Set the global counter of service " + service + " to " + counter))
			return true;
		find(policy.services, "setServiceGlobalCounter", "service", service).globalCounter = counter;
		return true;
	}

	/** Adds the element to the service unless the service holds it already. */
	public static boolean addServiceElement(Policy policy, String service, String protocol, String flavor, String zone, int number) throws Exception {
		String call = "addServiceElement";
		if (described(policy, call, "Added " + text(new String[] {protocol, flavor, zone}) + " to service " + service))
			return true;
		Service target = find(policy.services, call, "service", service);
		Element element = element(policy, call, protocol, flavor, zone, number);
		if (!target.elements.contains(element))
			target.elements.add(element);
		return true;
	}

	/** Adds the element to every service that holds the buddy element. */
	public static boolean addServiceElementsByBuddyProtocol(Policy policy, String protocol, String flavor, String zone, int number,
			String buddyProtocol, String buddyFlavor, String buddyZone, int buddyNumber) throws Exception {
		String call = "addServiceElementsByBuddyProtocol";
		if (described(policy, call, "Added " + text(new String[] {protocol, flavor, zone}) + " where " + text(new String[] {buddyProtocol, buddyFlavor, buddyZone}) + " is used"))
			return true;
		Element element = element(policy, call, protocol, flavor, zone, number);
		Element buddy = new Element(buddyProtocol, buddyFlavor, buddyZone, buddyNumber);
		for (Service service : policy.services.values()) {
			if (service.elements.contains(buddy) && !service.elements.contains(element))
				service.elements.add(element);
		}
		return true;
	}

	/** Sets each tunable to the value at the same index. */
	public static boolean setTunables(SessionObject session, String[] names, Object[] values) throws Exception {
		checkPairs("setTunables", names, values);
		for (int i = 0; i < names.length; i++) {
			session.tunables.put(names[i], values[i]);
		}
		return true;
	}

	/** Sets each key of the lookup table to the value at the same index, replacing an old value. */
	public static boolean addAndReplaceLookupTable(SessionObject session, String table, String[] keys, String[] values) throws Exception {
		checkPairs("addAndReplaceLookupTable " + table, keys, values);
		Map<String, String> entries = session.lookupTables.computeIfAbsent(table, k -> new LinkedHashMap<String, String>());
		for (int i = 0; i < keys.length; i++) {
			entries.put(keys[i], values[i]);
		}
		return true;
	}

	/**
	 * True when the change is only described: a null policy in description-only mode. A null
	 * policy outside that mode fails.
	 */
	private static boolean described(Policy policy, String call, String change) throws Exception {
		if (policy != null)
			return false;
		if (!descriptionOnly)
			throw failure(call + ": no policy to change");
		upgradeDescription.addLine(change);
		return true;
	}

	/** The element, after checking that each name it gives exists. */
	private static Element element(Policy policy, String call, String protocol, String flavor, String zone, int number) throws Exception {
		if (protocol != null)
			find(policy.protocols, call, "protocol", protocol);
		if (flavor != null)
			find(policy.flavors, call, "flavor", flavor);
		if (zone != null)
			find(policy.zones, call, "zone", zone);
		return new Element(protocol, flavor, zone, number);
	}

	private static void renameInElements(Policy policy, String oldName, String newName, boolean protocolSlot) {
		for (Service service : policy.services.values()) {
			for (Element element : service.elements) {
				if (protocolSlot && oldName.equals(element.protocol))
					element.protocol = newName;
				if (!protocolSlot && oldName.equals(element.flavor))
					element.flavor = newName;
			}
		}
	}

	private static <T> T find(Map<String, T> items, String call, String kind, String name) throws Exception {
		T item = items.get(name);
		if (item == null)
			throw failure(call + ": " + kind + " " + name + " not found");
		return item;
	}

	private static void checkFree(Map<String, ?> items, String call, String kind, String name) throws Exception {
		if (items.containsKey(name))
			throw failure(call + ": " + kind + " " + name + " exists already");
	}

	private static void checkPairs(String call, Object[] names, Object[] values) throws Exception {
		if (names.length != values.length)
			throw failure(call + ": " + names.length + " names for " + values.length + " values");
	}

	/** The non-null slots of an item, joined by spaces. */
	private static String text(String[] item) {
		StringBuilder text = new StringBuilder();
		for (String slot : item) {
			if (slot != null)
				text.append(text.length() == 0 ? "" : " ").append(slot);
		}
		return text.toString();
	}

	/** Records the message and returns the exception that carries it. */
	private static Exception failure(String message) {
		errorMessages.add(message);
		return new Exception(message);
	}
}
