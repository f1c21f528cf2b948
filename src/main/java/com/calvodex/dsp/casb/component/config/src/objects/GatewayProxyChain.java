/*
 * Loads a gateway's proxy-chain row once, keyed by the gateway config's source ID, and exposes its
 * ID, type and value columns.
 */
package com.calvodex.dsp.casb.component.config.src.objects;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.casb.component.config.src.WebGateway;
import com.calvodex.dsp.casb.component.config.src.WebGatewayUtil;

public class GatewayProxyChain
{
	private WebGateway webGateway 	= null;
	private Row proxyChainRow		= null;
	
	public GatewayProxyChain(WebGateway gateway)
	{
		this.webGateway = gateway;
		// The gateway's config() must be usable at construction; if the lookup gives null, each
		// column getter throws NullPointerException.
		this.proxyChainRow = WebGatewayUtil.getGatewayProxyChainRow(this.webGateway.config().sourceID());
	}
	
	public Row row()
	{
		return this.proxyChainRow;
	}
	
	public Long proxyChainID()
	{
		return (Long) this.proxyChainRow.get("PROXY_CHAIN_ID");
	}

	public String proxyChainType()
	{
		return (String) this.proxyChainRow.get("PROXY_TYPE");
	}

	public String proxyChainValue()
	{
		return (String) this.proxyChainRow.get("PROXY_VALUE");
	}
}
