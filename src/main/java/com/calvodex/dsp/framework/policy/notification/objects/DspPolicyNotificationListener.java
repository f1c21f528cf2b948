/*
 * Contract a module implements to receive policy events and to answer approval requests,
 * identifying itself by a module id that keys its answer in the combined status.
 */
package com.calvodex.dsp.framework.policy.notification.objects;

import com.calvodex.dsp.framework.policy.notification.DspPolicyNotification;
import com.calvodex.dsp.framework.policy.notification.DspPolicyNotificationEnum;

import java.util.ArrayList;

public interface DspPolicyNotificationListener
{
	void policyNotification(DspPolicyNotificationEnum.PolicyNotificationEnums policyEvent, ArrayList<Long> idList);

	DspPolicyNotification.DspPolicyNotificationForModule getAffirmation(DspPolicyNotificationEnum.PolicyAffirmationEnums policyEvent, ArrayList<Long> idList);

	public Long getModuleId();

	public String getModuleName();
}
