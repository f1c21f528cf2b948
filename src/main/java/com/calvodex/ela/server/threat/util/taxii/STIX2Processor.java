/*
 * Takes one indicator value from a STIX 2 indicator's pattern string and adds it to the server's
 * ThreatStore trees, using the same tree names as the STIX 1 path. processSTIXData pulls the first
 * bracketed type:value = 'x' comparison out of the pattern with INDICATOR_PATTERN, and
 * processIndicatorData routes it by object type to the IP, IP range or URL tree.
 */
package com.calvodex.ela.server.threat.util.taxii;

import com.calvodex.ela.server.threat.constants.MapName;
import com.calvodex.ela.server.threat.constants.ThreatConstants;
import com.calvodex.ela.server.threat.data.ThreatStore;
import com.calvodex.ela.server.threat.util.SubnetUtils;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class STIX2Processor {

    private static final Logger LOGGER = java.util.logging.Logger.getLogger ( STIX2Processor.class.getName ( ) );
    private static final Pattern INDICATOR_PATTERN = Pattern.compile ( "\\[(\\s)*(?<pattern>[^\\s]+?):value(\\s)*=(\\s)*'(?<value>[^\\s]+?)'(\\s)*]" );

    //Todo :: Need to handle the multiple conditions.
    public static void processSTIXData(Long serverId, JSONObject indicatorNode) {
        String indicatorType = null;
        String indicatorValue = null;

        // optString returns an empty string for a missing key, so an indicator without a pattern
        // is skipped; a pattern that does not match still reaches processIndicatorData with nulls,
        // which it ignores.
        String patternString = indicatorNode.optString ( "pattern" );
        if ( patternString != null && !patternString.equals ( "" ) ) {
            Matcher indicatorMatcher = INDICATOR_PATTERN.matcher ( patternString );
            if ( indicatorMatcher.find ( ) ) {
                indicatorType = indicatorMatcher.group ( "pattern" );
                indicatorValue = indicatorMatcher.group ( "value" );
            }
            processIndicatorData ( serverId, indicatorType, indicatorValue );
        }
    }

    public static void processIndicatorData(long serverId, String indicatorPattern, String indicatorValue) {
        if ( indicatorValue == null || indicatorPattern == null ) {
            return;
        }

        // Types are matched by substring in this order, so a type goes to the first test it
        // contains; domain names land in the URL tree like URLs, and other types such as ipv6-addr
        // are dropped.
        if ( indicatorPattern.contains ( "ipv4-addr" ) ) {
            processAddressProperties ( serverId, indicatorValue );
        } else if ( indicatorPattern.contains ( "domain-name" ) ) {
            processDomainNameProperties ( serverId, indicatorValue );
        } else if ( indicatorPattern.contains ( "url" ) ) {
            processURIObjectProperties ( serverId, indicatorValue );
        }
    }

    private static void processAddressProperties(Long serverId, String addressValue) {

        if ( null != addressValue ) {
            try {
                // A non-reserved value with '/' is stored as a low/high integer range; a plain
                // address is stored as its string in the IP tree, and an unparsable subnet is
                // logged and skipped.
                if ( !ThreatConstants.RESERVED_SUBNET.contains ( addressValue ) && addressValue.contains ( "/" ) ) {
                    SubnetUtils sub1 = new SubnetUtils ( addressValue );
                    sub1.setInclusiveHostCount ( true );
                    SubnetUtils.SubnetInfo subnetInfo = sub1.getInfo ( );
                    String treeNameSub = ThreatStore.getCreatorTaxiiTreeName ( serverId, MapName.IP_RANGE );
                    ThreatStore.getThreatStore ( ).put ( treeNameSub, subnetInfo.asInteger ( subnetInfo.getLowAddress ( ) ), subnetInfo.asInteger ( subnetInfo.getHighAddress ( ) ) );
                } else {
                    String treeNameIP = ThreatStore.getCreatorTaxiiTreeName ( serverId, MapName.IP );
                    ThreatStore.getThreatStore ( ).add ( treeNameIP, addressValue );
                }

            } catch (Exception e) {
                LOGGER.log ( Level.SEVERE, "Exception while processing STIX Data (IP Address)", e );
            }
        }
    }

    private static void processURIObjectProperties(Long serverId, String urlValue) {
        if ( urlValue != null ) {
            // One trailing slash is removed, matching how the STIX 1 path stores URLs.
            if ( urlValue.endsWith ( "/" ) ) {
                urlValue = urlValue.substring ( 0, urlValue.length ( ) - 1 );
            }
            String treeNameUrl = ThreatStore.getCreatorTaxiiTreeName ( serverId, MapName.URL );
            ThreatStore.getThreatStore ( ).add ( treeNameUrl, urlValue );
        }
    }

    private static void processDomainNameProperties(Long serverId, String domainName) {
        if ( domainName != null ) {
            String treeNameDn = ThreatStore.getCreatorTaxiiTreeName ( serverId, MapName.URL );
            ThreatStore.getThreatStore ( ).add ( treeNameDn, domainName );
        }
    }
}
