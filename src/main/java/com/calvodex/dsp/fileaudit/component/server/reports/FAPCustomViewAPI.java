/*
 * Provides one shared instance that loads a custom view's configuration together with its query
 * rows. getInstance creates the instance lazily with double-checked locking, and the field is
 * volatile so that another thread never sees a partly built object. getCustomViewDO reads the
 * DSPCVConfig row for the given id with DSPSQLQuery and DSPUnionQuery left-joined, so the
 * configuration is returned even when neither query row exists. Any failure is printed and yields
 * null.
 */
package com.calvodex.dsp.fileaudit.component.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.logging.Logger;

public class FAPCustomViewAPI {

    private static volatile FAPCustomViewAPI customViewAPI = null;
    private static Logger logger = Logger.getLogger("ReportLogger");

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private FAPCustomViewAPI() {
    }

    public static FAPCustomViewAPI getInstance() {
        if (customViewAPI == null) {
            synchronized (FAPCustomViewAPI.class) {
                if (customViewAPI == null) {
                    customViewAPI = new FAPCustomViewAPI();
                }
            }
        }
        return customViewAPI;
    }

    public DataObject getCustomViewDO(Long cvId) {
        DataObject dataObject = null;
        try {
            ArrayList<String> cvTableList = new ArrayList<String>();
            cvTableList.add("DSPCVConfig");
            cvTableList.add("DSPSQLQuery");
            cvTableList.add("DSPUnionQuery");

            ArrayList<String> leftJoinList = new ArrayList<String>();
            leftJoinList.add("DSPSQLQuery");
            leftJoinList.add("DSPUnionQuery");

            Criteria criteria = new Criteria(Column.getColumn("DSPCVConfig", "CV_ID"), cvId, QueryConstants.EQUAL);
            dataObject = CommonUtil.getPersistence().get(cvTableList, leftJoinList, criteria);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataObject;
    }
}
