/*
 * Builds the admin server's base URL and host name from the enterprise properties file, and keeps
 * a Log360 integration flag that is read from and written to the system configuration store.
 * getAdminServerProperties lazily creates one shared instance, and reinitialize drops it so that
 * the next call reads the file again. The integration flag is loaded on first read and written
 * back only when its value changes.
 */
package com.calvodex.ela.server.distributed;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.util.PropertiesFileUtil;

import java.io.IOException;
import java.util.Objects;
import java.util.Properties;

public class AdminServerProperties
{
    private static AdminServerProperties adminServerProperties;
    
    private String baseURL;
    private String hostName;
    private Boolean log360IntegrationStatus = null;
    
    static synchronized AdminServerProperties getAdminServerProperties() throws IOException
    {
        if(adminServerProperties == null)
        {
            adminServerProperties = new AdminServerProperties();
        }
        return adminServerProperties;
    }
    
    /**
     * The next getAdminServerProperties call builds a new instance from the current contents of
     * the properties file.
     */
    static void reinitialize()
    {
        adminServerProperties = null;
    }
    
    private AdminServerProperties() throws IOException
    {
        Properties enterpriseProperties = PropertiesFileUtil.getPropertiesFromFile(DistributedSystemConstants.Files.Enterprise.PATH);
        boolean useHTTPS = "https".equalsIgnoreCase(enterpriseProperties.getProperty("adminserver.webserver.protocol"));
        hostName = enterpriseProperties.getProperty("adminserver.hostname");
        String portNumber = enterpriseProperties.getProperty("adminserver.webserver.port");
        String context = enterpriseProperties.getProperty("context");
        baseURL = (useHTTPS ? "https://" : "http://") + hostName + ":" + portNumber + "/" + context;
    }
    
    String getBaseURL()
    {
        return baseURL;
    }
    
    String getServletURL()
    {
        return getBaseURL() + "/servlet/distributed";
    }
    
    /**
     * Appends the argument straight to the base URL with no separator, so the argument must start
     * with its own slash.
     */
    public String getServletURL(String servlet)
    {
         return baseURL+servlet;
    }

    public String getHostName() {
        return hostName;
    }
    
    /**
     * A null field means the flag has not been loaded yet. A missing configuration entry counts as
     * false, and only "true" in any letter case counts as true. The result is then cached until a
     * setter changes it.
     */
    public boolean isIntegratedToLog360()
    {
        if(Objects.isNull(log360IntegrationStatus))
        {
            String integrationStatus = (String) CommonUtil.getSysConfiguration("ADMIN_SERVER_LOG360_INTEGRATION_STATUS");
            if(Objects.isNull(integrationStatus))
            {
                log360IntegrationStatus = false;
            }
            else
            {
                log360IntegrationStatus = integrationStatus.equalsIgnoreCase("true");
            }
        }
        return log360IntegrationStatus;
    }
    public void setLog360IntegrationStatus(boolean log360IntegrationStatus) throws DataAccessException
    {
        // Writes to the store when nothing is cached yet or the new value differs, so setting an
        // unchanged value causes no database write.
        if(Objects.isNull(this.log360IntegrationStatus) || log360IntegrationStatus != this.log360IntegrationStatus)
        {
            CommonUtil.addorUpdateConfigurationForConfTable("SystemConfigurations","ADMIN_SERVER_LOG360_INTEGRATION_STATUS", String.valueOf(log360IntegrationStatus));
            this.log360IntegrationStatus = log360IntegrationStatus;
        }
    }

    /**
     * A null argument changes nothing. Any non-null text other than "true" (ignoring case) stores
     * false.
     */
    public void setLog360IntegrationStatus(String log360IntegrationStatus) throws DataAccessException
    {
        if(!Objects.isNull(log360IntegrationStatus))
        {
            setLog360IntegrationStatus(log360IntegrationStatus.equalsIgnoreCase("true"));
        }
    }
}
