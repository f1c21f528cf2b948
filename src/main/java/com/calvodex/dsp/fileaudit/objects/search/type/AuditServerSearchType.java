/*
 * Describes each kind of file-server search as a base table, a Criteria and a list of joins, plus
 * a count column and a flag telling whether the results are configured servers. The configured
 * searches start from DspServerConfig and count FILE_SERVER_ID. The two non-configured searches
 * switch the base table to DspComputerGeneralDetails, count COMPUTER_ID and turn the flag to
 * false. A caller should take the base table, joins and criteria from the same constant, because
 * each criteria reads only tables that its own base table and joins bring in.
 */
package com.calvodex.dsp.fileaudit.objects.search.type;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.calvodex.dsp.fileaudit.objects.search.query.AuditServerSearchQuery;
import com.calvodex.dsp.framework.constants.DspSourceConstants;
import com.calvodex.dsp.framework.constants.ServerConfigConstants;

import java.util.ArrayList;

/*
 * Enum defines the types of Server Searches that are needed and contains 
 * the table, criteria and join clauses that is needed to perform the search
 */
public enum AuditServerSearchType {

	ALL_CONFIGURED_SERVERS{
		@Override
        public Criteria getCriteria(AuditServerSearchQuery searchObject) {
			Criteria criteria;
			// Only DspServerConfig columns are tested: MACHINE_TYPE is compared with comparator
			// code 9 against the node machine types from ServerConfigConstants.
			criteria = new Criteria(Column.getColumn("DspServerConfig", "MACHINE_TYPE"), ServerConfigConstants.getPossibleNodeMachineTypes(),9);
			return criteria;
		}
         
         @Override
         public ArrayList<Join> getJoin() {
        	 // Returns null rather than an empty list, so callers must check for null before
        	 // iterating the joins.
        	 return null;
        }
    },
    
	ALL_CONFIGURED_WORKGROUP_SERVERS {
        @Override
        public Criteria getCriteria(AuditServerSearchQuery searchObject) {
            Criteria criteria;
            // Filters on SOURCE_TYPE_ID of DspSources, which is only available through the join
            // this constant returns.
            criteria = new Criteria(Column.getColumn("DspSources", "SOURCE_TYPE_ID"),DspSourceConstants.SourceType.WORKGROUP,0);
            return criteria;
        }

        @Override
        public ArrayList<Join> getJoin() {
            ArrayList<Join> joinList = new ArrayList<Join>();
            joinList.add(new Join("DspServerConfig", "DspSources", new String[] {"SOURCE_ID"}, new String[] {"SOURCE_ID"}, 2));
            return joinList;
        }
    },
	
    ALL_CONFIGURED_DOMAIN_SERVERS {
        @Override
        public Criteria getCriteria(AuditServerSearchQuery searchObject) {
            Criteria criteria = new Criteria(Column.getColumn("DspSources", "SOURCE_TYPE_ID"),DspSourceConstants.SourceType.DOMAIN,0);
            // Domain servers are narrowed with the non-configured machine-type combination and
            // comparator 9. ALL_CONFIGURED_FILE_SERVERS_FOR_SOURCE instead uses the configured
            // combination with comparator 8.
            criteria = criteria.and(Column.getColumn("DspServerConfig", "MACHINE_TYPE"), ServerConfigConstants.getPossibleCombinationForNonConfiguredServers(searchObject.getMachineType()), 9);
            return criteria;
        }
        @Override
        public ArrayList<Join> getJoin() {
            ArrayList<Join> joinList = new ArrayList<Join>();
            joinList.add(new Join("DspServerConfig", "DspSources", new String[] {"SOURCE_ID"}, new String[] {"SOURCE_ID"}, 2));
            return joinList;
        }
    },
    
	ALL_CONFIGURED_FILE_SERVERS_FOR_SOURCE{
		@Override
        public Criteria getCriteria(AuditServerSearchQuery searchObject) {
			Criteria criteria = new Criteria(Column.getColumn("DspSources", "SOURCE_TYPE_ID"),DspSourceConstants.SourceType.DOMAIN,0);
    	    // Restricts the result to the single source whose ID the query object carries.
    	    criteria = criteria.and(Column.getColumn("DspSources", "SOURCE_ID"),searchObject.getSourceID(),0);
		    criteria = criteria.and(Column.getColumn("DspServerConfig", "MACHINE_TYPE"), ServerConfigConstants.getPossibleCombinationForConfiguredServers(searchObject.getMachineType()), 8);
		    return criteria;
		}
		
		@Override
		public ArrayList<Join> getJoin() {
			ArrayList<Join> joinList = new ArrayList<Join>();
			joinList.add(new Join("DspServerConfig","DspSources", new String[] {"SOURCE_ID"}, new String[] {"SOURCE_ID"},2));
			return joinList;
		}
    },
    
	ALL_NON_CONFIGURED_SERVERS_FOR_SOURCE{
		@Override
		public Criteria getCriteria(AuditServerSearchQuery searchObject) {
			Criteria criteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "SOURCE_ID"), searchObject.getSourceID(), 0);
			// machine type 13 is matched against NetApp devices, everything else against Windows servers
			criteria = criteria.and(Column.getColumn("DspComputerGeneralDetails", "OPERATING_SYSTEM"), (searchObject.getMachineType()==13?"netapp":"server"), 12);
			// The OR group keeps computers whose FILE_SERVER_ID is null, as well as those whose
			// machine type is in the non-configured combination for the requested type.
			Criteria subCriteria = new Criteria(Column.getColumn("DspServerConfig", "FILE_SERVER_ID"), null, 0);
			subCriteria = subCriteria.or(Column.getColumn("DspServerConfig", "MACHINE_TYPE"), ServerConfigConstants.getPossibleCombinationForNonConfiguredServers(searchObject.getMachineType()), 8);
			criteria = criteria.and(subCriteria);
			return criteria;
		}
		@Override
		public ArrayList<Join> getJoin() {
			ArrayList<Join> joinList = new ArrayList<Join>();
			// Joins computer details to server config by OBJECT_GUID with join code 1. The
			// FILE_SERVER_ID and MACHINE_TYPE tests above read columns from this join.
			joinList.add(new Join("DspComputerGeneralDetails","DspServerConfig", new String[] {"OBJECT_GUID"}, new String[] {"OBJECT_GUID"},1));
			return joinList;
		}
		
		@Override
		public String getBaseTable(){
			return "DspComputerGeneralDetails";
		}
		
		@Override
		public Column getCountColumn(){
			return Column.getColumn("DspComputerGeneralDetails", "COMPUTER_ID").count();
		}
		
		@Override
		public Boolean isConfiguredServer(){
			// Here super is the enum's base method, which returns true, so this search reports
			// false.
			return !super.isConfiguredServer();
		}
    },
	
	ALL_NON_CONFIGURED_WORKGROUP_SERVERS {
        @Override
        public Criteria getCriteria(AuditServerSearchQuery searchObject) {
        	// Unlike the per-source search, no machine-type alternative is allowed. Only computers
        	// with a null FILE_SERVER_ID and an OPERATING_SYSTEM matched against "server" with
        	// comparator 12 pass.
        	Criteria criteria = new Criteria(Column.getColumn("DspSources", "SOURCE_TYPE_ID"), DspSourceConstants.SourceType.WORKGROUP, 0);
        	criteria = criteria.and(Column.getColumn("DspComputerGeneralDetails", "OPERATING_SYSTEM"), "server", 12);
        	criteria = criteria.and(Column.getColumn("DspServerConfig", "FILE_SERVER_ID"), null, 0);
            return criteria;
        }
        @Override
        public ArrayList<Join> getJoin() {
            ArrayList<Join> joinList = new ArrayList<Join>();
            // Both joins are needed: DspSources supplies SOURCE_TYPE_ID and DspServerConfig
            // supplies FILE_SERVER_ID for the criteria.
            joinList.add(new Join("DspComputerGeneralDetails", "DspSources", new String[] {"SOURCE_ID"}, new String[] {"SOURCE_ID"}, 2));
            joinList.add(new Join("DspComputerGeneralDetails", "DspServerConfig", new String[] {"OBJECT_GUID"}, new String[] {"OBJECT_GUID"}, 1));
            return joinList;
        }
        
        @Override
    	public String getBaseTable(){
    		return "DspComputerGeneralDetails";
    	}
        
        @Override
        public Column getCountColumn(){
        	return Column.getColumn("DspComputerGeneralDetails", "COMPUTER_ID").count();
        }
        
        @Override
        public Boolean isConfiguredServer(){
        	return !super.isConfiguredServer();
        }
        
    };

    public abstract Criteria getCriteria(AuditServerSearchQuery searchObject);
    /**
     * Each constant must supply its own join list, and ALL_CONFIGURED_SERVERS returns null.
     */
    public abstract ArrayList<Join> getJoin();

	/**
	 * Default base table for configured-server searches. The two non-configured constants override
	 * it, along with getCountColumn and isConfiguredServer.
	 */
	public String getBaseTable(){
		return "DspServerConfig";
	}
	/**
	 * Counts FILE_SERVER_ID, which belongs to the default base table DspServerConfig.
	 */
	public Column getCountColumn(){
		return Column.getColumn("DspServerConfig", "FILE_SERVER_ID").count();
	}
	
	public Boolean isConfiguredServer() {
		return true;
	}

}
