/*
 * Looks up and holds the CA row for a gateway, found through the CA ID on the gateway's client
 * certificate, and exposes its ID and name columns; update() reads the row again.
 */
package com.calvodex.dsp.casb.component.config.src.objects;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.casb.component.config.src.WebGateway;
import com.calvodex.dsp.casb.component.config.src.WebGatewayUtil;

public class GatewayCA
{
	private WebGateway webGateway 	= null;
	private Row caRow				= null;

	public GatewayCA(WebGateway gateway)
	{
		this.webGateway = gateway;
		this.update();
	}

	public void update()
	{
		this.caRow = WebGatewayUtil.getCARow(this.webGateway.clientCert().caID());
	}

	public Row row()
	{
		return this.caRow;
	}

	public Long caID()
	{
		return (Long) this.caRow.get("CA_ID");
	}

	public String caName()
	{
		return (String) this.caRow.get("CA_NAME");
	}
}
