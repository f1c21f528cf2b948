/*
 * Resolves the deployment type once, when the class loads, and answers every query from that
 * cached value.
 */
package com.calvodex.itsf.common.util;

import com.calvodex.ads.fw.common.util.ObjectFactory;

/**
 * Provides the deployment type of the current organization.
 */
public class OrgHandler {
	/**
	 * The deployment type of the current organization
	 */
	public static enum DeploymentType {
		Undefined, OnPremise, OnDemand;
	}

	private static DeploymentType deploymentType;

	static {
		// The type starts as Undefined and changes only on a case-insensitive match of the
		// DEPLOYMENT_TYPE service property. The default "ND" or any other text leaves it
		// Undefined, making both isOnPremise and isOnDemand false.
		deploymentType = DeploymentType.Undefined;
		String depType = ObjectFactory.getServiceProperty("DEPLOYMENT_TYPE",
				"ND");
		if (depType.equalsIgnoreCase("OnDemand")) {
			deploymentType = DeploymentType.OnDemand;
		} else if (depType.equalsIgnoreCase("OnPremise")) {
			deploymentType = DeploymentType.OnPremise;
		}
	}

	public static DeploymentType getDeploymentType() {
		return deploymentType;
	}
	
	public static boolean isOnPremise() {
		return deploymentType.equals(DeploymentType.OnPremise);
	}
	
	public static boolean isOnDemand() {
		return deploymentType.equals(DeploymentType.OnDemand);
	}
}
