/*
 * Loads a gateway's client-certificate row once, keyed by the gateway config's source ID, and
 * exposes its columns through typed getters.
 */
package com.calvodex.dsp.casb.component.config.src.objects;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.casb.component.config.src.WebGateway;
import com.calvodex.dsp.casb.component.config.src.WebGatewayUtil;

public class GatewayClientCert
{
	private WebGateway webGateway 	= null;
	private Row certRow				= null;

	public GatewayClientCert(WebGateway gateway)
	{
		this.webGateway = gateway;
		// The row is fetched only here, so later changes in storage are not seen through this
		// object; if the lookup gives null, each column getter throws NullPointerException.
		this.certRow = WebGatewayUtil.getCertRow(this.webGateway.config().sourceID());
	}

	public Row row()
	{
		return this.certRow;
	}

	public Long caID()
	{
		return (Long) this.certRow.get("CA_ID");
	}

	public String certSignatureAlgo()
	{
		return (String) this.certRow.get("CERT_SIGNATURE_ALGO");
	}

	public Integer certKeySize()
	{
		return (Integer) this.certRow.get("CERT_KEYSIZE");
	}

	public Integer certExpiryDate()
	{
		return (Integer) this.certRow.get("CERT_EXPIRY_DATE_MONTHCOUNT");
	}

	public Integer trustCA()
	{
		return (Integer) this.certRow.get("TRUST_CA");
	}

	public Integer trustCertExpiry()
	{
		return (Integer) this.certRow.get("TRUST_CERT_EXPIRY");
	}

	public Integer trustHostname()
	{
		return (Integer) this.certRow.get("TRUST_HOSTNAME");
	}
}
