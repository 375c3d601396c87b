package com.lorsaza.apps.engage.common;

/**
 * Stand-in for the management server's exception for an upgrade that cannot be applied.
 */
public class ApplyException extends Exception {

	public ApplyException(String message) {
		super(message);
	}
}
