/*
 * Hands out threat-related components by looking up implementations in the framework ObjectFactory
 * under fixed keys and casting them to the expected interfaces. The audit adapter, the L3C
 * analytics action adapter and the analytics adapter are kept in static fields after their first
 * successful lookup, so later calls return the same instance. The VirusTotal and breach config
 * handlers are looked up anew on every call. Every getter except the breach one logs a failed
 * lookup and returns null instead of throwing.
 */
package com.calvodex.itsf.common.threat.factory;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.threat.adapter.ThreatAuditAdapter;
import com.calvodex.itsf.common.threat.analytics.ThreatAnalyticsActionInterface;
import com.calvodex.itsf.common.threat.analytics.ThreatAnalyticsAdapter;
import com.calvodex.itsf.common.threat.analytics.breach.configuration.ThreatBreachConfigHandlerInterface;
import com.calvodex.itsf.common.threat.analytics.virustotal.configuration.VirusTotalConfigHandlerInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreatFactory {

	private static final Logger LOGGER = Logger.getLogger(ThreatFactory.class.getName());

	/**
	 * Filled by getThreatAuditImpl; it stays null after a failed lookup, so the next call tries
	 * the lookup again.
	 */
	private static ThreatAuditAdapter threatAuditAdapter = null;

	private static ThreatAnalyticsActionInterface l3cThreatAnalyticsActionAdapter = null;

	private static ThreatAnalyticsAdapter threatAnalyticsAdapter = null;

	public static VirusTotalConfigHandlerInterface getVirusTotalConfigHandler() {

		VirusTotalConfigHandlerInterface virusTotalConfigHandler = null;

		try {
			// A ClassCastException from an implementation of the wrong type is caught below as
			// well, and the caller gets null.
			virusTotalConfigHandler = (VirusTotalConfigHandlerInterface) ObjectFactory.getInstance()
					.getImpl("VIRUSTOTAL_CONFIG_HANDLER_IMPL");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting VirusTotalConfigHandlerImpl");
		}

		return virusTotalConfigHandler;
	}

	public static ThreatAuditAdapter getThreatAuditImpl() {

		try {
			// The null check makes the lookup happen once; the result is reused until it is found,
			// and a failure leaves the field null for a later retry.
			if (threatAuditAdapter == null) {
				threatAuditAdapter = (ThreatAuditAdapter) ObjectFactory.getInstance()
						.getImpl("THREAT_AUDIT_IMPL");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting threatAuditAdapter");
		}

		return threatAuditAdapter;
	}

	public static ThreatAnalyticsActionInterface getL3CThreatAnalyticsActionImpl() {

		try {
			if (l3cThreatAnalyticsActionAdapter == null) {
				l3cThreatAnalyticsActionAdapter = (ThreatAnalyticsActionInterface) ObjectFactory.getInstance()
						.getImpl("L3C_THREAT_ANALYTICS_ACTION_IMPL");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting l3cThreatAnalyticsActionAdapter");
		}

		return l3cThreatAnalyticsActionAdapter;
	}

	public static ThreatAnalyticsAdapter getThreatAnalyticsAdapterImpl() {

		try {
			if (threatAnalyticsAdapter == null) {
				threatAnalyticsAdapter = (ThreatAnalyticsAdapter) ObjectFactory.getInstance()
						.getImpl("THREAT_ANALYTICS_ADAPTER_IMPL");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting threatAnalyticsAdapter");
		}

		return threatAnalyticsAdapter;
	}

	/**
	 * Neither cached nor guarded: lookup and cast failures propagate to the caller instead of
	 * becoming null.
	 */
	public static ThreatBreachConfigHandlerInterface getThreatBreachConfigHandler() throws Exception {

		return (ThreatBreachConfigHandlerInterface) ObjectFactory.getInstance()
				.getImpl("THREAT_BREACH_CONFIG_IMPL");
	}
}
