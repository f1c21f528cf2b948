/*
 * Broadcasts policy events to registered module listeners and gathers each module's approval
 * before an action. A lazily created singleton reads a static listener list: notifyModules pushes
 * an event to every listener, while getAffirmationFromModules asks each listener for a per-module
 * result and folds them all into one combined status. Listeners must be registered before events
 * are sent, since the list is read at call time.
 */
package com.calvodex.dsp.framework.policy.notification;

import com.calvodex.dsp.framework.component.base.DspModules;
import com.calvodex.dsp.framework.policy.notification.objects.DspPolicyNotificationListener;

import java.util.ArrayList;
import java.util.HashMap;

public class DspPolicyNotification
{
	/**
	 * volatile makes the instance written inside the synchronized block visible to threads that
	 * skip the lock on the first null check.
	 */
	private volatile static DspPolicyNotification instance = null;
	/**
	 * Static, so all registered listeners are shared through the single instance and kept in
	 * registration order.
	 */
	private static ArrayList<DspPolicyNotificationListener> moduleListenerList = new ArrayList<>();

	public static DspPolicyNotification getInstance()
	{
		if(instance == null)
		{
			synchronized (DspPolicyNotification.class)
			{
				if(instance == null)
				{
					instance = new DspPolicyNotification();
				}
			}
		}
		return instance;
	}

	private DspPolicyNotification()
	{

	}

	public static DspPolicyNotificationForModule getStatusObjectForModule( ArrayList<Long> idList)
	{
		// The per-module result is an inner class, so it has to be created through the singleton
		// instance.
		return DspPolicyNotification.getInstance().new DspPolicyNotificationForModule(idList);
	}

	public void addPolicyNotificationListener(DspPolicyNotificationListener dspPolicyNotificationListener) throws Exception
	{
		if(dspPolicyNotificationListener == null)
		{
			throw new Exception("Module Notification Listener is null");
		}
		moduleListenerList.add(dspPolicyNotificationListener);
	}

	private ArrayList<DspPolicyNotificationListener> getNotificationListenerList()
	{
		return moduleListenerList;
	}

	public void notifyModules(DspPolicyNotificationEnum.PolicyNotificationEnums policyEvent, ArrayList<Long> idList)
	{
		getNotificationListenerList().forEach(listener -> {
			// Listeners run in the order they were added; an exception thrown by one stops the
			// remaining listeners from being called.
			listener.policyNotification(policyEvent, idList);
		});
	}

	public DspPolicyNotificationStatus getAffirmationFromModules(DspPolicyNotificationEnum.PolicyAffirmationEnums policyEvent, ArrayList<Long> idList)
	{
		// Starts as true, so with no listeners the result is an all-clear with no module data.
		DspPolicyNotificationStatus returnStatus = new DspPolicyNotificationStatus(idList);
		getNotificationListenerList().forEach(listener -> {
			DspPolicyNotificationForModule moduleStatus = listener.getAffirmation(policyEvent, idList);
			// Each result is stored under the listener's module id and ANDed into the overall
			// status: module A true and module B false gives false.
			returnStatus.addModuleStatus(listener.getModuleId(), moduleStatus);
		});
		return returnStatus;
	}

	public class DspPolicyNotificationForModule
	{
		Boolean overallStatus;
		ArrayList<Long> idList;
		private HashMap<Long, String> errorList;

		public DspPolicyNotificationForModule(ArrayList<Long> idList)
		{
			this.idList = idList;
			overallStatus = true;
			errorList = new HashMap<>();
		}

		/**
		 * One error is enough to mark the module as failed; a repeated id keeps only the latest
		 * message.
		 */
		public void addError(Long id, String message)
		{
			errorList.put(id, message);
			overallStatus = false;
		}
	}

	public class DspPolicyNotificationStatus
	{
		public Boolean overallStatus;
		public ArrayList<Long> idList;
		private HashMap<Long, DspPolicyNotificationForModule> moduleReturnData;
		private String additionalMessage;

		DspPolicyNotificationStatus(ArrayList<Long> idList)
		{
			this.idList = idList;
			overallStatus = true;
			moduleReturnData = new HashMap<>();
		}

		void addModuleStatus(Long module_id, DspPolicyNotificationForModule status)
		{
			moduleReturnData.put(module_id, status);
			overallStatus = overallStatus && status.overallStatus;
		}

		/**
		 * Text is built only from modules whose status is false, one "id - message." line per
		 * error; when no module failed the field is never set and null is returned.
		 */
		public String getAdditionalMessage()
		{
			for(Long module : moduleReturnData.keySet())
			{
				if(!moduleReturnData.get(module).overallStatus)
				{
					String moduleName = DspModules.getI18nModuleName(module);
					additionalMessage = moduleName + ":\n";
					for(Long id : moduleReturnData.get(module).errorList.keySet())
					{
						additionalMessage += id + " - " + moduleReturnData.get(module).errorList.get(id) + ".\n";
					}
				}
			}
			return additionalMessage;
		}
	}
}
