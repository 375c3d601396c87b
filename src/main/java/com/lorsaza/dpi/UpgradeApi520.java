package com.lorsaza.dpi;

import com.lorsaza.apps.engage.UpgradeApiInterface;
import com.lorsaza.apps.engage.common.ApplyException;
import com.lorsaza.apps.engage.policy.Policy;
import com.lorsaza.management.framework.client.SessionObject;

/**
 * Upgrade step for the FCS version 5.2.0, which follows 5.1.0PP48. An FCS version's own changes
 * are in its release notes, so after the previous step it only appends its marker once.
 */
public class UpgradeApi520 implements UpgradeApiInterface {

	public String version = "5.2.0";
	public UpgradeApiPP48 prevUpgradeApi = new UpgradeApiPP48();

	public boolean upgradeDefaultPolicy(Policy policy) throws ApplyException {
		try {
			if (!policy.getUpgradeVersion().contains(prevUpgradeApi.getVersion())) {
				prevUpgradeApi.upgradeDefaultPolicy(policy);
			}
		} catch (Exception e) {
		}
		String oldVersion = policy.getUpgradeVersion();
		if (!oldVersion.contains(getVersion())) {
			policy.setUpgradeVersion(oldVersion.concat(getVersion()));
		}
		return true;
	}

	public boolean upgradePolicy(Policy policy) throws ApplyException {
		try {
			if (!policy.getUpgradeVersion().contains(prevUpgradeApi.getVersion())) {
				prevUpgradeApi.upgradePolicy(policy);
			}
		} catch (Exception e) {
		}
		String oldVersion = policy.getUpgradeVersion();
		if (!oldVersion.contains(getVersion())) {
			policy.setUpgradeVersion(oldVersion.concat(getVersion()));
		}
		return true;
	}

	/**
	 * Only the previous step's SCE changes run; they notify and throw on a failure.
	 */
	public boolean upgradeSce(SessionObject session, Policy policy) throws ApplyException {
		return prevUpgradeApi.upgradeSce(session, policy);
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
