/*
 * Works out which threat-analytics server the agent should contact and caches the endpoint URIs
 * built from it. A prefix before the first dot of the agent's threat auth token picks a regional
 * host property, and any other prefix picks the default one. The no-argument getters fill all five
 * cached URIs lazily through double-checked locking on volatile fields. clearURI empties the cache
 * so that the next getter call loads everything again.
 */
package com.calvodex.ela.server.threat.action;

import com.zoho.log360.agent.util.AgentUtils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ThreatAnalyticsAgentConstants {

    /**
     * Together with the two delimiters below, this fixes the intermediate text format: UTF-8 text
     * with tab-separated fields and newline-separated records.
     */
    public static final Charset INTERMEDIATE_CHARSET = StandardCharsets.UTF_8;
    public static final String INTERMEDIATE_FIELDS_DELIMITER = "\t";
    public static final String INTERMEDIATE_RECORDS_DELIMITER = "\n";

    /**
     * Matches the leading run of characters that are not dots, so find() always succeeds, even
     * with an empty match. For "eu.xyz" the match is "eu".
     */
    private static final Pattern KEY_PREFIX_PATTERN = Pattern.compile("[^.]*" , Pattern.CASE_INSENSITIVE);

    /**
     * Volatile, so a thread outside the synchronized block sees a fully assigned value in the
     * double-checked getters.
     */
    private static volatile String threatAnalyticsHostURI;
    private static volatile String threatAnalyticsURI;
    private static volatile String threatAnalyticsDynamicURI;
    private static volatile String threatAnalyticsBreachMonitoringURI;
    private static volatile String threatAnalyticsBreachFeedsURI;

    /**
     * Each constant holds a property key, not a URL; AgentUtils.getProperty resolves the key into
     * the host address.
     */
    private enum DCHost {
        EU("log360.threat.host_eu.url"),
        AU("log360.threat.host_au.url"),
        CA("log360.threat.host_ca.url"),
        IN("log360.threat.host_in.url"),
        ;

        private final String host;
        DCHost(String host) {
            this.host = host;
        }

        public String getHost() {
            return this.host;
        }
    }

    /**
     * The four derived URIs are set only when a host resolves. If it is null they stay null, and
     * every getter call loads again.
     */
    private static void loadURI () {
        final String authToken = AgentUtils.getThreatAuthToken();
        threatAnalyticsHostURI =  getThreatAnalyticsHostURI(authToken);
        if(threatAnalyticsHostURI != null) {
            threatAnalyticsURI = threatAnalyticsHostURI + "/v2/getThreatAnalyticsFeedUpdates";
            threatAnalyticsDynamicURI = threatAnalyticsHostURI + "/v2/getThreatAnalyticsDynamicData";
            threatAnalyticsBreachMonitoringURI = threatAnalyticsHostURI + "/threat/breach/v1/monitoring";
            threatAnalyticsBreachFeedsURI = threatAnalyticsHostURI + "/threat/breach/v1/feeds";
        }
    }

    /**
     * After this, the next call to any no-argument getter runs loadURI again and reads the token
     * afresh.
     */
    public static void clearURI() {
        threatAnalyticsBreachFeedsURI = null;
        threatAnalyticsBreachMonitoringURI = null;
        threatAnalyticsDynamicURI = null;
        threatAnalyticsURI = null;
        threatAnalyticsHostURI = null;
    }

    /**
     * If the first check sees a null, a second check under the lock keeps concurrent callers from
     * loading twice.
     */
    public static String getThreatAnalyticsHostURI() {
        if(threatAnalyticsHostURI == null) {
            synchronized (com.zoho.log360.agent.threat.ThreatAnalyticsAgentConstants.class) {
                if(threatAnalyticsHostURI == null) {
                     loadURI();
                }
            }
        }
        return threatAnalyticsHostURI;
    }

    public static String getThreatAnalyticsDynamicUri() {
        if (threatAnalyticsDynamicURI == null) {
            synchronized (com.zoho.log360.agent.threat.ThreatAnalyticsAgentConstants.class) {
                if (threatAnalyticsDynamicURI == null) {
                    loadURI();
                }
            }
        }
        return threatAnalyticsDynamicURI;
    }

    public static String getThreatAnalyticsUri() {
        if (threatAnalyticsURI == null) {
            synchronized (com.zoho.log360.agent.threat.ThreatAnalyticsAgentConstants.class) {
                if (threatAnalyticsURI == null) {
                    loadURI();
                }
            }
        }
        return threatAnalyticsURI;
    }

    public static String getThreatAnalyticsBreachMonitoringURI() {
        if (threatAnalyticsBreachMonitoringURI == null) {
            synchronized (com.zoho.log360.agent.threat.ThreatAnalyticsAgentConstants.class) {
                if (threatAnalyticsBreachMonitoringURI == null) {
                    loadURI();
                }
            }
        }
        return threatAnalyticsBreachMonitoringURI;
    }

    public static String getThreatAnalyticsBreachFeedsURI() {
        if (threatAnalyticsBreachFeedsURI == null) {
            synchronized (com.zoho.log360.agent.threat.ThreatAnalyticsAgentConstants.class) {
                if (threatAnalyticsBreachFeedsURI == null) {
                    loadURI();
                }
            }
        }
        return threatAnalyticsBreachFeedsURI;
    }


    /**
     * For "in.12345" the prefix "in" is not numeric, so the first three characters "in." are
     * removed and "12345" is returned. A purely numeric prefix leaves the token as it is.
     */
    public static String trimAccessToken(String accessToken){
        Matcher match = ThreatAnalyticsAgentConstants.KEY_PREFIX_PATTERN.matcher(accessToken);
        String prefix = match.find() ? match.group(0) : null;
        // a non-numeric prefix is a data-centre tag that is cut off
        if(!StringUtils.isNumeric(prefix)) {
            accessToken = accessToken.substring(3);
        }
        return accessToken;
    }

    /**
     * A non-numeric prefix is upper-cased and looked up in DCHost, so "au.…" reads the property
     * "log360.threat.host_au.url". A tag that is not an enum constant makes valueOf throw
     * IllegalArgumentException. A numeric prefix falls back to the default host property.
     */
    public static String getThreatAnalyticsHostURI(String authToken) {
        String hostUrl;
        Matcher match = ThreatAnalyticsAgentConstants.KEY_PREFIX_PATTERN.matcher(authToken);
        String prefix = match.find() ? match.group(0) : null;
        if(prefix != null && StringUtils.isNumeric(prefix) == false) {
            DCHost dcHost = DCHost.valueOf(prefix.toUpperCase());
            hostUrl = AgentUtils.getProperty(dcHost.getHost());
        }else {
            hostUrl = AgentUtils.getProperty("log360.threat.host.url");
        }
        return hostUrl;
    }

    /**
     * This writes the given token's host into the shared cached host field, so later no-argument
     * host lookups return it without reloading. The cached dynamic URI is left unchanged.
     */
    public static String getThreatAnalyticsDynamicUri(String authToken) {
        threatAnalyticsHostURI =  getThreatAnalyticsHostURI(authToken);
        if(threatAnalyticsHostURI != null) {
             return threatAnalyticsHostURI + "/v2/getThreatAnalyticsDynamicData";
        }
        return null;
    }
}
