package com.lorsaza.dpi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The description of the changes that getDescription collects for the GUI: one part for each
 * version, each holding one line for each change that version makes.
 */
public class UpgradeDescription {

	private Map<String, List<String>> parts = new LinkedHashMap<String, List<String>>();
	private List<String> currentPart;

	/**
	 * Starts the part of the given version afresh, so describing a version twice does not repeat
	 * its lines.
	 */
	void startPart(String version) {
		currentPart = new ArrayList<String>();
		parts.put(version, currentPart);
	}

	void addLine(String line) {
		currentPart.add(line);
	}

	/**
	 * Returns every part collected, in order, each headed by its version, as HTML.
	 */
	public String getFullDescription() {
		StringBuilder html = new StringBuilder("<html>");
		for (Map.Entry<String, List<String>> part : parts.entrySet()) {
			html.append("<h3>").append(part.getKey()).append("</h3><ul>");
			for (String line : part.getValue()) {
				html.append("<li>").append(line).append("</li>");
			}
			html.append("</ul>");
		}
		return html.append("</html>").toString();
	}
}
