package com.lorsaza.apps.engage;

/**
 * Stand-in for the management server's notification. It holds only what the plug-in and the
 * example call: the message and the object it is about.
 */
public class Notification {

	private String message;
	private Object userData;

	public Notification(String message, byte type, byte severity, byte source) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void setUserData(Object userData) {
		this.userData = userData;
	}
}
