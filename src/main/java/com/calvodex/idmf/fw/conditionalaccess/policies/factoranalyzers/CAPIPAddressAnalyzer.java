/*
 * Decides whether the current request's client address satisfies an IP-based conditional access
 * factor, stored as JSON text in IDMFConditionalAccessFactorsConfiguration under one factor tag
 * id. createCondition writes that JSON as a new row, and getConditionDetails reads it back and
 * wraps it under FACTOR_VALUES. isMatches and setUsageStatisticsData both build on
 * getConditionDetails. isMatches takes the address from the parsed request and checks it through
 * IPAddressMatcher against static patterns and ranges, VPN servers and proxy servers, with
 * matchesIPRange walking the range list. Failures are logged and read as no match.
 */
package com.calvodex.idmf.fw.conditionalaccess.policies.factoranalyzers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.idmf.fw.conditionalaccess.policies.CAPUtil;
import com.calvodex.idmf.fw.conditionalaccess.policies.ConditionalAccessRequestWrapper;
import com.calvodex.idmf.fw.util.IPAddressMatcher;

import java.net.InetAddress;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CAPIPAddressAnalyzer implements CAPFactorAnalyzerInterface
{
	private static Logger logger = Logger.getLogger(CAPIPAddressAnalyzer.class.getName());
	/**
	 * Key of the configuration row this analyzer reads and reports, fixed at construction.
	 */
	private Integer factorTagId;

	/**
	 * Key names inside the FACTOR_VALUES JSON; toString yields the constant's name, which is the
	 * exact key looked up.
	 */
	private enum IP_CONSTANTS
	{
		IS_STATIC_IP_ENABLED, STATIC_IP_DETAILS, IP_RANGES, RANGE_START, RANGE_END, IP_PATTERNS, IS_TRUSTED, IS_PROXY_ENABLED, PROXY_SERVERS, IS_VPN_ENABLED, VPN_SERVERS
	}

	public CAPIPAddressAnalyzer(Integer factorTagId)
	{
		this.factorTagId = factorTagId;
	}

	@Override
	public JSONObject getConfigurationDetails()
	{
		return null;
	}

	/**
	 * @return JSONObject containing conditionDetails as FACTOR_VALUES, holding
	 *         IS_STATIC_IP_ENABLED, STATIC_IP_DETAILS (IS_TRUSTED, IP_RANGES with
	 *         RANGE_START/RANGE_END, comma separated IP_PATTERNS), IS_PROXY_ENABLED,
	 *         PROXY_SERVERS, IS_VPN_ENABLED and VPN_SERVERS;
	 *         null if not configured or in error case
	 */
	@Override
	public JSONObject getConditionDetails()
	{
		try
		{
			// Looks up the row for this factor tag; getFirstRow gives null when none exists, which
			// leads to the null return below.
			Criteria criteria = new Criteria(new Column("IDMFConditionalAccessFactorsConfiguration", "FACTOR_TAG_ID"), factorTagId, QueryConstants.EQUAL);
			DataObject dob = CommonUtil.getPersistenceLite().get("IDMFConditionalAccessFactorsConfiguration", criteria);
			Row row = dob.getFirstRow("IDMFConditionalAccessFactorsConfiguration");
			if (row == null)
			{
				return null;
			}
			JSONObject conditionaDetails = new JSONObject();

			// FACTOR_VALUES is stored as JSON text, so a malformed string throws here and the
			// method logs it and returns null.
			conditionaDetails.put("FACTOR_VALUES", new JSONObject((String) row.get("FACTOR_VALUES")));
			return conditionaDetails;
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Exception", e);
		}
		return null;
	}

	@Override
	public Object createCondition(DataObject dataObject, JSONObject details) throws DataAccessException
	{
		// No FACTOR_TAG_ID is set here, so the returned value is whatever the row holds after
		// addRow; details is stored verbatim as text.
		Row row = new Row("IDMFConditionalAccessFactorsConfiguration");
		row.set("FACTOR_VALUES", details.toString());
		dataObject.addRow(row);
		return row.get("FACTOR_TAG_ID");
	}

	@Override
	public boolean isMatches()
	{
		try
		{
			JSONObject configDetails = getConditionDetails();
			if (configDetails == null)
			{
				return false;
			}
			JSONObject ipDetails = configDetails.getJSONObject("FACTOR_VALUES");
			boolean isStaticIPEnabled = ipDetails.optBoolean(IP_CONSTANTS.IS_STATIC_IP_ENABLED.toString());
			// When static IP is off, an empty object makes the trust flag false and the pattern
			// and range lookups empty. When it is on but STATIC_IP_DETAILS is missing, the next
			// optBoolean call throws and the catch returns false.
			JSONObject staticIPDetails = isStaticIPEnabled ? ipDetails.optJSONObject(IP_CONSTANTS.STATIC_IP_DETAILS.toString()) : new JSONObject();
			boolean staticIPTrust = staticIPDetails.optBoolean(IP_CONSTANTS.IS_TRUSTED.toString());

			boolean isProxyEnabled = ipDetails.optBoolean(IP_CONSTANTS.IS_PROXY_ENABLED.toString());
			boolean isVPNEnabled = ipDetails.optBoolean(IP_CONSTANTS.IS_VPN_ENABLED.toString());

			// A missing key gives an empty string, which split turns into a one-element array
			// holding "".
			String[] proxyIPs = ipDetails.optString(IP_CONSTANTS.PROXY_SERVERS.toString()).split(",");
			String[] vpnIPs = ipDetails.optString(IP_CONSTANTS.VPN_SERVERS.toString()).split(",");

			JSONArray ipRanges = staticIPDetails.optJSONArray(IP_CONSTANTS.IP_RANGES.toString());
			String[] individualIPs = staticIPDetails.optString(IP_CONSTANTS.IP_PATTERNS.toString()).split(",");

			ConditionalAccessRequestWrapper parsedRequest = CAPUtil.getParsedRequest();
			InetAddress inetAddress = parsedRequest.getRemoteAddress();

			// Only when proxy and static IP are both on is the address resolved again by handing
			// the proxy list to the request wrapper; otherwise the raw remote address is used.
			if (isProxyEnabled && isStaticIPEnabled)
			{
				inetAddress = parsedRequest.getRemoteAddress(proxyIPs);
			}

			IPAddressMatcher matcher = IPAddressMatcher.getMatcherByAddress(inetAddress);

			// Three clauses are ORed. Static: with IS_TRUSTED true it holds when the address hits
			// a pattern or a range, and with IS_TRUSTED false it holds when the address hits none.
			// VPN: the address is among VPN_SERVERS. Proxy: the address is among PROXY_SERVERS,
			// checked only when static IP is off or no custom IP header is configured.
			return (isStaticIPEnabled && (staticIPTrust == (matcher.matches(individualIPs) || matchesIPRange(ipRanges, matcher)))) || (isVPNEnabled && matcher.matches(vpnIPs)) || (isProxyEnabled && (!isStaticIPEnabled || !parsedRequest.isCustomIPHeaderConfigured()) && matcher.matches(proxyIPs));
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Exception", e);
		}
		return false;
	}

	@Override
	public Integer getFactorTagId()
	{
		return factorTagId;
	}

	/**
	 * @return boolean specifies whether request IP is in any of the given ranges or not.
	 *         "RANGE_START":refers start IP range,
	 *         "RANGE_END":refers end Ip range
	 */
	private boolean matchesIPRange(JSONArray ipRangesArray, IPAddressMatcher matcher)
	{
		try
		{
			if (ipRangesArray != null)
			{
				// Returns true at the first range whose RANGE_START and RANGE_END bounds match; a
				// null array, no matching range, or an element that is not a JSONObject ends in
				// false.
				for (int i = 0; i < ipRangesArray.length(); i++)
				{
					JSONObject ipRange = (JSONObject) ipRangesArray.get(i);
					String rangeStart = ipRange.optString(IP_CONSTANTS.RANGE_START.toString());
					String rangeEnd = ipRange.optString(IP_CONSTANTS.RANGE_END.toString());
					if (matcher.matchesIPRange(rangeStart, rangeEnd))
					{
						return true;
					}
				}
			}
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Exception", e);
		}
		return false;
	}

	@Override
	public void setUsageStatisticsData(Properties usageProp)
	{
		JSONObject conditionDetails = getConditionDetails();
		if (conditionDetails != null)
		{
			JSONObject ipDetails = conditionDetails.getJSONObject("FACTOR_VALUES");
			// Flags absent from the stored JSON are recorded as false by optBoolean.
			usageProp.put("STATIC_IP_ENABLED", ipDetails.optBoolean(IP_CONSTANTS.IS_STATIC_IP_ENABLED.toString()));
			usageProp.put("PROXY_IP_ENABLED", ipDetails.optBoolean(IP_CONSTANTS.IS_PROXY_ENABLED.toString()));
			usageProp.put("VPN_IP_ENABLED", ipDetails.optBoolean(IP_CONSTANTS.IS_VPN_ENABLED.toString()));
		}
	}
}
