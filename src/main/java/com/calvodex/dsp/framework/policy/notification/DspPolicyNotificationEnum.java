/*
 * Lists the policy and profile lifecycle events sent to module listeners, and the pending
 * deletions that modules are asked to approve.
 */
package com.calvodex.dsp.framework.policy.notification;

public class DspPolicyNotificationEnum
{
	public enum PolicyNotificationEnums
	{
		POLICY_CREATED,
		POLICY_ENABLED,
		POLICY_DISABLED,
		POLICY_MODIFIED,
		POLICY_DELETED,

		POLICY_PROFILE_CREATED,
		POLICY_PROFILE_ENABLED,
		POLICY_PROFILE_DISABLED,
		POLICY_PROFILE_MODIFIED,
		POLICY_PROFILE_DELETED,
	}

	public enum PolicyAffirmationEnums
	{
		POLICY_TO_BE_DELETED,
		POLICY_PROFILE_TO_BE_DELETED,
	}

}
