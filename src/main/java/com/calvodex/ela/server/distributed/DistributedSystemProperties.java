/*
 * Lazily built, process-wide snapshot of this node's distributed role and sync configuration.
 * getInstance() creates it under LOCK on first use, and reinitialize() drops it so that the next
 * call reads everything again. The constructor treats the node as distributed only when the
 * enterprise file exists, then takes the role from server.type and loads the tables-to-sync data
 * once. The getters return these cached values, and nothing is recomputed after construction.
 */
package com.calvodex.ela.server.distributed;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.zoho.za.commons.utils.properties.PropertiesHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DistributedSystemProperties
{

    /**
     * Shared logger, also used by DistributedSystemFilter.
     */
    public static final Logger LOGGER = Logger.getLogger("Distributed"); //No I18N

    private static DistributedSystemProperties distributedSystemProperties;

    /**
     * True only once the constructor finishes without a caught exception; an invalid enterprise
     * file, an IO failure or a data access failure leaves it false.
     */
    private boolean distributedSystemPropertiesLoaded = false;

    private String buildNumber;

    private String dbType;
    private boolean isMsSql;

    private boolean distributedSystem;
    private boolean adminServer;
    /**
     * At most one of adminServer and managedServer becomes true, and neither does on a standalone
     * node or with an unrecognised server.type.
     */
    private boolean managedServer = false;
    /**
     * Set only for a managed server (server.type DS).
     */
    private Long startID;

    private Properties enterpriseProperties;
    private DataObject tablesToSyncDO;
    private ArrayList<String> tablesToSyncList;
    private LinkedHashMap<String,String> tablesToSyncMap;
    private HashMap<String, String> tablesToAddStartID;

    private String applicationContext;

    /**
     * Static, so reinitialize() does not reset it and it outlives any instance.
     */
    private static AtomicBoolean distributedListenerBound = new AtomicBoolean(false);

    private static final Object LOCK = new Object();

    public static DistributedSystemProperties getInstance()
    {
        synchronized (LOCK){
            if(distributedSystemProperties==null){
                distributedSystemProperties = new DistributedSystemProperties();
            }
            return distributedSystemProperties;
        }
    }

    /**
     * Does not rebuild anything itself; the next getInstance() builds a fresh instance from the
     * current file and database.
     */
    public static void reinitialize()
    {
        synchronized (LOCK) {
            distributedSystemProperties = null;
        }
    }

    private DistributedSystemProperties()
    {
        try {
            this.buildNumber = DistributedSystemUtil.getBuildNumber();

            this.dbType = System.getProperty("DBType"); //No I18N
            // Exact, case-sensitive match, so for example "MSSQL" gives false.
            this.isMsSql = "mssql".equals(dbType); //No I18N

            File enterpriseFile = new File(DistributedSystemConstants.Files.Enterprise.PATH);
            // The file's existence alone marks the node distributed; its contents are checked only
            // below.
            if (enterpriseFile.exists()) {
                this.distributedSystem = true;
            }

            if (distributedSystem) {
                this.enterpriseProperties = PropertiesHandler.getProperties(DistributedSystemConstants.Files.Enterprise.PATH);

                // a missing server.type falls through to the default branch
                switch (enterpriseProperties.getProperty("server.type", "")) {
                    case "AS":
                        this.adminServer = true;
                        break;
                    case "DS":
                        this.managedServer = true;
                        this.startID = DistributedSystemUtil.ManagedServerUtil.getStartID();
                        break;
                    default:
                        // Caught below: distributedSystem and enterpriseProperties stay set, while
                        // both role flags stay false and the table fields stay null.
                        throw new DistributedSystemException.InvalidEnterpriseFile("Missing property : server.type"); //No I18N
                }

                // The DataObject is read once, and the list, the map and the start-ID table set
                // are all derived from it.
                this.tablesToSyncDO = DistributedSystemUtil.getTablesToSyncDO();
                this.tablesToSyncList = DistributedSystemUtil.getTablesToSyncList(tablesToSyncDO);
                this.tablesToSyncMap = DistributedSystemUtil.getTablesToSyncMap(tablesToSyncDO);
                this.tablesToAddStartID = DistributedSystemUtil.getTablesToAddStartID(tablesToSyncDO);

                // Defaults to fw when the Context system property is absent.
                this.applicationContext = System.getProperty("Context", "fw"); //No I18N
            }

            distributedSystemPropertiesLoaded = true;

            LOGGER.log(Level.FINE, "DistributedSystemProperties : isMsSql = {0}, distributedSystem = {1}, adminServer = {2}, enterpriseProperties = {3}, tablesToSyncList = {4}", new Object[]{isMsSql, distributedSystem, adminServer, enterpriseProperties, tablesToSyncList});
        } catch (DataAccessException | DistributedSystemException.InvalidEnterpriseFile | IOException e) {
            DistributedSystemUtil.log("DistributedSystemProperties : Exception occurred during initialization", e); //No I18N
        }
    }

    /**
     * Separates a completed load from one cut short by an exception, which leaves some fields set
     * and others null.
     */
    boolean isDSPropertiesLoaded()
    {
        return distributedSystemPropertiesLoaded;
    }

    public boolean isDistributedServer()
    {
        return distributedSystem;
    }

    public boolean isAdminServer()
    {
        return adminServer;
    }

    public boolean isManagedServer()
    {
        return managedServer;
    }

    String getBuildNumber()
    {
        return buildNumber;
    }

    String getDbType()
    {
        return dbType;
    }

    boolean getIsMsSql(){
        return isMsSql;
    }

    public Properties getEnterpriseProperties()
    {
        return enterpriseProperties;
    }

    public Long getStartID()
    {
        return startID;
    }

    public DataObject getTablesToSyncDO()
    {
        return tablesToSyncDO;
    }

    public ArrayList<String> getTablesToSyncList(){
        return tablesToSyncList;
    }

    public LinkedHashMap<String, String> getTablesToSyncMap()
    {
        return tablesToSyncMap;
    }

    HashMap<String, String> getTablesToAddStartID()
    {
        return tablesToAddStartID;
    }

    String getApplicationContext()
    {
        return applicationContext;
    }

    boolean isDistributedListenerBound()
    {
        return distributedListenerBound.get();
    }

    /**
     * One-way: nothing here clears the flag again.
     */
    void setDistributedListenerBound()
    {
        distributedListenerBound.set(true);
    }

}
