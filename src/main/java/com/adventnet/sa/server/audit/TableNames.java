/*
 * Maps each audited table to the column names used with it. Each constant carries a database table
 * name and must supply getColumnID. A constant may also override the getters for the name, status
 * and type columns. Where it does not, getColumnName gives CRIT_ID, getStatusColumn gives STATUS
 * and getTypeColumn gives TYPE.
 */
package com.adventnet.sa.server.audit;

public enum TableNames {
    LACRITERIA("LACriteria") {
        @Override
        public String getColumnName() {
            return "CRITERIA_NAME";
        }
        
        @Override
        public String getColumnID() {
            return "CRIT_ID";
        }
    }, NOTIFICATIONTYPE("NotificationType") {
        @Override
        public String getColumnName() {
            return "NOTIFNAME";
        }
        
        @Override
        public String getColumnID() {
            return "NOTIFID";
        }
        
        @Override
        public String getStatusColumn() {
            return "STATUS";
        }
    }, LACRITERIA2EXPRESSIONS("LACriteria2Expressions") {       
        @Override
        public String getColumnID() {
            return "CRIT_ID";
        }    
    }, SYSLOGFILTER("SyslogFilter") {
        @Override
        public String getColumnName() {
            return "NAME";
        }
        
        @Override
        public String getColumnID() {
            return "ID";
        }
        
        @Override
        public String getStatusColumn() {
            return "STATUS";
        }
    }, FILTER2CRITERIA("Filter2Criteria") {
        @Override
        public String getColumnID() {
            return "CRITERIAID";
        }
    }, REPORTCONFIG("ReportConfig") {
        @Override
        public String getColumnName() {
            return "PROFILENAME";
        }
        
        @Override
        public String getColumnID() {
            return "REPORTID";
        }
        
        @Override
        public String getStatusColumn() {
            return "STATUS";
        }
    }, REPORTCONFIGTORBBMAPPING("ReportConfigToRBBMapping") {
        @Override
        public String getColumnID() {
            return "REPORTID";
        }
    }, REPORTTASKINPUT("ReportTaskInput") {
        @Override
        public String getColumnID() {
            return "REPORTID";
        }
    }, HOSTS("Hosts") {
        @Override
        public String getColumnName() {
            return "HOST_NAME";
        }
        
        @Override
        public String getColumnID() {
            return "HOST_ID";
        }
    }, ARCHIVES("SysArchivedFiles") {       
        @Override
        public String getColumnName() {
            return "FILE_NAME";
        }
        
        @Override
        public String getColumnID() {
            return "AFID";
        }    
    }, FIMLOCATIONS("FIM_AgentRequest") {
        @Override
        public String getColumnID() {
            return "AGENT_ID";
        }
        @Override
        public String getColumnName() {
            return "AGENT_ID";
        } 
    }, FIMTEMPLATES("FIM_AgentTemplateMapping") {
        @Override
        public String getColumnID() {
            return "AGENT_ID";
        }
        @Override
        public String getColumnName() {
            return "AGENT_ID";
        } 
    }, SYSLOGSERVERS("SyslogServers") {
        @Override
        public String getColumnID() {
            return "SLID";
        }

        @Override
        public String getColumnName() {
            return "HOST_NAME";
        }

        // Unlike the default STATUS, this table's status is read from FIM_STATUS.
        @Override
        public String getStatusColumn() {
            return "FIM_STATUS";
        }

    },
    HOSTDETAILS("HostDetails") {
        @Override
        public String getColumnID() {
            return "HOST_ID";
        }

        // LOG_COLLECTION_STATUS serves as both the name and the status column for this table.
        @Override
        public String getColumnName() {
            return "LOG_COLLECTION_STATUS";
        }

        @Override
        public String getStatusColumn() {
            return "LOG_COLLECTION_STATUS";
        }

        // This override returns the same TYPE as the default, so every constant reports TYPE.
        @Override
        public String getTypeColumn() {
            return "TYPE";
        }

    },
    /**
     * Only the ID is overridden, so the name column resolves to CRIT_ID.
     */
    CLOUD_ACCOUNTS_VS_HOSTS("ITSCloudAccountsVsHosts") {
         @Override
        public String getColumnID() {
            return "UID";
        }

    };
    /**
     * Set once by the constructor from the string each constant passes in.
     */
    private String tableName = null;

    TableNames(String tableName) {
        this.tableName = tableName;
    }

    public String getTableNamefromTableNames() {
        return this.tableName;
    }
    
    /**
     * Inherited by the five constants that do not override it: LACRITERIA2EXPRESSIONS,
     * FILTER2CRITERIA, REPORTCONFIGTORBBMAPPING, REPORTTASKINPUT and CLOUD_ACCOUNTS_VS_HOSTS.
     */
    public String getColumnName()
    {
        return "CRIT_ID";
    }
    
    public String getStatusColumn()
    {
        return "STATUS";
    }
    
    /**
     * Abstract, so every constant is required to give its own ID column.
     */
    public abstract String getColumnID();
    
    public String getTypeColumn()
    {
        return "TYPE";
    }
}
