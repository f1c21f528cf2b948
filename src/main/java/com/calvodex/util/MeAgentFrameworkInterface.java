/*
 * Declares two no-argument callbacks, named for the steps before and after provisioning.
 */
package com.calvodex.util;

public interface MeAgentFrameworkInterface
{
	void preProvisioningService();
	void postProvisioningService();
}
