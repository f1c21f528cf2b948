/*
 * Maps each kind of audit-profile search to the query Criteria that selects rows of
 * DspReportProfileDetails, sometimes combined with DspGlobalProfileServerMapping. A caller picks a
 * constant and passes an AuditProfileSearchQuery, whose server ID or list of profile IDs fills the
 * conditions. The caller then reads getJoinType to learn which join code goes with that criteria.
 * Each constant also overrides toString with a label that differs from its constant name.
 */
package com.calvodex.dsp.fileaudit.objects.search.type;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.dsp.fileaudit.objects.search.query.AuditProfileSearchQuery;

/*
 * Enum defines the types of Audit Profile Searches that are needed and contains 
 * the criteria that is needed to perform the search
 */
public enum AuditProfileSearchType {

	/**
	 * Matches only profiles whose own SERVER_ID equals the query's server, without touching the
	 * global mapping table.
	 */
	SERVER_LOCAL_PROFILE{
		@Override
        public Criteria getCriteria(AuditProfileSearchQuery searchObject) {
			Criteria criteria = new Criteria(Column.getColumn("DspReportProfileDetails", "SERVER_ID"),searchObject.getServerId(),0);
			return  criteria;
		}
		
		// These toString labels differ from name(), so valueOf cannot turn them back into
		// constants; use name() where a round trip is needed.
		@Override
		public String toString(){
			return "SERVER_BASED_PROFILE";
		}
    },
	
	SERVER_GLOBAL_AND_LOCAL_PROFILE{
		@Override
        public Criteria getCriteria(AuditProfileSearchQuery searchObject) {
			// The two branches are ORed: a profile owned by the server with a null mapping
			// SERVER_ID, or a profile with no owning server that the mapping assigns to the
			// server. For server 5, a local profile with SERVER_ID 5 passes the first branch and a
			// global profile mapped to 5 passes the second.
			Criteria criteria = new Criteria(Column.getColumn("DspReportProfileDetails", "SERVER_ID"),searchObject.getServerId(),0);
			criteria = criteria.and(Column.getColumn("DspGlobalProfileServerMapping", "SERVER_ID"),null,0);
			Criteria subCriteria = new Criteria(Column.getColumn("DspReportProfileDetails", "SERVER_ID"),null,0);
			subCriteria = subCriteria.and(Column.getColumn("DspGlobalProfileServerMapping", "SERVER_ID"),searchObject.getServerId(),0);
			criteria = criteria.or(subCriteria);
			return  criteria;
		}
		
		@Override
		public String toString(){
			return "SERVER_AND_INHERITED_PROFILE";
		}
    },
	
    SERVER_GLOBAL_PROFILE{
    	@Override
        public Criteria getCriteria(AuditProfileSearchQuery searchObject) {
			Criteria criteria = new Criteria(Column.getColumn("DspReportProfileDetails", "IS_GLOBAL_PROFILE"),true,0);
			criteria = criteria.and(Column.getColumn("DspGlobalProfileServerMapping", "SERVER_ID"),searchObject.getServerId(),0);
			return  criteria;
		}

		// Only this constant returns join code 2; every other constant inherits 1 from the base
		// method.
		@Override
		public int getJoinType() {
			return 2;
		}
		
		@Override
		public String toString(){
			return "INHERITED_PROFILE";
		}
    },
    
    ALL_GLOBAL_PROFILE{
    	@Override
        public Criteria getCriteria(AuditProfileSearchQuery searchObject) {
			Criteria criteria = new Criteria(Column.getColumn("DspReportProfileDetails", "IS_GLOBAL_PROFILE"),true,0);
			return  criteria;
		}
		
		@Override
		public String toString(){
			return "GLOBAL_PROFILE";
		}
    },
    
    SELECTED_PROFILE{
		@Override
        public Criteria getCriteria(AuditProfileSearchQuery searchObject) {
			// getReportProfileIds must be non-null, because toArray is called on it directly; the
			// IDs are matched against REPORTPROFILE_ID with comparator code 8.
			Criteria criteria = new Criteria(Column.getColumn("DspReportProfileDetails","REPORTPROFILE_ID"),searchObject.getReportProfileIds().toArray(),8);
			return  criteria;
		}
		
		@Override
		public String toString(){
			return "PROFILES_WITH_DETAIL";

		}
    };
    
	public abstract Criteria getCriteria(AuditProfileSearchQuery searchObject);

	public int getJoinType() {
		return 1;
	}	

}
