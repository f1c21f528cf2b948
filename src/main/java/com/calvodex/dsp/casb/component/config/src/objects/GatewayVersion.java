package com.calvodex.dsp.casb.component.config.src.objects;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.casb.component.config.src.WebGateway;
import com.calvodex.dsp.casb.component.config.src.WebGatewayUtil;
import com.calvodex.dsp.casb.constants.enumeration.CasbAdsStatusCodes;
import com.calvodex.dsp.casb.constants.enumeration.CasbSyncType;
import com.calvodex.dsp.casb.constants.enumeration.MITMTypes;
import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpServerUtilsBase;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/**
 * Per-source update times for each sync type. The agent's reported versions are compared with
 * these times.
 */
public class GatewayVersion
{
	private WebGateway webGateway 	= null;
	private Row versionRow			= null;

	public GatewayVersion(WebGateway gateway)
	{
		this.webGateway = gateway;
		// Read once per object, so updates made after construction are not seen here.
		this.versionRow = WebGatewayUtil.getVersionRow(this.webGateway.config().sourceID());
	}

	public Row row()
	{
		return this.versionRow;
	}

	// api on this object to return the update time of different versions
	public Long caUpdateTime()
	{
		return (Long) this.versionRow.get("CA_UPDATE_TIME");
	}

	public Long ckUpdateTime()
	{
		return (Long) this.versionRow.get("CK_UPDATE_TIME");
	}

	public Long aaUpdateTime()
	{
		return (Long) this.versionRow.get("AA_UPDATE_TIME");
	}

	public Long abUpdateTime()
	{
		return (Long) this.versionRow.get("AB_UPDATE_TIME");
	}

	public Long policy1UpdateTime()
	{
		return (Long) this.versionRow.get("POLICY_1_UPDATE_TIME");
	}

	public Long policy2UpdateTime()
	{
		return (Long) this.versionRow.get("POLICY_2_UPDATE_TIME");
	}

	/**
	 * Returns the agent version, or null if none is stored
	 */
	public String agentVersion()
	{
		Object agentVersion = this.versionRow.get("AGENT_VERSION");
		// toString returns the text of whatever type is stored in the column.
		return agentVersion == null ? null : agentVersion.toString();
	}

	/**
	 * Returns the latest modification time of the general configuration
	 */
	public Long generalConfUpdateTime()
	{
		return (Long) this.versionRow.get("GENERAL_CONF_UPDATE_TIME");
	}

	/**
	 * returns the current version column modification time for the given sync type
	 */
	public Long getVersion(CasbSyncType syncType)
	{
		// Stays null for a null sync type or for any type without a case below. Callers skip such
		// entries.
		Long version = null;

		if(syncType != null)
		{
			switch(syncType)
			{
				case CA_CONF:
					version = this.caUpdateTime();
					break;

				case CK:
					version = this.ckUpdateTime();
					break;

				case AA:
					version = this.aaUpdateTime();
					break;

				case AB:
					version = this.abUpdateTime();
					break;

				case GENERAL:
					version = this.generalConfUpdateTime();
					break;

				case POLICY_1:
					version = this.policy1UpdateTime();
					break;
					
				case POLICY_2:
					version = this.policy2UpdateTime();
					break;


			}
		}

		return version;
	}

	/**
	 * returns the list of CasbSyncType modified on cp for the received modification times in the parameters
	 */
	public JSONArray getModifiedList(Map<String, String> parameters)
	{
		JSONArray modifiedList = new JSONArray();

		//will send general conf info everytime
		modifiedList.put(CasbSyncType.GENERAL);

		// Keys must be sync type names that CasbSyncType.getType accepts.
		Set<Map.Entry<String,String>> entrySet = parameters.entrySet();

		//find out the conf modified on cp by comparing the versions received and the current version
		for(Map.Entry<String, String> entry : entrySet)
		{
			Long receivedVersion 	= null;
			CasbSyncType syncType = CasbSyncType.getType(entry.getKey());
			Long currentVersion 	= getVersion(syncType);

			if(currentVersion != null)
			{
				// The value is looked up by the enum name. A missing or non-numeric value makes
				// Long.parseLong throw NumberFormatException to the caller. A mismatched GENERAL
				// entry adds GENERAL a second time.
				receivedVersion = Long.parseLong(parameters.get(syncType.name()));

				if((receivedVersion != null) && (currentVersion.longValue() != receivedVersion.longValue()))
				{
					//version mismatch - modified conf found on cp
					modifiedList.put(syncType);

					if(syncType.equals(CasbSyncType.CA_CONF))
					{
						// The CA file is sent with the CA conf only when MITM is not disabled. A
						// null MITM_NEW throws NullPointerException when unboxed.
						if(this.webGateway.config().mitm().intValue() != MITMTypes.DISABLE.value)
						{
							modifiedList.put(CasbSyncType.CA_FILE);
						}
					}
				}
			}
		}

		return modifiedList;
	}


	/**
	 * compares the versions received from the agent with the current versions. throws error if any mismatch
	 */
	public void matchVersion(Map<String, String> parameters) throws Exception
	{
		//version sync request received from agent
		this.webGateway.syncStatus().updateVersionSyncReq();

		// Same parsing rule as getModifiedList: a missing or non-numeric value throws
		// NumberFormatException.
		Set<Map.Entry<String,String>> entrySet = parameters.entrySet();

		for(Map.Entry<String, String> entry : entrySet)
		{
			CasbSyncType syncType 	= CasbSyncType.getType(entry.getKey());
			Long currentVersion 	= getVersion(syncType);

			if(currentVersion != null)
			{
				Long receivedVersion = Long.parseLong(parameters.get(syncType.name()));
				// The received version is recorded before comparing. Types handled before a
				// mismatch keep their new sync status, and the order follows the map's iteration.
				this.webGateway.syncStatus().updateSyncStatus(syncType, receivedVersion);

				if((currentVersion != null) && (receivedVersion != null) && !(currentVersion.longValue() == receivedVersion.longValue()))
				{
					//version mismatch - modified conf found in agent
					this.webGateway.syncStatus().updateMsg("Error in sync :: Version mismatch  for "+syncType);
					// The first mismatch aborts, so updateVersionSyncResp below is not reached for
					// this request.
					throw new IOException("Error in sync :: Version mismatch from Agent :"+this.webGateway.config().alias()+" for "+syncType);
				}
			}
		}

		// The waiting-for-HTTP-traffic status is logged only while the recorded version sync
		// response is still 0. A null value throws NullPointerException.
		if(this.webGateway.syncStatus().versionSyncResp().longValue() == 0L)
		{
			AdapterCpServerUtilsBase adsUtils = (AdapterCpServerUtilsBase) ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class);
			adsUtils.updateWgServerLog(this.webGateway, CasbAdsStatusCodes.WAITING_FOR_HTTP_TRAFFIC.id());
		}

		//version sync response success to agent
		this.webGateway.syncStatus().updateVersionSyncResp();
	}
}
