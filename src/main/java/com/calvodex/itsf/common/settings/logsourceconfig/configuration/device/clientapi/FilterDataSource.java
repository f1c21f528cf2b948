/*
 * Builds one level of an OU tree for a domain as JSON. getOUFilterList reads up to MAX_OULIST
 * child OUs of a parent DN in name order. It then runs a second grouped join query to learn which
 * of those OUs have children of their own. Both queries exclude entries matched against the
 * domain's Deleted Objects container, and the second query reuses the last name found by the
 * first. Each result entry carries the OU name, its distinguished name and a HAS_CHILD flag.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.clientapi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.itsf.common.settings.domainconfig.domains.handlers.DomainHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterDataSource
{
    private static final Logger LOGGER = Logger.getLogger(FilterDataSource.class.getName());

    /**
     * Row limit passed as the Range size of the first query, so a parent with 2500 child OUs
     * yields only the first 2000 by name.
     */
    private static final int MAX_OULIST = 2000;

    /**
     * This API is used to get the OU list to bind it in the
     * OUFilterTree, marking each OU that has child OUs
     *
     * @param parentOUName distinguished name of the parent OU
     * @param domainID domain of the OUs
     * @return the child OUs of the parent OU
     * @throws Exception
     */
    public static JSONArray getOUFilterList(String parentOUName, long domainID) throws Exception {
        // Start time, used only for the INFO log of elapsed milliseconds just before returning.
        long time=System.currentTimeMillis();
        String tableAlias = "ELAOuContainerGeneralDetails_2";
        Table aliasedTable = Table.getTable("ELAOuContainerGeneralDetails", tableAlias);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAOuContainerGeneralDetails"));
        selectQuery.addSelectColumn(Column.getColumn("ELAOuContainerGeneralDetails", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ELAOuContainerGeneralDetails", "OBJECTROOT_DN"));
        selectQuery.addSelectColumn(Column.getColumn("ELAOuContainerGeneralDetails", "OBJECT_GUID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAOuContainerGeneralDetails", "DOMAIN_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAOuContainerGeneralDetails", "DISTINGUISHEDNAME"));
        Criteria criteria = new Criteria(Column.getColumn("ELAOuContainerGeneralDetails", "DOMAIN_ID"), domainID, 0, false);
        criteria = criteria.and(new Criteria(Column.getColumn("ELAOuContainerGeneralDetails", "OBJECTROOT_DN"), parentOUName, 0, false));
        // Built from the domain's DNC, so it follows the domain being queried. The negated
        // criteria in both queries drop rows whose DISTINGUISHEDNAME matches this value under
        // comparator 11.
        String deletedDnName = "CN=Deleted Objects," + DomainHandler.getDomainDNC(domainID);
        criteria = criteria.and(new Criteria(Column.getColumn("ELAOuContainerGeneralDetails", "DISTINGUISHEDNAME"), deletedDnName, 11, false).negate());
        selectQuery.setCriteria(criteria);
        selectQuery.setRange(new Range(0, Integer.valueOf(MAX_OULIST).intValue()));
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("ELAOuContainerGeneralDetails", "NAME"), true));
        DataObject dataObject = DBHandler.getPersistence().get(selectQuery);
        // To find last row in the DO
        DataObject lastRowDo = (DataObject)dataObject.clone();
        lastRowDo.sortRows("ELAOuContainerGeneralDetails",new SortColumn[]{new SortColumn(Column.getColumn("ELAOuContainerGeneralDetails", "NAME"), false)});
        Row lastRow = lastRowDo.getFirstRow("ELAOuContainerGeneralDetails");
        String lastName = (String)lastRow.get("NAME");
        // For child OUs query
        Criteria joinCriteria = new Criteria(Column.getColumn("ELAOuContainerGeneralDetails", "DOMAIN_ID"), domainID, 0, false);
        joinCriteria = joinCriteria.and(new Criteria(Column.getColumn(tableAlias, "DOMAIN_ID"), domainID, 0, false));
        // This column-to-column condition pairs each OU on the parent side with alias rows whose
        // OBJECTROOT_DN equals its DISTINGUISHEDNAME, that is, its own children. Both sides are
        // held to the same domain.
        joinCriteria = joinCriteria.and(Column.getColumn("ELAOuContainerGeneralDetails", "DISTINGUISHEDNAME"), Column.getColumn(tableAlias, "OBJECTROOT_DN"), 0, false);
        Join join = new Join(new Table("ELAOuContainerGeneralDetails"), aliasedTable, joinCriteria, 2);
        SelectQuery childQuery = new SelectQueryImpl(Table.getTable("ELAOuContainerGeneralDetails"));
        childQuery.addSelectColumn(Column.getColumn("ELAOuContainerGeneralDetails", "OBJECT_GUID"));
        childQuery.addSelectColumn(Column.getColumn("ELAOuContainerGeneralDetails", "DOMAIN_ID"));
        childQuery.addSelectColumn(Column.getColumn("ELAOuContainerGeneralDetails", "NAME"));
        // MAX over the alias columns, together with the GROUP BY on OBJECT_GUID, DOMAIN_ID and
        // NAME, collapses an OU with many children into one row per OU.
        childQuery.addSelectColumn(Column.getColumn(tableAlias, "OBJECT_GUID", "OBJECT_GUID_2").maximum());
        childQuery.addSelectColumn(Column.getColumn(tableAlias, "DOMAIN_ID", "DOMAIN_ID_1").maximum());
        Criteria childCriteria = new Criteria(Column.getColumn("ELAOuContainerGeneralDetails", "OBJECTROOT_DN"), parentOUName, 0, false);
        childCriteria = childCriteria.and(new Criteria(Column.getColumn("ELAOuContainerGeneralDetails", "DISTINGUISHEDNAME"), deletedDnName, 11, false).negate());
        // Ties the child query to the first result set through lastName, compared against NAME
        // with comparator 6.
        childCriteria = childCriteria.and(new Criteria(Column.getColumn("ELAOuContainerGeneralDetails", "NAME"), lastName, 6, false));
        List groupList = new ArrayList();
        groupList.add(new GroupByColumn(Column.getColumn("ELAOuContainerGeneralDetails", "OBJECT_GUID"), false));
        groupList.add(new GroupByColumn(Column.getColumn("ELAOuContainerGeneralDetails", "DOMAIN_ID"), false));
        groupList.add(new GroupByColumn(Column.getColumn("ELAOuContainerGeneralDetails", "NAME"), false));
        GroupByClause gr = new GroupByClause(groupList);
        childQuery.setGroupByClause(gr);
        childQuery.setCriteria(childCriteria);
        childQuery.addJoin(join);
        childQuery.addSortColumn(new SortColumn(Column.getColumn("ELAOuContainerGeneralDetails", "NAME"), true));
        DataObject childDataObject = DBHandler.getPersistence().get(childQuery);
        JSONArray resultJsonArray = new JSONArray();
        // Only the conversion to JSON is guarded. An exception here is logged, and the entries
        // built so far are returned.
        try {
            Iterator ouRows = dataObject.getRows("ELAOuContainerGeneralDetails");
            while (ouRows.hasNext()) {
               Row row = (Row)ouRows.next();
                // Looks up the row in the child result that matches this OU row. HAS_CHILD is true
                // whenever such a row exists and false when the lookup returns null.
                Row childRow = childDataObject.getRow("ELAOuContainerGeneralDetails", row);
                JSONObject eachOU = new JSONObject();
                eachOU.put("OU_NAME", row.get("NAME"));
                eachOU.put("DISTINGUISHED_NAME",row.get("DISTINGUISHEDNAME"));
                eachOU.put("HAS_CHILD", childRow != null);
                resultJsonArray.put(eachOU);
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        LOGGER.log(Level.INFO,"Total time taken in OUFilter tree : "+(System.currentTimeMillis()-time));
        return resultJsonArray;
    }

    private static Criteria getCountCriteria(Long parentOUHash, long domainID) {
        Criteria criteria = new Criteria(Column.getColumn("ELAOuContainerGeneralDetails", "DOMAIN_ID"), domainID, 0);
        return criteria.and(new Criteria(Column.getColumn("ELAOuContainerGeneralDetails", "OBJECTROOT_DN_HASHCODE"), parentOUHash, 0));
    }
}
