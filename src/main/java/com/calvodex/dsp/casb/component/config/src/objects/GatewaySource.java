/*
 * Fetches a gateway's source details once through CasbSourceManager, keyed by the config's source
 * ID, and keeps two rows from the result. The general source row supplies the ID and name, and the
 * CASB-specific row supplies the GUID, the two flags and the status message.
 */
package com.calvodex.dsp.casb.component.config.src.objects;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.casb.component.config.src.CasbSourceManager;
import com.calvodex.dsp.casb.component.config.src.WebGateway;

import org.json.JSONObject;

public class GatewaySource
{
	private WebGateway webGateway 	= null;
	private Row sourceRow			= null;
	private Row casbSourceRow		= null;

	public GatewaySource(WebGateway gateway)
	{
		this.webGateway = gateway;
		init();
	}

	private void init()
	{
		JSONObject casbSourceDetails = CasbSourceManager.getSourceDetails(this.webGateway.config().sourceID());
		// opt gives null for a missing key, so an absent table leaves its row null, and only the
		// getters reading that row then throw NullPointerException.
		this.sourceRow 		= (Row) casbSourceDetails.opt("DspSources");
		this.casbSourceRow 	= (Row) casbSourceDetails.opt("DspCasbSource");
	}

	public Long sourceID()
	{
		return (Long) this.sourceRow.get("SOURCE_ID");
	}

	public String sourceName()
	{
		return (String) this.sourceRow.get("SOURCE_NAME");
	}

	public String objectGUID()
	{
		return (String) this.casbSourceRow.get("OBJECT_GUID");
	}

	public Boolean isAuthenticationRequired()
	{
		return (Boolean) this.casbSourceRow.get("IS_AUTHENTICATION_REQUIRED");
	}

	public Boolean isDefaultCasbSource()
	{
		return (Boolean) this.casbSourceRow.get("IS_DEFAULT_CASB_SOURCE");
	}

	public String statusMessage()
	{
		return (String) this.casbSourceRow.get("STATUS_MESSAGE");
	}
}
