package com.lorsaza.dpi;

import com.lorsaza.apps.engage.UpgradeApiInterface;
import com.lorsaza.apps.engage.common.ApplyException;
import com.lorsaza.apps.engage.policy.Policy;
import com.lorsaza.management.framework.client.SessionObject;

/**
 * Upgrade step for the FCS version 5.1.0, the first step of the chain: it has no previous step.
 * An FCS version's own changes are in its release notes, so it only appends its marker once.
 */
public class UpgradeApi510 implements UpgradeApiInterface {

	public String version = "5.1.0";

	public boolean upgradeDefaultPolicy(Policy policy) throws ApplyException {
		String oldVersion = policy.getUpgradeVersion();
		if (!oldVersion.contains(getVersion())) {
			policy.setUpgradeVersion(oldVersion.concat(getVersion()));
		}
		return true;
	}

	public boolean upgradePolicy(Policy policy) throws ApplyException {
		return upgradeDefaultPolicy(policy);
	}

	public boolean upgradeSce(SessionObject session, Policy policy) throws ApplyException {
		return true;
	}

	public String getVersion() {
		return ";" + version;
	}

	/**
	 * The description of the PP steps that follow this FCS version starts here.
	 */
	public String getDescription() {
		UpgradeUtilities.upgradeDescription = new UpgradeDescription();
		return "This is an FCS version, changes are detailed in release notes.";
	}
}
