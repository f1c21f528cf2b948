/*
 * Caches per-agent authentication data from the DspAgentMSIDetails table, keyed by AGENT_MSI_ID: a
 * UID string and a new-agent flag. Building the singleton preloads both static maps with one query
 * each. The getters then serve from the maps and, on a miss, run a single-row query and store the
 * result. The setters write the row through persistence before touching the map. The value "0" in
 * AgentBasedUID marks an agent without a UID: clearAgentBasedUID writes it, hasAgentBasedUID
 * reports false for it, and regenrateAgentBasedUID replaces only that value with a fresh Base64
 * AES key.
 */
package com.calvodex.dsp.framework.agent.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.FAPPersUtil;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class AgentServerAuthentication {
	
	private static Logger logger = Logger.getLogger(AgentServerAuthentication.class.getName());
	
	/**
	 * A 256-bit key is 32 raw bytes, which Base64 encodes to a 44-character string (4 × ceil(32/3)
	 * = 44, padding included).
	 */
	private static final int AES_KEY_SIZE = 256;
	/**
	 * Read once at class load. getAgentInstallationKey re-reads the parameter only while this is
	 * null, and setAgentInstallationKey overwrites it.
	 */
	private static String agentInstallationKey = FAPPersUtil.getSyMParameter("AgentInstallationKey");
	/**
	 * Read from the system parameters once at class load and exposed directly as a public static
	 * field.
	 */
	public static String passkey = FAPPersUtil.getSyMParameter("passKey");
	
	/**
	 * AGENT_MSI_ID to AgentBasedUID; a cached "0" means the agent currently has no UID.
	 */
	private static HashMap<Long,String> agentAuthIDMap = new HashMap<Long,String>();
	/**
	 * AGENT_MSI_ID to NewAgentStatus; filled at construction, then on lookup misses and by
	 * setNewAgentStatus.
	 */
	private static HashMap<Long,Boolean> newAgentMap = new HashMap<Long,Boolean>();

	private static volatile AgentServerAuthentication instance = null;

	/**
	 * Double-checked locking: the volatile field lets the unlocked first check see a fully
	 * constructed instance, and the locked second check stops two racing threads from both
	 * constructing one.
	 */
	public static AgentServerAuthentication getInstance() {
		if (instance == null)	{
			synchronized (AgentServerAuthentication.class) {
				if (instance == null)	{
					instance = new AgentServerAuthentication();
				}
			}
		}
		return instance;
	}
  
	/**
	 * Both caches are loaded here, once per singleton, before any instance method can run.
	 */
	private AgentServerAuthentication() {
		loadAgentAuthIDMap();
		loadNewAgentMap();
	}

	private static void loadAgentAuthIDMap()	{
		// Skips the query when the map already has entries.
		if (agentAuthIDMap.isEmpty())	{
			try	{
				SelectQuery selectQuery = new SelectQueryImpl(new Table("DspAgentMSIDetails"));		
				selectQuery.addSelectColumn(Column.getColumn("DspAgentMSIDetails", "AGENT_MSI_ID"));
				selectQuery.addSelectColumn(Column.getColumn("DspAgentMSIDetails", "AgentBasedUID"));
			 
				// A failed query is logged and leaves the map empty or partly filled. Later
				// lookups then fall back to per-agent queries.
				DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
				if (!dataObject.isEmpty()) {
					Iterator rows = dataObject.getRows("DspAgentMSIDetails");
					while (rows.hasNext()) {
						Row row = (Row)rows.next();
						agentAuthIDMap.put((Long)row.get("AGENT_MSI_ID"), (String)row.get("AgentBasedUID"));
					}//End of while loop
				}
			}
			catch(Exception e)	{
				logger.log(Level.SEVERE, "cannot load AgentAuthIDMap ", e);
			}
		}
	}
	
	private static void loadNewAgentMap()	{
		if (newAgentMap.isEmpty())	{
			try	{				
				SelectQuery selectQuery = new SelectQueryImpl(new Table("DspAgentMSIDetails"));		
				selectQuery.addSelectColumn(Column.getColumn("DspAgentMSIDetails", "AGENT_MSI_ID"));
				selectQuery.addSelectColumn(Column.getColumn("DspAgentMSIDetails", "NewAgentStatus"));
				 
				DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
				if (!dataObject.isEmpty()) {
					Iterator rows = dataObject.getRows("DspAgentMSIDetails");
					while (rows.hasNext()) {
						Row row = (Row)rows.next();
						newAgentMap.put((Long) row.get("AGENT_MSI_ID"),(Boolean)row.get("NewAgentStatus"));
					}
				}				   
			}
			catch(Exception e)	{
				logger.log(Level.SEVERE, "Exception: cannot get NewAgentStatus from table", e);
			}
		}
	}
	
	/**
	 * Each call seeds a new SecureRandom and returns a fresh Base64-encoded AES key.
	 */
	public synchronized String generateKey() throws Exception	{  
		KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
		SecureRandom secRandom = new SecureRandom();
		keyGenerator.init(AES_KEY_SIZE,secRandom);
		SecretKey key = keyGenerator.generateKey();
		return convertSecretKeyToString(key);
	}
	
	private static String convertSecretKeyToString(SecretKey secretKey)	{
		byte[] rawData = secretKey.getEncoded();
		return Base64.getEncoder()
				.encodeToString(rawData);
	}
	
	/**
	 * The field is assigned before the parameter write. If the write throws, the in-memory key
	 * already holds the new value but the method returns false.
	 */
	public boolean setAgentInstallationKey(String generatedAgentInstallationKey)	{
		try	{
			agentInstallationKey = generatedAgentInstallationKey;
			FAPPersUtil.updateSyMParameter("AgentInstallationKey",agentInstallationKey);
			return true;
		}
		catch(Exception e)	{
			logger.log(Level.SEVERE, "cannot set Agent Installation Key"+e);
		}

		return false;
	}
	
	/**
	 * Returns null if the parameter was absent at class load and is still absent now. Lookup
	 * errors are logged, and the current field value is returned.
	 */
	public String getAgentInstallationKey()	{
		try	{
			if (agentInstallationKey == null)		{
				agentInstallationKey = FAPPersUtil.getSyMParameter("AgentInstallationKey");
			}
		}
		catch(Exception e)	{
			logger.log(Level.SEVERE, "cannot get Agent Installation Key"+e);
		}
		return agentInstallationKey;
	}
	
	/**
	 * A cache hit returns at once. On a miss the row is queried and its flag cached. A missing row
	 * or a failed query returns false and caches nothing.
	 */
	public boolean getNewAgentStatus(long agentID)	{
		boolean agentStatusInfo = false;
		if(newAgentMap.containsKey(agentID))	{
			agentStatusInfo = newAgentMap.get(agentID);
		}
		else	{
			try	{   
				Column col = Column.getColumn("DspAgentMSIDetails", "AGENT_MSI_ID");
				// Every per-agent method in this class uses this same column, value and comparator
				// 0 to select the agent's row.
				Criteria criteria = new Criteria(col,agentID,0);
				DataObject agentParamDO = CommonUtil.getPersistence().get("DspAgentMSIDetails", criteria);
				if (!agentParamDO.isEmpty())	{
					Row agentParamRow = agentParamDO.getFirstRow("DspAgentMSIDetails");
					agentStatusInfo = (Boolean) agentParamRow.get("NewAgentStatus");
					newAgentMap.put(agentID, agentStatusInfo);
				}
			}
			catch(Exception e)	{
				logger.log(Level.SEVERE, "Exception: cannot get NewAgentStatus from table", e);
			}
		}
		return agentStatusInfo;
	}
	
	/**
	 * Only ever sets the flag to true. The cache changes only after the persistence update
	 * returns, and an agent with no row is left untouched.
	 */
	public void setNewAgentStatus(long agentID)	{
		try	{               
			Column col = Column.getColumn("DspAgentMSIDetails", "AGENT_MSI_ID");
			Criteria criteria = new Criteria(col,agentID,0);
			DataObject agentParamDO = CommonUtil.getPersistence().get("DspAgentMSIDetails", criteria);
			if (!agentParamDO.isEmpty())	{
				Row agentParamRow = agentParamDO.getFirstRow("DspAgentMSIDetails");
				agentParamRow.set("NewAgentStatus", true);
				agentParamDO.updateRow(agentParamRow);
				CommonUtil.getPersistence().update(agentParamDO);
				newAgentMap.put(agentID, true);
			}
		}
		catch(Exception e)	{
			logger.log(Level.SEVERE, "Exception: cannot set NewAgentStatus to table", e);
		}
	}
	
	/**
	 * A cached "0" is never returned from the cache. It forces a fresh row read, whose value
	 * (possibly still "0") replaces the cached one. Returns "" when the agent has no row or the
	 * query fails.
	 */
	public String getAgentBasedUID(Long agentID)	{
		String AgentBasedUID = "";
		if(agentAuthIDMap.containsKey(agentID) && !agentAuthIDMap.get(agentID).equals("0"))	{
			AgentBasedUID = agentAuthIDMap.get(agentID);
		}
		else	{
			try	{
				Column col = Column.getColumn("DspAgentMSIDetails", "AGENT_MSI_ID");
				Criteria criteria = new Criteria(col,agentID,0);
				DataObject agentParamDO = CommonUtil.getPersistence().get("DspAgentMSIDetails", criteria);
				if (!agentParamDO.isEmpty())	{
					Row agentParamRow = agentParamDO.getFirstRow("DspAgentMSIDetails");
					AgentBasedUID = (String) agentParamRow.get("AgentBasedUID");
					agentAuthIDMap.put(agentID, AgentBasedUID);
				}
			}
			catch(Exception e)	{
				logger.log(Level.SEVERE, "Exception: cannot get AgentBasedUID from table", e);
			}
		}
		return AgentBasedUID;
	}
  
	
	/**
	 * Writes a new key only when the stored UID is "0". An existing UID is kept, and an agent with
	 * no row is a no-op. The database row is updated before the cache.
	 */
	public void regenrateAgentBasedUID(Long agentID)	
	{
		try	{
			Column col = Column.getColumn("DspAgentMSIDetails", "AGENT_MSI_ID");
			Criteria criteria = new Criteria(col,agentID,0);
			DataObject agentParamDO = CommonUtil.getPersistence().get("DspAgentMSIDetails", criteria);
			if (!agentParamDO.isEmpty())	{
				Row agentParamRow = agentParamDO.getFirstRow("DspAgentMSIDetails");
				String AgentBasedUID = (String) agentParamRow.get("AgentBasedUID");
				// The check uses the database value, not the cache, so a stale cached UID cannot
				// block regeneration.
				if(AgentBasedUID.equals("0"))	{
					AgentBasedUID = generateKey();
					agentParamRow.set("AgentBasedUID", AgentBasedUID);
					agentParamDO.updateRow(agentParamRow);
					CommonUtil.getPersistence().update(agentParamDO);
					agentAuthIDMap.put(agentID, AgentBasedUID);
				}
			}
		}
		catch(Exception e)	{
			logger.log(Level.SEVERE, "Exception: cannot regenrate AgentBasedUID from table", e);
		}
	}
	
	/**
	 * Defaults to true, so an agent with no row, or a failed query, counts as having a UID. Only a
	 * stored "0" gives false.
	 */
	public boolean hasAgentBasedUID(Long agentID)	{
		boolean hasAgentBasedUID = true;
		if(agentAuthIDMap.containsKey(agentID))	{
			if(agentAuthIDMap.get(agentID).equals("0"))	{
				hasAgentBasedUID = false;
			}
		}
		else	{
			try	{
				Column col = Column.getColumn("DspAgentMSIDetails", "AGENT_MSI_ID");
				Criteria criteria = new Criteria(col,agentID,0);
				DataObject agentParamDO = CommonUtil.getPersistence().get("DspAgentMSIDetails", criteria);
				if (!agentParamDO.isEmpty())	{
					Row agentParamRow = agentParamDO.getFirstRow("DspAgentMSIDetails");
					// toString stores the column value in the String form the cache and the "0"
					// check expect.
					agentAuthIDMap.put(agentID, agentParamRow.get("AgentBasedUID").toString());
					if(agentAuthIDMap.get(agentID).equals("0"))	{
						hasAgentBasedUID = false;
					}
				} 
			}
			catch(Exception e)	{
				logger.log(Level.SEVERE, "Exception: cannot get hasAgentBasedUID from table", e);
			}
		}
		return hasAgentBasedUID;  
	}
	
	/**
	 * Writing "0" to both the row and the cache makes hasAgentBasedUID return false and lets
	 * regenrateAgentBasedUID issue a new key.
	 */
	public void clearAgentBasedUID(Long agentID)	{
		try	{
			Column col = Column.getColumn("DspAgentMSIDetails", "AGENT_MSI_ID");
			Criteria criteria = new Criteria(col,agentID,0);
			DataObject agentParamDO = CommonUtil.getPersistence().get("DspAgentMSIDetails", criteria);
			if (!agentParamDO.isEmpty())	{
				Row agentParamRow = agentParamDO.getFirstRow("DspAgentMSIDetails");
				agentParamRow.set("AgentBasedUID", "0");
				agentParamDO.updateRow(agentParamRow);
				CommonUtil.getPersistence().update(agentParamDO);
				agentAuthIDMap.put(agentID, "0");
			}
		}
		catch(Exception e)	{
			logger.log(Level.SEVERE, "Exception: cannot set AgentBasedUID from table", e);
		}
	}
}
