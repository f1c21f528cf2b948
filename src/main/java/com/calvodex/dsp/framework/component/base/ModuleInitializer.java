package com.calvodex.dsp.framework.component.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Class to receive and notify the notification to appropriate module based on module id
 *
 */

public class ModuleInitializer {
	private static Logger logger = Logger.getLogger(ModuleInitializer.class.getName());
	/**
	 * Volatile so that the double-checked locking in getInstance never hands out a reference
	 * before the constructor has finished.
	 */
	private static volatile ModuleInitializer instance = null;
	/**
	 * One Initializer per module id. The map is created only by the constructor, so every method
	 * here relies on getInstance having run first.
	 */
	private static HashMap<Long, Initializer> initializerMap = null;

	/**
	 * Returns a singleton class object for this class
	 * 
	 * @return
	 * @throws Exception
	 */
	public static ModuleInitializer getInstance() throws Exception {
		// The outer check skips locking once the instance exists. The inner check stops two
		// threads that both saw null from each building one.
		if (instance == null) {
			synchronized (ModuleInitializer.class) {
				if (instance == null) {
					instance = new ModuleInitializer();
				}
			}
		}
		return instance;
	}

	private ModuleInitializer() {
		initializerMap = new HashMap<Long, Initializer>();
	}

	/**
	 * Initializes the module
	 * 
	 * @param moduleID
	 * @param moduleName
	 * @return
	 */
	public Boolean initializeModule(Long moduleID, String moduleName) {
		// Calling this again with the same id reuses the existing entry and only overwrites id and
		// name, so notifiers already set are kept. Always returns true.
		Initializer initialize = initialize(moduleID);
		initialize.setModuleId(moduleID);
		initialize.setModuleName(moduleName);
		return true;
	}

	/**
	 * Returns the existing entry or a newly registered one, never null.
	 */
	private Initializer initialize(Long moduleId) {
		if (getInitializer(moduleId) == null) {
			Initializer newInstance = new Initializer();
			initializerMap.put(moduleId, newInstance);
		}
		return getInitializer(moduleId);
	}

	private Initializer getInitializer(Long moduleID) {
		if (initializerMap.containsKey(moduleID)) {
			return initializerMap.get(moduleID);
		}
		return null;
	}

	/**
	 * Gets the notifier for the corresponding module ID
	 * 
	 * @param moduleID
	 * @return
	 */
	public LicenseNotifier getLicenseNotifier(Long moduleID) {
		// Null both when the module was never initialized and when it has no license notifier.
		Initializer initializer = getInitializer(moduleID);
		if (initializer != null) {
			return initializer.getNotifier();
		}
		return null;
	}

	/**
	 * Sets the license notifier
	 * 
	 * @param moduleId
	 * @param notifier
	 * @return
	 * @throws Exception
	 */
	public Boolean setLicenseNotifier(Long moduleId, LicenseNotifier notifier) throws Exception {
		// initializeModule must come first, otherwise this throws. A null notifier also throws
		// (from Initializer) and leaves any earlier notifier in place.
		Initializer initializer = getInitializer(moduleId);
		if (initializer != null) {
			initializer.setNotifier(notifier);
			return true;
		}
		throw new Exception("Module -" + moduleId + " not initialized properly");
	}

	/**
	 * 
	 * Method used to set Source deletion notifier for the given module.
	 * 
	 * @param moduleId
	 * @param notifier
	 * @return
	 * @throws Exception
	 */
	public Boolean setSourceDeleteNotifier(Long moduleId, SourceDeletionNotifier notifier) throws Exception {
		Initializer initializer = getInitializer(moduleId);
		if (initializer != null) {
			initializer.setSourceDeletionNotifier(notifier);
			return true;
		}
		throw new Exception("Module -" + moduleId + " not initialized properly");
	}

	/**
	 * 
	 * Method used to set User deletion notifier for the given module.
	 * 
	 * @param moduleId
	 * @param notifier
	 * @return
	 * @throws Exception
	 */
	public Boolean setUserDeleteNotifier(Long moduleId, UserDeletionNotifier notifier) throws Exception {
		Initializer initializer = getInitializer(moduleId);
		if (initializer != null) {
			initializer.setUserDeletionNotifier(notifier);
			return true;
		}
		throw new Exception("Module -" + moduleId + " not initialized properly");
	}

	/**
	 * 
	 * Method used to set notifier for AD Objects update for each module.
	 * 
	 * @param moduleId
	 * @param adObjectsUpdateNotifier
	 * @return
	 * @throws Exception
	 */
	public Boolean setADObjectsUpdateNotifier(Long moduleId, ADObjectsUpdateNotifier adObjectsUpdateNotifier) throws Exception {
		Initializer initializer = getInitializer(moduleId);
		if (initializer != null) {
			initializer.setAdObjectsUpdateNotifier(adObjectsUpdateNotifier);
			return true;
		}
		throw new Exception("Module - " + moduleId + " not initialized properly");
	}

	/**
	 * 
	 * This method notifies AD Objects update notification for all the subscribed modules.
	 * 
	 * @param sourceID
	 * @param reportIds
	 * @return
	 */
	public Boolean notifyADObjectsUpdate(Long sourceID, ArrayList reportIds) {
		// Every registered module is visited in HashMap order, which is not defined. Modules
		// without this notifier are only logged.
		for (Long moduleId : initializerMap.keySet()) {
			Initializer initializer = getInitializer(moduleId);
			if (initializer != null) {
				initializer.updateADObjects(sourceID, reportIds);
			}
		}
		return true;
	}

	/**
	 * Updates the license details for all the initialized modules
	 * 
	 * @return
	 * @throws Exception
	 */
	public Boolean updateLicense() throws Exception {
		// An exception from one module's notifier ends the loop, so modules later in iteration
		// order are not updated.
		for (Long moduleId : initializerMap.keySet()) {
			Initializer initializer = getInitializer(moduleId);
			initializer.updateLicense();
		}
		return true;
	}

	/**
	 * Gets the license details of all the initialized modules, keyed by module name
	 * 
	 * @return
	 * @throws Exception
	 */
	public HashMap<String, Object> getAllModLicenseDetails() throws Exception {
		// Keyed by module name, so two modules sharing a name keep only the later one in iteration
		// order. Modules without license details are left out, giving an empty map when none have
		// any.
		HashMap<String, Object> allModuleDetails = new HashMap<String, Object>();
		for (Long moduleId : initializerMap.keySet()) {
			Initializer initializer = getInitializer(moduleId);
			LicenseDetails licenObj = initializer.getLicenseObject();
			if (licenObj != null) {
				allModuleDetails.put(initializer.getModuleName(), licenObj.getModLicenseDetails());
			}
		}
		return allModuleDetails;
	}

	/**
	 * 
	 * This method notifies Source deletion notification for all the subscribed modules.
	 * 
	 * @param sourceID
	 * @return
	 * @throws Exception
	 */
	public Boolean deleteSourceReference(Long sourceID) throws Exception {
		// Stops at the first FAILURE and returns false. Modules later in iteration order are never
		// notified, and deletions already done by earlier ones stay done.
		for (Long moduleId : initializerMap.keySet()) {
			Initializer initializer = getInitializer(moduleId);
			SourceDeletionResult result = initializer.deleteSourceReference(sourceID);
			if (result.equals(SourceDeletionResult.FAILURE)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 
	 * This method notifies the user deletion notification to all the subscribed modules.
	 * 
	 * @param userID
	 * @return
	 * @throws Exception
	 */
	public Boolean deleteUserReference(Long userID) throws Exception {
		// Same rule as source deletion: the first FAILURE ends the loop and returns false.
		for (Long moduleId : initializerMap.keySet()) {
			Initializer initializer = getInitializer(moduleId);
			UserDeletionResult result = initializer.deleteUserReference(userID);
			if (result.equals(UserDeletionResult.FAILURE)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Holds one module's name, id and optional notifiers. All notifiers start null and the setters
	 * reject null, so once set they can be replaced but not cleared.
	 */
	private class Initializer {
		private LicenseNotifier notifier = null;
		private Long moduleId = null;
		private String moduleName = null;
		private SourceDeletionNotifier sourceDeletionNotifier = null;
		private UserDeletionNotifier userDeletionNotifier = null;
		private ADObjectsUpdateNotifier adObjectsUpdateNotifier = null;

		private ADObjectsUpdateNotifier getAdObjectsUpdateNotifier() {
			return adObjectsUpdateNotifier;
		}

		private void setAdObjectsUpdateNotifier(ADObjectsUpdateNotifier adObjectsUpdateNotifier) throws Exception {
			if (adObjectsUpdateNotifier == null) {
				throw new Exception("Invalid AD Object Update notifier for module - " + getModuleId());
			}
			this.adObjectsUpdateNotifier = adObjectsUpdateNotifier;
		}

		public LicenseNotifier getNotifier() {
			return notifier;
		}

		public void setNotifier(LicenseNotifier notifier) throws Exception {
			if (notifier == null) {
				throw new Exception("Invalid License notifier for module-" + getModuleId());
			}

			this.notifier = notifier;
		}

		public Long getModuleId() {
			return moduleId;
		}

		public void setModuleId(Long moduleId) {
			this.moduleId = moduleId;
		}

		public String getModuleName() {
			return moduleName;
		}

		public void setModuleName(String moduleName) {
			this.moduleName = moduleName;
		}

		public SourceDeletionNotifier getSourceDeletionNotifier() {
			return sourceDeletionNotifier;
		}

		public void setSourceDeletionNotifier(SourceDeletionNotifier sourceDeletionNotifier) throws Exception {
			if (sourceDeletionNotifier == null) {
				throw new Exception("Invalid Source deletion notifier for module-" + getModuleId());
			}
			this.sourceDeletionNotifier = sourceDeletionNotifier;
		}

		public UserDeletionNotifier getUserDeletionNotifier() {
			return userDeletionNotifier;
		}

		public void setUserDeletionNotifier(UserDeletionNotifier userDeletionNotifier) throws Exception {
			if (userDeletionNotifier == null) {
				throw new Exception("Invalid user deletion notifier for module-" + getModuleId());
			}
			this.userDeletionNotifier = userDeletionNotifier;
		}

		/**
		 * Updates the license if a license notifier is present
		 * 
		 * @throws Exception
		 */
		public void updateLicense() throws Exception {
			// A missing notifier is logged, not treated as an error.
			if (getNotifier() != null) {
				getNotifier().updateLicense();
				logger.log(Level.INFO, "License successfully update for the module-" + getModuleName());
			}
			else {
				logger.log(Level.INFO, "License Not initialized for the module-" + getModuleName());
			}
		}

		/**
		 * Gets the LicenseDetails object
		 * 
		 * @return
		 * @throws Exception
		 */
		public LicenseDetails getLicenseObject() throws Exception {
			LicenseDetails licenObj = null;
			// Returns null both when there is no notifier and when the notifier has no details,
			// and callers skip such modules.
			if (getNotifier() != null) {
				if (getNotifier().getLicenseDetial() != null) {
					licenObj = getNotifier().getLicenseDetial();
				}
				else {
					logger.log(Level.INFO, "Can't get license details of " + getModuleName());
				}
			}
			else {
				logger.log(Level.INFO, "License Not initialized for the module-" + getModuleName() + "while getting used count/size of server/machine/size");
			}
			return licenObj;
		}

		public SourceDeletionResult deleteSourceReference(Long sourceID) throws Exception {
			// Defaults to SUCCESS so a module without a notifier never blocks deletion for the
			// rest.
			SourceDeletionResult result = SourceDeletionResult.SUCCESS;
			if (getSourceDeletionNotifier() != null) {
				result = getSourceDeletionNotifier().deleteSourceReference(sourceID);
				logger.log(Level.INFO, "Source reference deleted successfully update for the module-" + getModuleName());
			}
			else {
				logger.log(Level.INFO, "Source reference Not initialized for the module-" + getModuleName());
			}
			return result;
		}

		public UserDeletionResult deleteUserReference(Long userID) throws Exception {
			// Defaults to SUCCESS so a module without a notifier never blocks deletion for the
			// rest.
			UserDeletionResult result = UserDeletionResult.SUCCESS;
			if (getUserDeletionNotifier() != null) {
				result = getUserDeletionNotifier().deleteUserReference(userID);
				logger.log(Level.INFO, "User reference deleted successfully update for the module-" + getModuleName());
			}
			else {
				logger.log(Level.INFO, "User reference Not initialized for the module-" + getModuleName());
			}
			return result;
		}

		/**
		 * 
		 * This method calls the updateADObjects method on its subscribed class after receiving the notification.
		 * 
		 * @param sourceID
		 * @param reportIds
		 */
		private void updateADObjects(Long sourceID, ArrayList reportIds) {
			if (getAdObjectsUpdateNotifier() != null) {
				logger.log(Level.INFO, "AD Objects update started notification for the module - " + getModuleName());
				getAdObjectsUpdateNotifier().updateADObjects(sourceID, reportIds);
				logger.log(Level.INFO, "AD Objects update finished notification for the module - " + getModuleName());
			}
			else {
				logger.log(Level.INFO, "AD Objects update notifier is not initialized for the module - " + getModuleName());
			}
		}
	}
}
