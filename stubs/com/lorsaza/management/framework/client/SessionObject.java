package com.lorsaza.management.framework.client;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the session to the SCE device. It holds only what the plug-in and the example use:
 * the tunables (name to value) and the lookup tables (name to key to value) set through it.
 */
public class SessionObject {

	public final Map<String, Object> tunables = new LinkedHashMap<String, Object>();

	public final Map<String, Map<String, String>> lookupTables = new LinkedHashMap<String, Map<String, String>>();
}
