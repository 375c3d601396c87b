package com.lorsaza.apps.engage;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

/**
 * Stand-in for the management server, which shows notifications in its GUI. It holds only what
 * the plug-in and the example call: each notification is logged and kept in notifications.
 */
public class Engage {

	private static Category logcat = Category.getInstance(Engage.class);

	public static final List<Notification> notifications = new ArrayList<Notification>();

	public static void fireNotification(Notification notification) {
		logcat.warn(notification.getMessage());
		notifications.add(notification);
	}
}
