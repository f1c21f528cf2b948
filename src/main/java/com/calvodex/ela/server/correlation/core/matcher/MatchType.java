package com.calvodex.ela.server.correlation.core.matcher;

import com.calvodex.ela.server.correlation.core.criteria.FieldCriteria;

/**
 * A comparison operation of the correlation criteria. The implementation of each operation is
 * named in the NoSqlIndexCriteria table.
 */
public interface MatchType {

    /**
     * @param criterion     the criterion being matched
     * @param fieldValue    the value configured in the criterion
     * @param fieldOrgValue the value found in the log
     */
    boolean check(FieldCriteria.FieldCriterion criterion, Object fieldValue, Object fieldOrgValue);
}
