/*
 * Caches connection settings for each collector, keyed by collector ID and read from that
 * collector's database row: scheme, host, display name, port, start ID, user name, access key and
 * a derived base URL. getManagedServerProperties loads a row by ID the first time an ID is asked
 * for and reuses the cached object afterwards. getManagedServerIdFromName checks cached entries by
 * host name before loading a row by host name and caching it under its CID. reinitialize drops all
 * entries or one, so the next lookup reads the row again. The time zone fields stay empty until
 * setManagedServerTimeZoneDetails fills them.
 */
package com.calvodex.ela.server.distributed;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.util.concurrent.ConcurrentHashMap;

public class ManagedServerProperties 
{
    /**
     * Not final, so reinitialize() can swap in a fresh empty map instead of clearing this one.
     */
    private static ConcurrentHashMap<Long, ManagedServerProperties> collectorValues =new ConcurrentHashMap<>();
    
    private final boolean useHTTPS;
    private final String hostName;
    private final String displayName;
    private final int portNumber;
    private final Long startID;
    private final String userName;
    private final String accessKey;
    private final String baseURL;
    /**
     * Unlike the other fields these are mutable, and they start as empty strings.
     */
    private String timeZone;
    private String timeZoneID;
    
    /**
     * The class lock stops two callers of this method from loading the same row at once, but
     * reinitialize and getManagedServerIdFromName do not take it. If the constructor throws,
     * nothing is cached and the exception reaches the caller.
     */
    public synchronized static ManagedServerProperties getManagedServerProperties(Long collectorID) throws DistributedSystemException.ManagedServerNotFoundException
    {
        if (collectorValues.get(collectorID)==null)
        {
            ManagedServerProperties managedServer = new ManagedServerProperties(collectorID);
            collectorValues.put(collectorID, managedServer);
        }
        return collectorValues.get(collectorID);
    }
    
    public static void reinitialize()
    {
        // Objects already handed out stay usable, but later lookups no longer find them and reload
        // from the database.
        collectorValues =new ConcurrentHashMap<>();
    }
    
    public static void reinitialize(Long collectorID)
    {
       collectorValues.remove(collectorID);
    }
    
    /**
     * Only a DataAccessException from the lookup becomes ManagedServerNotFoundException, e.g.
     * "Collector row not found for collectorID : 7".
     */
    private ManagedServerProperties(Long collectorID) throws DistributedSystemException.ManagedServerNotFoundException
    {
        Row collectorRow;
        try 
        {
            collectorRow =  DistributedSystemUtil.AdminServerUtil.getCollectorRowFromId(collectorID);
        }
        catch (DataAccessException dae)
        {
            throw new DistributedSystemException.ManagedServerNotFoundException("Collector row not found for " + "collectorID : "+collectorID);
        }
        
        this.useHTTPS=Boolean.parseBoolean(collectorRow.get("USEHTTPS").toString());
        this.hostName = collectorRow.get("HOSTNAME").toString();
        this.displayName = collectorRow.get("DISPLAYNAME").toString();
        // The row must hold WEBSERVERPORT as an Integer and START_ID as a Long, or these casts
        // throw ClassCastException.
        this.portNumber = (Integer) collectorRow.get("WEBSERVERPORT");
        this.startID = (Long) collectorRow.get("START_ID");
        this.userName = collectorRow.get("USERNAME").toString();
        this.accessKey = collectorRow.get("ACCESS_KEY").toString();

        this.baseURL = (useHTTPS ? "https://" : "http://") + hostName + ":" + portNumber + "/" + DistributedSystemProperties.getInstance().getApplicationContext();

        timeZone = "";
        timeZoneID = "";
    }

    /**
     * Same field mapping as the ID-based constructor, but it takes a row the caller already
     * fetched and throws no checked exception.
     */
    private ManagedServerProperties(Row collectorRow)
    {
        this.useHTTPS=Boolean.parseBoolean(collectorRow.get("USEHTTPS").toString());
        this.hostName = collectorRow.get("HOSTNAME").toString();
        this.displayName = collectorRow.get("DISPLAYNAME").toString();
        this.portNumber = (Integer) collectorRow.get("WEBSERVERPORT");
        this.startID = (Long) collectorRow.get("START_ID");
        this.userName = collectorRow.get("USERNAME").toString();
        this.accessKey = collectorRow.get("ACCESS_KEY").toString();
        this.baseURL = (useHTTPS ? "https://" : "http://") + hostName + ":" + portNumber + "/" + DistributedSystemProperties.getInstance().getApplicationContext();

        timeZone = "";
        timeZoneID = "";
    }

    public void setManagedServerTimeZoneDetails(String timeZone, String timeZoneID) {
        this.timeZone = timeZone;
        this.timeZoneID = timeZoneID;
    }
            
    public boolean isHttps() 
    {
        return useHTTPS;
    }
    public String getHostName() 
    {
        return hostName;
    }
    
    public String getDisplayName() 
    {
        return displayName;
    }

    public int getPortNumber() 
    {
        return portNumber;
    }

    public Long getStartID() 
    {
        return startID;
    }
    
    /**
     * The cached scan uses a case-sensitive equals on host name. On a miss, the row is fetched by
     * host name and stored under its CID with put, which replaces any cached entry for that CID. A
     * failed fetch throws DataAccessException unchanged.
     */
    public static Long getManagedServerIdFromName(String managedServerName) throws DataAccessException, DistributedSystemException.ManagedServerNotFoundException
    {
        
        for (Long collectorId: collectorValues.keySet())
        {
            ManagedServerProperties managedServerProperties=collectorValues.get(collectorId);
            if (managedServerProperties.getHostName().equals(managedServerName))
            {
                return collectorId;
            }
        }
        Row collectorRow = DistributedSystemUtil.AdminServerUtil.getCollectorRowFromHostName(managedServerName);
        collectorValues.put((Long)collectorRow.get("CID"), new ManagedServerProperties(collectorRow));
        return (Long)collectorRow.get("CID");
    }
    
    public String getUserName() 
    {
        return userName;
    }
    public String getAccessKey() 
    {
        return accessKey;
    }
    public String getBaseURL() 
    {
        return baseURL;
    }
    
    /**
     * This is the default path, used when no servlet path is given.
     */
    String getServletURL() 
    {
        return getBaseURL() + "/servlet/distributed";
    }

    String getServletURL(String servletURL) 
    {
        if (servletURL == null) {
            return getServletURL();
        }
        
        return getBaseURL()+servletURL;
    }

    public String getTimeZone()      {       return timeZone;        }

    public String getTimeZoneID()      {       return timeZoneID;      }
}
