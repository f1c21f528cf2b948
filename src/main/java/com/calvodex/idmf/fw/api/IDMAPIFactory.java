/*
 * Hands out the implementations behind the framework's service interfaces. Each one is looked up
 * by a fixed key in a shared ObjectFactory and cast to the interface the caller expects. A static
 * initializer fetches that ObjectFactory once, when the class loads, and the static getters read
 * it directly. Three getters are instance methods, so callers reach them through the lazily
 * created singleton from getInstance. getProperty separately reads a configuration value and falls
 * back to a default.
 */
package com.calvodex.idmf.fw.api;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.idmf.fw.authentication.adapter.IDMAuthenticationAdapter;
import com.calvodex.idmf.fw.conditionalaccess.policies.CAPDataProviderInterface;
import com.calvodex.idmf.fw.conditionalaccess.policies.factoranalyzers.CAPDevicesAPI;
import com.calvodex.idmf.fw.export.IDMExportTaskInterface;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMApplicationsInterface;
import com.calvodex.idmf.fw.iamapps.server.scim.IDMSCIMInterface;
import com.calvodex.idmf.fw.license.IDMLicenseInterface;
import com.calvodex.idmf.fw.license.manage.IDMManageLicenseInterface;
import com.calvodex.idmf.fw.mail.IDMMailerInterface;
import com.calvodex.idmf.fw.mfa.MFADataProviderInterface;
import com.calvodex.idmf.fw.reports.IDMReportGenerationInteface;
import com.calvodex.idmf.fw.sas.IDMIAMInterface;
import com.calvodex.idmf.fw.scheduler.IDMSchedulerInterface;
import com.calvodex.idmf.fw.user.IDMUserInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public class IDMAPIFactory extends ObjectFactory {
        private static final Logger LOGGER =Logger.getLogger(IDMAPIFactory.class.getName());
        /**
         * Set once by the static block below; if ObjectFactory.getInstance fails there, the error
         * is logged and this field stays null.
         */
        private static ObjectFactory objectFactory;
        /**
         * Created lazily by getInstance under the class lock and stays null until the first
         * successful call.
         */
        private static IDMAPIFactory instance = null;

        static {
	        try {
		        objectFactory=ObjectFactory.getInstance();
	        } catch (Exception ex) {
		        LOGGER.log(Level.SEVERE,"Error while initialising object_factory ",ex);
	        }
        }

        protected IDMAPIFactory() throws Exception {
        }

        /**
         * Each getter like this one passes its key to getImpl and casts the result. If a key maps
         * to a class that does not implement the interface, the cast fails with
         * ClassCastException.
         */
        public static IDMUserInterface getUserImpl() {
                return ((IDMUserInterface) objectFactory.getImpl("IDM_USER_IMPL"));
        }

        public static IDMSchedulerInterface getSchedulerImpl() {
        	return ((IDMSchedulerInterface) objectFactory.getImpl("SCHEDULER_IMPL"));
        }

	public static IDMManageLicenseInterface getManageLicenseImpl() {
		return ((IDMManageLicenseInterface) objectFactory.getImpl("IDM_MANAGE_LICENSE_IMPL"));
	}

	public static IDMLicenseInterface getLicenseImpl() {
		return ((IDMLicenseInterface) objectFactory.getImpl("IDM_LICENSE_IMPL"));
	}
	
	public static IDMReportGenerationInteface getReportGenerationDetailsImpl() {
		return ((IDMReportGenerationInteface) objectFactory.getImpl("REPORT_GENERATION_IMPL"));
	}
	public static IDMExportTaskInterface getExportTaskImpl() {
		return ((IDMExportTaskInterface) objectFactory.getImpl("EXPORT_TASK_IMPL"));
	}
	public static IDMMailerInterface getMailConfigurationImpl() {
		return ((IDMMailerInterface) objectFactory.getImpl("MAIL_CONFIGURATION_IMPL"));
	}
        public static IDMApplicationsInterface getIdmApplicationsImpl() throws JSONException {
                return ((IDMApplicationsInterface) objectFactory.getImpl("IDM_APPLICATIONS"));
        }
        public static IDMSCIMInterface getIdmSCIMImpl() throws JSONException{
                return ((IDMSCIMInterface) objectFactory.getImpl("IDM_SCIM_APPLICATIONS"));
        }
	public static IDMIAMInterface getIDMIAMImpl() throws JSONException {
		return ((IDMIAMInterface) objectFactory.getImpl("IDM_IAM_IMPL"));
	}
	public static IDMAuthenticationAdapter getIDMAuthenticationAdapter(){
		return ((IDMAuthenticationAdapter) objectFactory.getImpl("AUTHENTICATION_IMPL_CLASS"));
	}
	
	public static String getProperty(String key, String defaultValue) {
		// Falls back only when the lookup returns null. For example, a key with no value and a
		// defaultValue of "x" returns "x", while a configured value always wins over the default.
		String className = ObjectFactory.getProperty(key);
		if (className == null) {
			className = defaultValue;
		}
		return className;
	}

	/**
	 * This is an instance method, unlike the static getters above, so callers need an object such
	 * as the one from getInstance; it still reads the shared static objectFactory.
	 */
	public CAPDataProviderInterface getCAPDataProvider() {
		return ((CAPDataProviderInterface) objectFactory.getImpl("CONDITIONAL_ACCESS_IMPL"));
	}

	public CAPDevicesAPI getCAPDevicesAPI() {
		return ((CAPDevicesAPI) objectFactory.getImpl("CONDITIONAL_ACCESS_DEVICES_API"));
	}

    public MFADataProviderInterface getMFADataProvider() {
        // Calls the inherited getImpl on this instance rather than the static objectFactory that
        // the other getters use.
        return ((MFADataProviderInterface) getImpl("MFA_DATA_PROVIDER_IMPL"));
    }

	/**
	 * Synchronized so that concurrent first calls build only one instance. If the constructor
	 * throws, the exception is logged, null is returned and the next call tries again.
	 */
	public static synchronized IDMAPIFactory getInstance() {
		try {
			if (instance == null) {
				instance = new IDMAPIFactory();
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception :: ",e);
		}
		return instance;
	}
}
