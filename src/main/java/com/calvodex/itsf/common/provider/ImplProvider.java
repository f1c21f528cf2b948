/*
 * Hands out one shared implementation object per adapter type, resolved lazily from a string key
 * through ObjectFactory and kept in a matching static field for as long as the class stays loaded.
 * Each getter checks its field, and only when it is null asks the factory, casts the result and
 * stores it, so later calls return the same object without touching the factory again. Lookup
 * failures are caught inside the getter, which then returns null and leaves the field null so the
 * next call retries. No call order is required, since every getter is independent.
 * getLCConfigUpdateAdapter instead builds its object by reflection from a class name, and
 * getSeverityConverter falls back to SeverityStringConverter when the factory yields nothing.
 */
package com.calvodex.itsf.common.provider;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.credential.CredentialAdapter;
import com.calvodex.itsf.common.dashboard.logsource.cloudsources.CloudSourcesAdapter;
import com.calvodex.itsf.common.database.handlers.DBProviderAdapter;
import com.calvodex.itsf.common.delegation.adapter.DelegationAdapter;
import com.calvodex.itsf.common.delegation.adapter.DynamicResourceAdapter;
import com.calvodex.itsf.common.discovery.DiscoveryUtilAdapter;
import com.calvodex.itsf.common.discovery.handlers.DiscoveryChangesAdapter;
import com.calvodex.itsf.common.discovery.snmp.SnmpDiscovery;
import com.calvodex.itsf.common.email.EmailNotificationAdapter;
import com.calvodex.itsf.common.log.converters.SeverityConverter;
import com.calvodex.itsf.common.log.converters.SeverityStringConverter;
import com.calvodex.itsf.common.logme.adapter.LogMeAdapter;
import com.calvodex.itsf.common.module.gpo.GPOChangesAuditAdapter;
import com.calvodex.itsf.common.network.node.adapter.NetworkNodeAdapter;
import com.calvodex.itsf.common.settings.agentadministration.adapter.AgentBasedTableDataAdapter;
import com.calvodex.itsf.common.settings.agentadministration.adapter.AgentUtilAdapter;
import com.calvodex.itsf.common.settings.agentadministration.adapter.LCConfigUpdateAdapter;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.request.LCUpdateAdapter;
import com.calvodex.itsf.common.settings.application.adapters.ApplicationUtilAdapter;
import com.calvodex.itsf.common.settings.devicegroup.adapter.ExtendedGroupActionAdapter;
import com.calvodex.itsf.common.settings.devicegroup.adapter.GroupBasedTableDataAdapter;
import com.calvodex.itsf.common.settings.domainconfig.adapter.DomainConfigTableDataAdapter;
import com.calvodex.itsf.common.settings.domainconfig.domains.adapter.DomainUtilAdapter;
import com.calvodex.itsf.common.settings.fim.adapter.LogCollectorHandlerAdapter;
import com.calvodex.itsf.common.settings.lcfilter.adapter.FilterAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.adapter.AS400Adapter;
import com.calvodex.itsf.common.settings.logsourceconfig.adapter.AuditAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.adapter.DeviceBasedTableDataAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.adapter.FIMAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.adapter.InheritedHostAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.adapter.LCUploadAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.adapter.LSConfigAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.adapter.LSEventsOverviewAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.adapter.NotificationAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.adapter.ScheduleActionsAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.adapter.UserAccessAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.PostActionsAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.monitors.MonitorAdapter;
import com.calvodex.itsf.common.settings.portconfig.PortConfigAdapter;
import com.calvodex.itsf.common.settings.portconfig.SyslogPortHandler;
import com.calvodex.itsf.common.settings.snmp.SnmpHandler;
import com.calvodex.itsf.common.util.DBUtilAdapter;
import com.calvodex.itsf.common.util.DateFormatAdapter;
import com.calvodex.itsf.common.util.HostDBAdapter;
import com.calvodex.itsf.common.util.ProductSettingsAdapter;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ImplProvider
{
	/**
	 * Used by the getters' catch blocks to record lookup failures at SEVERE together with the
	 * exception; the LogCollectorHandler and Filter getters print the stack trace directly
	 * instead.
	 */
	private static final Logger LOGGER = Logger.getLogger(ImplProvider.class.getName());
	
	/**
	 * Each static field below caches the object returned by its getter; null means the lookup has
	 * not run yet, or its last attempt threw or produced null, so the next call will ask the
	 * factory again.
	 */
	private static AgentUtilAdapter agentUtilAdapter = null;
	private static AS400Adapter as400Adapter = null;
	private static AuditAdapter auditAdapter = null;
	private static CredentialAdapter credentialAdapter = null;
	private static DBProviderAdapter dbProvAdapter = null;
	private static DomainUtilAdapter domainUtilAdapter = null;
	private static DBUtilAdapter dbUtilAdapter = null;
	private static DiscoveryUtilAdapter discoveryAdapter = null;
	private static ExtendedGroupActionAdapter extndGrpActionAdapter = null;
	private static FIMAdapter fimAdapter = null;
	private static HostDBAdapter hostDBAdapter = null;
	private static InheritedHostAdapter inheritedHostAdapter = null;
	private static LSConfigAdapter lsConfigAdapter = null;
	private static LCUpdateAdapter lcUpdateAdapter = null;
	private static LCUploadAdapter lcUploadAdapter = null;
	private static MonitorAdapter monitorAdapter = null;
	private static NetworkNodeAdapter networkNodeAdapter = null;
	private static NotificationAdapter notificationAdapter = null;
	private static PortConfigAdapter portConfigAdapter = null;
	private static PostActionsAdapter postActionsAdapter = null;
	private static ScheduleActionsAdapter scheduleAdapter = null;
	private static DomainConfigTableDataAdapter domainConfigTableDataAdapter = null;
	private static AgentBasedTableDataAdapter agentTableDataAdapter = null;
	private static DeviceBasedTableDataAdapter deviceTableDataAdapter = null;
	private static GroupBasedTableDataAdapter groupTableDataAdapter = null;
	private static UserAccessAdapter userAccessAdapter = null;
	private static DelegationAdapter delegationAdapter = null;
	private static DynamicResourceAdapter dynamicResourceAdapter = null;
	private static FilterAdapter filterAdapter = null;
	private static DiscoveryChangesAdapter discoveryChangesAdapter = null;
	private static SnmpDiscovery snmpDiscovery = null;
	private static CloudSourcesAdapter cloudSourcesAdapter = null;
	private static EmailNotificationAdapter emailNotificationAdapter = null;
	private static DateFormatAdapter dateFormatAdapter = null;
	private static LCConfigUpdateAdapter lcConfigUpdateAdapter = null;
	private static SnmpHandler snmpHandler = null;
	private static SeverityConverter severityConverter = null;
	private static ApplicationUtilAdapter applicationUtilAdapter = null;	
	private static LogMeAdapter logMeAdapter = null;
	private static SyslogPortHandler syslogPortHandler = null;
	private static ProductSettingsAdapter productSettingsAdapter = null;
	private static LogCollectorHandlerAdapter logCollectorHandlerAdapterImplAdapter = null;
	private static LSEventsOverviewAdapter lsEventsOverviewAdapter = null;
	/**
	 * Kept separate from lsEventsOverviewAdapter so the two getters that return this interface can
	 * each cache their own object, resolved from different keys.
	 */
	private static LSEventsOverviewAdapter lsFIMEventsOverviewAdapter = null;
	/**
	 * Has no initializer, but as a static reference it still starts as null, the same state the
	 * other fields declare explicitly.
	 */
	private static GPOChangesAuditAdapter gpoAdapter;
	
	/**
	 * Example of the pattern every getter follows: the first call finds the field null, asks the
	 * factory for "AGENT_UTIL_IMPL", casts the result and stores it; a second call skips the
	 * factory and returns that same object. If the returned object is not an AgentUtilAdapter, the
	 * ClassCastException is caught as well, the field stays null and the caller gets null.
	 */
	public static AgentUtilAdapter getAgentUtilImpl()
	{
		try
		{
			// This check is what limits the factory lookup to the first successful call; without
			// it every request would go to the factory again.
			if(agentUtilAdapter == null)
			{
				agentUtilAdapter = (AgentUtilAdapter) ObjectFactory.getInstance().getImpl("AGENT_UTIL_IMPL");
			}
		}
		catch(Exception e)
		{
			// Only Exception subclasses are caught here; an Error thrown while the implementation
			// is loaded still reaches the caller.
			LOGGER.log(Level.SEVERE, "Exception in getting AgentUtilAdapter: ",e);; 
		}
		// Sitting outside the try, this return runs on both paths, so after a failed first lookup
		// it returns null and callers must allow for that.
		return agentUtilAdapter;
	}
	
	/**
	 * Same lazy lookup, keyed "AS400_IMPL"; a null result from the factory is stored as is and
	 * simply triggers another lookup on the next call.
	 */
	public static AS400Adapter getAS400Impl()
	{
		try
		{
			if(as400Adapter == null)
			{
				as400Adapter = (AS400Adapter) ObjectFactory.getInstance().getImpl("AS400_IMPL");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting AS400Adapter: ",e); 
		}
		return as400Adapter;
	}
	
	/**
	 * Resolved from "AUDIT_IMPL" and cached after the first non-null result.
	 */
	public static AuditAdapter getAuditImpl()
	{
		try
		{
			if(auditAdapter == null)
			{
				auditAdapter = (AuditAdapter) ObjectFactory.getInstance().getImpl("AUDIT_IMPL");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting AuditAdapter: ",e);; 
		}
		return auditAdapter;
	}
	
	/**
	 * Resolved from "CREDENTIAL_IMPL"; whatever is registered under that key must implement
	 * CredentialAdapter, or the cast fails into the catch block and null is returned.
	 */
	public static CredentialAdapter getCredentialImpl()
	{
		try
		{
			if(credentialAdapter == null)
			{
				credentialAdapter = (CredentialAdapter) ObjectFactory.getInstance().getImpl("CREDENTIAL_IMPL");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting CredentialAdapter: ",e);; 
		}
		return credentialAdapter;
	}
	
	/**
	 * Resolved from "DBPROV_IMPL"; the key is shorter than the adapter's type name, so search for
	 * this exact string when tracing the registration.
	 */
	public static DBProviderAdapter getDBProvImpl()
	{
		try
		{
			if(dbProvAdapter == null)
			{
				dbProvAdapter = (DBProviderAdapter) ObjectFactory.getInstance().getImpl("DBPROV_IMPL");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting DBProviderAdapter: ",e);; 
		}
		return dbProvAdapter;
	}
	
	/**
	 * Resolved from "DOMAIN_UTIL_IMPL" and reused on every later call once it is set.
	 */
	public static DomainUtilAdapter getDomainUtilImpl()
	{
		try
		{
			if(domainUtilAdapter == null)
			{
				domainUtilAdapter = (DomainUtilAdapter) ObjectFactory.getInstance().getImpl("DOMAIN_UTIL_IMPL");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting DomainUtilAdapter: ",e);; 
		}
		return domainUtilAdapter;
	}
	
	/**
	 * Resolved from "DBUTIL_IMPL"; this is a separate object and cache from the one returned by
	 * getDBProvImpl.
	 */
	public static DBUtilAdapter getDBUtilImpl()
	{
		try
		{
			if(dbUtilAdapter == null)
			{
				dbUtilAdapter = (DBUtilAdapter) ObjectFactory.getInstance().getImpl("DBUTIL_IMPL");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting DBUtilAdapter: ",e);; 
		}
		return dbUtilAdapter;
	}
	
	/**
	 * Resolved from "DISCOVERY_IMPL"; this cache is independent of the ones kept by
	 * getDiscoveryChangesImpl and getSnmpDiscoveryImpl.
	 */
	public static DiscoveryUtilAdapter getDiscoveryImpl()
	{
		try
		{
			if(discoveryAdapter == null)
			{
				discoveryAdapter = (DiscoveryUtilAdapter) ObjectFactory.getInstance().getImpl("DISCOVERY_IMPL");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting DiscoveryUtilAdapter: ",e);; 
		}
		return discoveryAdapter;
	}
	
	/**
	 * The key here carries a "_CLASS" suffix rather than "_IMPL", and the result is cached in
	 * extndGrpActionAdapter.
	 */
	public static ExtendedGroupActionAdapter getGroupActionImpl()
	{
		try
		{
			if(extndGrpActionAdapter == null)
			{
				extndGrpActionAdapter = (ExtendedGroupActionAdapter) ObjectFactory.getInstance().getImpl("EXTENDEDGROUPACTION_IMPL_CLASS");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting ExtendedGroupActionAdapter: ",e);; 
		}
		return extndGrpActionAdapter;
	}
	
	/**
	 * Resolved from "FIM_IMPL"; this is unrelated to the FIM events overview cache filled by
	 * getLSFIMEventsOverviewImpl.
	 */
	public static FIMAdapter getFIMImpl()
	{
		try
		{
			if(fimAdapter == null)
			{
				fimAdapter = (FIMAdapter) ObjectFactory.getInstance().getImpl("FIM_IMPL");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting FIMAdapter: ",e);; 
		}
		return fimAdapter;
	}
	
	public static LogCollectorHandlerAdapter getLogCollectorHandlerImpl()
	{
		try
		{
			// Same null-guarded lookup as the other getters, keyed "LOG_COLLECTOR_HANDLER_IMPL".
			if (logCollectorHandlerAdapterImplAdapter == null) {
				logCollectorHandlerAdapterImplAdapter = (LogCollectorHandlerAdapter) ObjectFactory.getInstance()
						.getImpl("LOG_COLLECTOR_HANDLER_IMPL");
			}
		}
		catch(Exception e)
		{
			// The failure goes to standard error through printStackTrace rather than LOGGER, so it
			// does not appear in the java.util.logging output, and the method returns null.
			e.printStackTrace();
		}
		return logCollectorHandlerAdapterImplAdapter;
	}
	
	/**
	 * Resolved from "HOSTDB_IMPL" and cached after the first non-null result.
	 */
	public static HostDBAdapter getHostDBImpl()
	{
		try
		{
			if(hostDBAdapter == null)
			{
				hostDBAdapter = (HostDBAdapter) ObjectFactory.getInstance().getImpl("HOSTDB_IMPL");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting HostDBAdapter: ",e);; 
		}
		return hostDBAdapter;
	}
	
	/**
	 * Resolved from "INHERITEDHOST_IMPL"; callers reach it only through this method name as
	 * spelled.
	 */
	public static InheritedHostAdapter getInhertitedHostImpl()
	{
		try
		{
			if(inheritedHostAdapter == null)
			{
				inheritedHostAdapter = (InheritedHostAdapter) ObjectFactory.getInstance().getImpl("INHERITEDHOST_IMPL");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting InheritedHostAdapter: ",e); 
		}
		return inheritedHostAdapter;
	}
	
	/**
	 * Resolved from "LSCONFIG_IMPL" and cached in lsConfigAdapter.
	 */
	public static LSConfigAdapter getLSConfigImpl()
	{
		try
		{
			if(lsConfigAdapter == null)
			{
				lsConfigAdapter = (LSConfigAdapter) ObjectFactory.getInstance().getImpl("LSCONFIG_IMPL");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting LSConfigAdapter: ",e);; 
		}
		return lsConfigAdapter;
	}
	
	/**
	 * Resolved from "LCUPDATE_IMPL"; this object is separate from the reflectively created
	 * LCConfigUpdateAdapter and the LCUploadAdapter.
	 */
	public static LCUpdateAdapter getLCUpdateImpl()
	{
		try
		{
			if(lcUpdateAdapter == null)
			{
				lcUpdateAdapter = (LCUpdateAdapter) ObjectFactory.getInstance().getImpl("LCUPDATE_IMPL");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting LCUpdateAdapter: ",e);; 
		}
		return lcUpdateAdapter;
	}
	
	/**
	 * Resolved from "LCUPLOAD_IMPL" and cached in lcUploadAdapter.
	 */
	public static LCUploadAdapter getLCUploadImpl()
	{
		try
		{
			if(lcUploadAdapter == null)
			{
				lcUploadAdapter = (LCUploadAdapter) ObjectFactory.getInstance().getImpl("LCUPLOAD_IMPL");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting LCUploadAdapter: ",e);; 
		}
		return lcUploadAdapter;
	}
	
	/**
	 * Resolved from "MONITOR_IMPL" and reused on later calls once it is set.
	 */
	public static MonitorAdapter getMonitorImpl()
	{
		try
		{
			if(monitorAdapter == null)
			{
				monitorAdapter = (MonitorAdapter) ObjectFactory.getInstance().getImpl("MONITOR_IMPL");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting MonitorAdapter: ",e);; 
		}
		return monitorAdapter;
	}
	
	/**
	 * The key "NETWORK_NODEINFO_IMPL" does not follow the type name, so the registered class must
	 * implement NetworkNodeAdapter for the cast to succeed.
	 */
	public static NetworkNodeAdapter getNetworkNodeImpl()
	{
		try
		{
			if(networkNodeAdapter == null)
			{
				networkNodeAdapter = (NetworkNodeAdapter) ObjectFactory.getInstance().getImpl("NETWORK_NODEINFO_IMPL");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting NetworkNodeAdapter: ",e);; 
		}
		return networkNodeAdapter;
	}
	
	/**
	 * Resolved from "DEVICE_NOTIFICATION_IMPL"; this object is distinct from the
	 * EmailNotificationAdapter returned further down.
	 */
	public static NotificationAdapter getNotificationImpl()
	{
		try
		{
			if(notificationAdapter == null)
			{
				notificationAdapter = (NotificationAdapter) ObjectFactory.getInstance().getImpl("DEVICE_NOTIFICATION_IMPL");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting NotificationAdapter: ",e);; 
		}
		return notificationAdapter;
	}
	
	/**
	 * Resolved from "PORTCONFIG_IMPL"; this cache is independent of the one kept by
	 * getSyslogPortHandler.
	 */
	public static PortConfigAdapter getPortConfigImpl()
	{
		try
		{
			if(portConfigAdapter == null)
			{
				portConfigAdapter = (PortConfigAdapter) ObjectFactory.getInstance().getImpl("PORTCONFIG_IMPL");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting PortConfigAdapter: ",e);; 
		}
		return portConfigAdapter;
	}
	
	/**
	 * Resolved from "POSTACTIONS_IMPL" and cached after the first non-null result.
	 */
	public static PostActionsAdapter getPostActionsImpl()
	{
		try
		{
			if(postActionsAdapter == null)
			{
				postActionsAdapter = (PostActionsAdapter) ObjectFactory.getInstance().getImpl("POSTACTIONS_IMPL");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting PostActionsAdapter: ",e); 
		}
		return postActionsAdapter;
	}
	
	/**
	 * The key "SCHEDULE_IMPL" is cached in a field named scheduleAdapter, although the return type
	 * is ScheduleActionsAdapter.
	 */
	public static ScheduleActionsAdapter getScheduleActionsImpl()
	{
		try
		{
			if(scheduleAdapter == null)
			{
				scheduleAdapter = (ScheduleActionsAdapter) ObjectFactory.getInstance().getImpl("SCHEDULE_IMPL");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting ScheduleActionsAdapter: ",e);; 
		}
		return scheduleAdapter;
	}
	
	/**
	 * Resolved from "DOMAINCONFIG_TABLE_DATA_IMPL"; this is one of four table-data getters, each
	 * with its own key and field.
	 */
	public static DomainConfigTableDataAdapter getDomainConfigTableDataImpl()
	{
		try
		{
			if(domainConfigTableDataAdapter== null)
			{
				domainConfigTableDataAdapter = (DomainConfigTableDataAdapter) ObjectFactory.getInstance().getImpl("DOMAINCONFIG_TABLE_DATA_IMPL");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting DomainConfigTableDataAdapter: ",e);; 
		}
		return domainConfigTableDataAdapter;
	}
	
	/**
	 * Resolved from "AGENT_TABLE_DATA_IMPL" and kept separate from the device, group and domain
	 * table-data objects.
	 */
	public static AgentBasedTableDataAdapter getAgentTableDataImpl()
	{
		try
		{
			if(agentTableDataAdapter== null)
			{
				agentTableDataAdapter = (AgentBasedTableDataAdapter) ObjectFactory.getInstance().getImpl("AGENT_TABLE_DATA_IMPL");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting AgentBasedTableDataAdapter: ",e);; 
		}
		return agentTableDataAdapter;
	}
	
	/**
	 * Resolved from "DEVICE_TABLE_DATA_IMPL" and cached in deviceTableDataAdapter.
	 */
	public static DeviceBasedTableDataAdapter getDeviceTableDataImpl()
	{
		try
		{
			if(deviceTableDataAdapter== null)
			{
				deviceTableDataAdapter = (DeviceBasedTableDataAdapter) ObjectFactory.getInstance().getImpl("DEVICE_TABLE_DATA_IMPL");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting DeviceBasedTableDataAdapter: ",e);; 
		}
		return deviceTableDataAdapter;
	}
	
	/**
	 * Resolved from "GROUP_TABLE_DATA_IMPL"; this object is distinct from the
	 * ExtendedGroupActionAdapter.
	 */
	public static GroupBasedTableDataAdapter getGroupTableDataImpl()
	{
		try
		{
			if(groupTableDataAdapter== null)
			{
				groupTableDataAdapter = (GroupBasedTableDataAdapter) ObjectFactory.getInstance().getImpl("GROUP_TABLE_DATA_IMPL");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting GroupBasedTableDataAdapter: ",e);; 
		}
		return groupTableDataAdapter;
	}
	
	/**
	 * Resolved from "USER_ACCESS_IMPL" and cached after the first non-null result.
	 */
	public static UserAccessAdapter getUserAccessImpl()
	{
		try
		{
			if(userAccessAdapter == null)
			{
				userAccessAdapter = (UserAccessAdapter) ObjectFactory.getInstance().getImpl("USER_ACCESS_IMPL");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting UserAccessAdapter: ",e); 
		}
		return userAccessAdapter;
	}
	
	/**
	 * Resolved from "DELEGATION_IMPL"; this cache is independent of the DynamicResourceAdapter,
	 * which comes from the same package.
	 */
	public static DelegationAdapter getDelegationImpl()
	{
		try
		{
			if(delegationAdapter == null)
			{
				delegationAdapter = (DelegationAdapter) ObjectFactory.getInstance().getImpl("DELEGATION_IMPL");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting DelegationAdapter: ",e);; 
		}
		return delegationAdapter;
	}
	
	/**
	 * Resolved from "FILTER_ADAPTER_CLASS", a key that follows neither the "_IMPL" nor the
	 * "_IMPL_CLASS" form.
	 */
	public static FilterAdapter getFilterImpl()
	{
		try
		{
			if(filterAdapter == null)
			{
				filterAdapter = (FilterAdapter) ObjectFactory.getInstance().getImpl("FILTER_ADAPTER_CLASS");
			}
		}
		catch(Exception e)
		{
			// As in getLogCollectorHandlerImpl, the failure is printed to standard error rather
			// than logged, and the method returns null.
			e.printStackTrace();
		}
		return filterAdapter;
	}
	
	public static DynamicResourceAdapter getDynamicResourceImpl()
	{
		try
		{
			if(dynamicResourceAdapter == null)
			{
				dynamicResourceAdapter = (DynamicResourceAdapter) ObjectFactory.getInstance().getImpl("DYNAMIC_RESOURCE_IMPL");
			}
		}
		catch(Exception e)
		{
			// The log record's text is the exception's own message rather than a fixed
			// description; the exception is still attached, so its stack trace is kept.
			LOGGER.log(Level.SEVERE, e.getMessage(),e);
		}
		return dynamicResourceAdapter;
	}
	
	public static DiscoveryChangesAdapter getDiscoveryChangesImpl()
	{
		try
		{
			if(discoveryChangesAdapter== null)
			{
				discoveryChangesAdapter = (DiscoveryChangesAdapter) ObjectFactory.getInstance().getImpl("DISCOVERY_CHANGES_IMPL");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting DiscoveryChangesAdapter: ",e); 
		}
		return discoveryChangesAdapter;
	}
	
	/**
	 * Resolved from "SNMP_HANDLER_IMPL"; this object is separate from the SnmpDiscovery returned
	 * by the next getter.
	 */
	public static SnmpHandler getSnmpHandlerConfig() {
		try {
			if (snmpHandler == null) {
				snmpHandler = (SnmpHandler) ObjectFactory.getInstance().getImpl("SNMP_HANDLER_IMPL");
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in getting SnmpHandlerConfig: ", e);
		}
		return snmpHandler;
	}
	
	/**
	 * Resolved from "SNMP_DISCOVERY_IMPL" and cached in snmpDiscovery.
	 */
	public static SnmpDiscovery getSnmpDiscoveryImpl()
	{
		try
		{
			if(snmpDiscovery== null)
			{
				snmpDiscovery = (SnmpDiscovery) ObjectFactory.getInstance().getImpl("SNMP_DISCOVERY_IMPL");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting SnmpDiscoveryAdapter: ",e); 
		}
		return snmpDiscovery;
	}
	
	/**
	 * Resolved from "CLOUDSOURCES_IMPL" and cached after the first non-null result.
	 */
	public static CloudSourcesAdapter getCloudSourcesAdapter()
	{
		try
		{
			if(cloudSourcesAdapter == null)
			{
				cloudSourcesAdapter = (CloudSourcesAdapter) ObjectFactory.getInstance().getImpl("CLOUDSOURCES_IMPL");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting CloudSourcesAdapter: ",e); 
		}
		return cloudSourcesAdapter;
	}
	
	/**
	 * Resolved from "EMAIL_NOTIFICATION_IMPL"; this is independent of the device
	 * NotificationAdapter.
	 */
	public static EmailNotificationAdapter getEmailNotificationAdapter()
	{
		try
		{
			if(emailNotificationAdapter == null)
			{
				emailNotificationAdapter = (EmailNotificationAdapter) ObjectFactory.getInstance().getImpl("EMAIL_NOTIFICATION_IMPL");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting EmailNotificationAdapter: ",e); 
		}
		return emailNotificationAdapter;
	}
	
	/**
	 * Resolved from "DATEFORMAT_IMPL_CLASS" and reused on every later call once it is set.
	 */
	public static DateFormatAdapter getDateFormatAdapter()
	{
		try
		{
			if(dateFormatAdapter == null)
			{
				dateFormatAdapter = (DateFormatAdapter) ObjectFactory.getInstance().getImpl("DATEFORMAT_IMPL_CLASS");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting DateFormatAdapter: ",e); 
		}
		return dateFormatAdapter;
	}
	
	public static LCConfigUpdateAdapter getLCConfigUpdateAdapter()
	{
		try
		{
			if (lcConfigUpdateAdapter == null)
			{
				// Unlike the other getters, this asks ObjectFactory only for a class name through
				// the static getImplClass, then loads that class and creates it through its
				// no-argument constructor, so getInstance is not involved. A null name makes
				// Class.forName throw NullPointerException. A missing class, a missing or
				// inaccessible constructor, or an exception thrown by the constructor also end in
				// the catch block, which leaves the field null.
				lcConfigUpdateAdapter = (LCConfigUpdateAdapter) Class.forName(ObjectFactory.getImplClass("AGENT_CONFIGURATION_UPDATE")).newInstance();
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting LCConfigUpdateAdapter: ",e); 
		}
		
		// Once an instance is created it is reused, so the constructor runs only once per
		// successful creation.
		return lcConfigUpdateAdapter;
	}

	
	/**
	 * Unlike the other getters, this one can supply a default when the factory yields nothing.
	 */
	public static SeverityConverter getSeverityConverter() {
		
		try
		{
			if(severityConverter == null)
			{
				// Example: if the factory returns null for "SEVERITY_CONVERTER", the next step
				// stores a new SeverityStringConverter, and later calls never reach the factory.
				// If the factory throws, or returns an object that is not a SeverityConverter, the
				// fallback is skipped, null is returned and the lookup is tried again on the next
				// call.
				severityConverter = (SeverityConverter) ObjectFactory.getInstance().getImpl("SEVERITY_CONVERTER");
				// fall back to the default converter when none is configured
				if(severityConverter == null) {
					// Because this default is cached in the field, the factory is not asked again,
					// even if a converter is registered under the key later on.
					severityConverter = new SeverityStringConverter();
				}
			}

		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting SeverityConverter: ",e); 
		}
		return severityConverter;
	}
	
	/**
	 * Resolved from "LOGME_IMPL" and cached after the first non-null result.
	 */
	public static LogMeAdapter getLogMeImpl() 
	{
		try  
		{
			if(logMeAdapter == null)
			{
				logMeAdapter = (LogMeAdapter) ObjectFactory.getInstance().getImpl("LOGME_IMPL");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting LogMeAdapter: ",e); 
		} 		
		return logMeAdapter;
	}

	/**
	 * Resolved from "SYSLOG_PORTS_HANDLER_IMPL"; this object is distinct from the general
	 * PortConfigAdapter.
	 */
	public static SyslogPortHandler getSyslogPortHandler() {
		try {
			if (syslogPortHandler == null) {
				syslogPortHandler = (SyslogPortHandler) ObjectFactory.getInstance()
						.getImpl("SYSLOG_PORTS_HANDLER_IMPL");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in getting SyslogPortHandler: ", e);
		}
		return syslogPortHandler;
	}
	
	/**
	 * Resolved from "PRODUCT_SETTINGS_IMPL" and reused on later calls once it is set.
	 */
	public static ProductSettingsAdapter getProductSettingsImpl() 
	{
		try  
		{
			if(productSettingsAdapter == null)
			{
				productSettingsAdapter = (ProductSettingsAdapter) ObjectFactory.getInstance().getImpl("PRODUCT_SETTINGS_IMPL");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting ProductSettingsAdapter: ",e); 
		} 		
		return productSettingsAdapter;
	}
	

	/**
	 * Resolved from "GPO_CHANGES_IMPL" and cached in gpoAdapter.
	 */
	public static GPOChangesAuditAdapter getGPOChangesAuditAdapterImpl() {
		try
		{
			if (gpoAdapter == null) 
			{
				gpoAdapter = (GPOChangesAuditAdapter) ObjectFactory.getInstance().getImpl("GPO_CHANGES_IMPL");
			}
		} 
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting GPOChangesAuditAdapter: ", e);
		}
		return gpoAdapter;
	}
	
	/**
	 * Resolved from "FIM_EVENTS_OVERVIEW_IMPL" into lsFIMEventsOverviewAdapter; calling this
	 * getter never fills the cache behind getLSEventsOverviewImpl, or the other way round.
	 */
	public static LSEventsOverviewAdapter getLSFIMEventsOverviewImpl()
	{
		try 	
		{
			if(lsFIMEventsOverviewAdapter == null)		
			{
				lsFIMEventsOverviewAdapter = (LSEventsOverviewAdapter) ObjectFactory.getInstance().getImpl("FIM_EVENTS_OVERVIEW_IMPL");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting LsEventsOverviewAdapter: ",e);  
		}
		return lsFIMEventsOverviewAdapter;
	}
	
	/**
	 * Resolved from "APPLICATION_AGENT_IMPL_CLASS"; the result must implement
	 * ApplicationUtilAdapter, or the cast fails and null is returned.
	 */
	public static ApplicationUtilAdapter getApplicationUtilAdapter() {
		try {
			if (applicationUtilAdapter == null) {
				applicationUtilAdapter = (ApplicationUtilAdapter) ObjectFactory.getInstance()
						.getImpl("APPLICATION_AGENT_IMPL_CLASS");
			}
		}

		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in getting ApplicationConfigAdapter: ", e);
		}
		return applicationUtilAdapter;

	}
	
	/**
	 * The general counterpart of getLSFIMEventsOverviewImpl: it uses the key
	 * "LSEVENTS_OVERVIEW_IMPL_CLASS" and its own field, so the two may return different
	 * implementations of the same interface.
	 */
	public static LSEventsOverviewAdapter getLSEventsOverviewImpl() {
		try {
			if (lsEventsOverviewAdapter == null) {
				lsEventsOverviewAdapter = (LSEventsOverviewAdapter) ObjectFactory.getInstance()
						.getImpl("LSEVENTS_OVERVIEW_IMPL_CLASS");
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in getting LSEventsOverviewAdapter: ",ex);
		}
		return lsEventsOverviewAdapter;
	}

}
