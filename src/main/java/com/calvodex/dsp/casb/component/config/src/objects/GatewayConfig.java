/*
 * Wraps one gateway configuration row handed in by the caller and reads its columns through typed
 * getters, with STATUS also offered as a parsed number. The only write, tcpPort(Integer), goes
 * through the owning gateway rather than through this row.
 */
package com.calvodex.dsp.casb.component.config.src.objects;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.casb.component.config.src.WebGateway;
import com.calvodex.dsp.casb.constants.enumeration.CasbAdsStatusCodes;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class GatewayConfig
{
	private static final Logger LOGGER = Logger.getLogger("CPLogger");

	private WebGateway webGateway 	= null;
	private Row gatewayConfigRow 	= null;


	/**
	 * The row is held by reference and not reloaded, so the getters show whatever state that Row
	 * object holds.
	 */
	public GatewayConfig(WebGateway webGateway, Row gatewayConfigRow)
	{
		this.gatewayConfigRow = gatewayConfigRow;
		this.webGateway = webGateway;
	}
	
	public Row row()
	{
		return this.gatewayConfigRow;
	}
	
	public Long configID()
	{
		return (Long) this.gatewayConfigRow.get("CONFIG_ID");
	}

	public Long sourceID()
	{
		return (Long) this.gatewayConfigRow.get("SOURCE_ID");
	}

	/**
	 * Unboxes the stored Boolean, so a null IS_ENABLED throws NullPointerException instead of
	 * giving false.
	 */
	public boolean isEnabled()
	{
		return (Boolean) this.gatewayConfigRow.get("IS_ENABLED");
	}

	public String alias()
	{
		return (String) this.gatewayConfigRow.get("ALIAS");
	}

	public String encApiKey()
	{
		return (String) this.gatewayConfigRow.get("ENC_API_KEY");
	}

	public String sourceName()
	{
		return (String) this.gatewayConfigRow.get("SOURCE_NAME");
	}

	public Integer proxyPort()
	{
		return (Integer) this.gatewayConfigRow.get("PROXY_PORT");
	}

	public Integer tcpPort()
	{
		return (Integer) this.gatewayConfigRow.get("TCP_PORT");
	}

	public String hostOS()
	{
		return (String) this.gatewayConfigRow.get("HOST_OS");
	}

	public Integer mitm()
	{
		return (Integer) this.gatewayConfigRow.get("MITM_NEW");
	}

	public Boolean tlsv1_0()
	{
		return (Boolean) this.gatewayConfigRow.get("TLSV1_0");
	}

	public Boolean tlsv1_1()
	{
		return (Boolean) this.gatewayConfigRow.get("TLSV1_1");
	}

	public Boolean tlsv1_2()
	{
		return (Boolean) this.gatewayConfigRow.get("TLSV1_2");
	}

	public Boolean tlsv1_3()
	{
		return (Boolean) this.gatewayConfigRow.get("TLSV1_3");
	}

	public Long agentUID()
	{
		return (Long) this.gatewayConfigRow.get("AGENT_UID");
	}

	public String status()
	{
		return (String) this.gatewayConfigRow.get("STATUS");
	}

	/**
	 * Parses STATUS as a Long, so "42" gives 42; a null or non-numeric value such as "abc" makes
	 * parseLong throw, the exception is logged at INFO and the UNKNOWN_ERROR code id is returned
	 * instead.
	 */
	public Long statusLong()
	{
		Long ret = CasbAdsStatusCodes.UNKNOWN_ERROR.id();
		try
		{
			ret = Long.parseLong(status());
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
		}
		return ret;
	}

	public Long agentStatusCode()
	{
		return (Long) this.gatewayConfigRow.get("AGENT_STATUS_CODE");
	}

	public Long proxyStatusCode()
	{
		return (Long) this.gatewayConfigRow.get("PROXY_STATUS_CODE");
	}

	public JSONObject getAsJSON()
	{
		return this.gatewayConfigRow.getAsJSON();
	}
 
	/**
	 * Writes the given port to TCP_PORT of DspWgServerConfig only when this row has no TCP port
	 * yet; a port that is already set is left as it is and nothing is written.
	 */
	public void tcpPort(Integer tcpPort) throws Exception
	{
		if(tcpPort() == null){
			this.webGateway.updateGatewayServer("DspWgServerConfig", new String[] {"TCP_PORT"}, new Object[] {tcpPort});
		}
	}
}
