package com.calvodex.dsp.fileaudit.objects.search.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

/**
 * Enum which specifies the Audit Profile Type while querying
 * We can search Audit Profile, Alert Profile or Both.
 * 
 */
public enum AuditProfileType {
    ALERT_PROFILE{
        
        @Override 
        public Criteria getCriteria(){
            // Alert profiles are matched by PROFILE_TYPE 2.
            return new Criteria(Column.getColumn("DspReportProfileDetails", "PROFILE_TYPE"),2,QueryConstants.EQUAL);
        }
    },
    AUDIT_PROFILE{
        
        @Override 
        public Criteria getCriteria(){
            // Audit profiles are matched by PROFILE_TYPE 1.
            return new Criteria(Column.getColumn("DspReportProfileDetails", "PROFILE_TYPE"),1,QueryConstants.EQUAL);
        }
    },
    ALL_PROFILE{
        
        @Override 
        public Criteria getCriteria() {
            // This covers types 1 and 2 only, so a new profile type must be added here as well.
            return new Criteria(Column.getColumn("DspReportProfileDetails", "PROFILE_TYPE"),new Long[]{1l,2l},QueryConstants.IN);
        }
    };
    /**
     * returns criteria for the Audit profile type 
     * @return Criteria
     */
    public abstract Criteria getCriteria();
    @Override
    public String toString() {
        // Returns the constant name, for example "AUDIT_PROFILE".
        return name();
    }

}
