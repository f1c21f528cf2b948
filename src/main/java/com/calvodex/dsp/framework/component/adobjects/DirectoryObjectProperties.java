/*
 * Holds the parameters of a directory object query (source ids, deleted flag, machine type and
 * paging) and fills placeholder tokens in a SQL template from them. Each replace method
 * substitutes one token and returns the new string, so callers chain them on one query.
 * replaceUnionQuery needs startIndex, numOfObjects and count set first, since it unboxes the last
 * two.
 */
package com.calvodex.dsp.framework.component.adobjects;

import com.calvodex.dsp.framework.objects.datatable.query.sql.SqlQueryUtil;
import com.calvodex.dsp.framework.objects.datatable.querybuilder.sql.CriteriaUtil;

import java.util.ArrayList;

public class DirectoryObjectProperties {

	private Object sourceID = new Object();
	private Long serverID = null;
	private String objectClass = null;
	private String searchPattern = null;
	private Long cvId = null;
	private boolean showDeleted = false;
	private ArrayList<Object> sourceIds = new ArrayList<Object>();
	private Integer machineType = null;
	private int startIndex;
	private Integer numOfObjects;
	private Long count;

	
	
	public Object getSourceID() {
		return sourceID;
	}
	public void setSourceID(Object sourceID) {
		this.sourceID = sourceID;
	}
	public Long getServerID() {
		return serverID;
	}
	public void setServerID(Long serverID) {
		this.serverID = serverID;
	}
	public String getObjectClass() {
		return objectClass;
	}
	public void setObjectClass(String objectClass) {
		this.objectClass = objectClass;
	}
	public String getSearchPattern() {
		return searchPattern;
	}
	public void setSearchPattern(String searchPattern) {
		this.searchPattern = searchPattern;
	}
	public Long getCvId() {
		return cvId;
	}
	public void setCvId(Long cvId) {
		this.cvId = cvId;
	}
	public boolean getShowDeleted() {
		return showDeleted;
	}
	public void setShowDeleted(boolean showDeleted) {
		this.showDeleted = showDeleted;
	}
	
	public ArrayList<Object> getSourceIds() {
		return sourceIds;
	}
	public void setSourceIds(ArrayList<Object> sourceIds) {
		this.sourceIds = sourceIds;
	}
	
	public Integer getMachineType() {
		return machineType;
	}

	public void setMachineType(Integer machineType) {
		this.machineType = machineType;
	}
	
	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}
	

	/**
	 * Unboxes numOfObjects, so calling this before setNumOfObjects throws a NullPointerException.
	 */
	public int getNumOfObjects   () {
		return numOfObjects;
	}

	public void setNumOfObjects(int numOfObjects) {
		this.numOfObjects = numOfObjects;
	}
	

	public Long getCount   () {
		return count;
	}

	public void setCount(Long count) {
		this.count = count;
	}


	/**
	 * Unless showDeleted is set, ${isdeleted} becomes a filter that drops deleted rows; otherwise
	 * the token is removed.
	 */
	public String replaceIsDeleted(String query) {
		String resultQuery = query;
		if (!showDeleted) {
			resultQuery = resultQuery.replace("${isdeleted}", "AND is_deleted=false");
		} else {
			resultQuery = resultQuery.replace("${isdeleted}", "");
		}
		return resultQuery;
	}

	/**
	 * Type 1 keeps operating systems containing server, 2 keeps windows but not server, 3 keeps
	 * non-windows with a known OS, and 0 removes the token. A null or other value leaves
	 * ${OS_CRITERIA} in the query.
	 */
	public String replaceOSCriteria(String query) {
		String resultQuery = query;
		if (machineType != null) {
			if (machineType == 1) {
				resultQuery = resultQuery.replace("${OS_CRITERIA}", "AND OPERATING_SYSTEM LIKE '%server%'");
			} else if (machineType == 2) {
				resultQuery = resultQuery.replace("${OS_CRITERIA}",
						"AND (OPERATING_SYSTEM LIKE '%windows%') AND (OPERATING_SYSTEM NOT LIKE '%server%')");
			} else if (machineType == 3) {
				resultQuery = resultQuery.replace("${OS_CRITERIA}",
						"AND (OPERATING_SYSTEM NOT LIKE '%windows%') AND (OPERATING_SYSTEM!='-')");
			} else if (machineType == 0) {
				resultQuery = resultQuery.replace("${OS_CRITERIA}", "");
			}
		}
		return resultQuery;
	}

	/**
	 * Ids are quoted and comma-joined, with the trailing comma cut: ids 5 and 7 give SOURCE_ID in
	 * ('5','7'). An empty list gives SOURCE_ID in (0).
	 */
	public String replaceServerDomainCriteria(String query) {
		String resultQuery = query;
		String crit = "";
		for (Object id : sourceIds) {
			crit += "'" + id.toString() + "',";
		}
		if (crit.equals("")) {
			crit = "0";
		} else {
			crit = crit.substring(0, crit.length()-1);
		}
		resultQuery = resultQuery.replace("${SERVER_DOMAIN_CRITERIA}", "SOURCE_ID in (" + crit + ")");
		return resultQuery;
	}
	
	/**
	 * innerTopVal is the page's last row, startIndex - 1 + numOfObjects. When count is positive
	 * but below it, numOfObjects is overwritten on this object with count % numOfObjects:
	 * startIndex 21, page 10 and count 25 give innerTopVal 30 and a page of 5.
	 */
	public String replaceUnionQuery(String sqlQuery, String unionQuery) {
		Integer innerTopVal = startIndex - 1 + numOfObjects;
		Integer countValue = count.intValue();
		if (countValue > 0 && countValue < innerTopVal) {
			numOfObjects = countValue % numOfObjects;
		}
		// With a count of zero the union query is used alone and its four paging tokens are
		// stripped; otherwise it fills ${UNION_QUERY} and the range values are set.
		if (countValue == 0 ) {
			sqlQuery = unionQuery;
			sqlQuery = SqlQueryUtil.removeCharSequence (sqlQuery, new String[]{"${TOPVAL}","${INNERTOPVAL}","${LIMIT}","${INNERLIMIT}"});
		} else {
			sqlQuery = sqlQuery.replace("${UNION_QUERY}", unionQuery);
			sqlQuery = CriteriaUtil.replaceRangeValues(sqlQuery, numOfObjects.toString(), innerTopVal.toString());
		}
		return sqlQuery;
	}
}
