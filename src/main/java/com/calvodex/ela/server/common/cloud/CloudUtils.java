/*
 * Helpers for cloud lookups: getCloudId maps a cloud name to its CLOUD_ID in CloudDetails, and
 * getCloudSelectQuery builds the joined account query that getAccountDetails narrows to a single
 * id.
 */
package com.calvodex.ela.server.common.cloud;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.Iterator;

import org.apache.commons.lang3.math.NumberUtils;

public class CloudUtils {
  /**
   * Used only for the CloudDetails lookup in getCloudId.
   */
  private final static Persistence PERSISTENCELITE = PersistenceDBUtil.getPersistenceLite();

  /**
   * Returns the first matching CLOUD_ID. A null, empty or unknown name throws the same status
   * code, so callers never receive null.
   */
  public static Long getCloudId(String cloudName) throws BaseStatusCode, DataAccessException {
    if (cloudName != null && !cloudName.isEmpty()) {
      Criteria criteria = new Criteria(Column.getColumn("CloudDetails", "CLOUD_NAME"), cloudName,
          0);
      DataObject cloudDataObject = CloudUtils.PERSISTENCELITE.get("CloudDetails", criteria);
      if (!cloudDataObject.isEmpty()) {
        Iterator cloudIterator = cloudDataObject.getRows("CloudDetails");
        if (cloudIterator.hasNext()) {
          Row cloudDetailsRow = (Row) cloudIterator.next();
          // A CLOUD_ID that does not parse as a number becomes 0 instead of throwing.
          return NumberUtils.toLong(String.valueOf(cloudDetailsRow.get("CLOUD_ID")));
        }
      }
      throw BaseStatusCode.getBaseStatusCode(7427);
    }
    throw BaseStatusCode.getBaseStatusCode(7427);
  }

  /**
   * Selects every column of CloudAccounts and CloudDetails, joining CLOUD_TYPE to CLOUD_ID;
   * callers set their own criteria before running it.
   */
  public static SelectQuery getCloudSelectQuery() {
    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CloudAccounts"));
    selectQuery.addJoin(new Join("CloudAccounts", "CloudDetails", new String[] { "CLOUD_TYPE" },
        new String[] { "CLOUD_ID" }, 2));
    selectQuery.addSelectColumn(Column.getColumn("CloudAccounts", "*"));
    selectQuery.addSelectColumn(Column.getColumn("CloudDetails", "*"));
    return selectQuery;
  }

}
