package com.lorsaza.apps.engage;

import com.lorsaza.apps.engage.common.ApplyException;
import com.lorsaza.apps.engage.policy.Policy;
import com.lorsaza.management.framework.client.SessionObject;

/**
 * Stand-in for the management server's interface through which it loads and calls an upgrade
 * step. It holds only what the plug-in and the example call.
 */
public interface UpgradeApiInterface {

	public boolean upgradeDefaultPolicy(Policy policy) throws ApplyException;

	public boolean upgradePolicy(Policy policy) throws ApplyException;

	public boolean upgradeSce(SessionObject session, Policy policy) throws ApplyException;

	public String getVersion();

	public String getDescription();
}
