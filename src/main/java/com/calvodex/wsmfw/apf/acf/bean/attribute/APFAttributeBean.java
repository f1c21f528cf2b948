package com.calvodex.wsmfw.apf.acf.bean.attribute;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

/**
 * APFAttributeBean used to get APFAttributes DataObject from APFAttributes and APFAttributesProps tables
 */
public class APFAttributeBean {

  private Long appEntityId = null;
  private Criteria attributesCriteria = null;
  private DataObject attributesDO = null;

  /**
   * Empty parameter for framework internal use
   * */
  public APFAttributeBean() { }

  /**
   * @param appEntityId - The Primary key of APFAppEntities table
   */
  public APFAttributeBean(Long appEntityId) {
    this.appEntityId = appEntityId;
  }

  /**
   * @param appEntityId - The Primary key of APFAppEntities table
   * @param attributesCriteria - Attributes Criteria
   */
  public APFAttributeBean(Long appEntityId, Criteria attributesCriteria) {
    this.appEntityId = appEntityId;
    this.attributesCriteria = attributesCriteria;
  }

  /**
   * @return APFAttributeBean
   * @throws DataAccessException - Throws DataAccessException when database exception occurs
   */
  public APFAttributeBean build() throws DataAccessException {
    // comparator 0 is equality
    Criteria appEntityIdCriteria = new Criteria(Column.getColumn("APFAttributes", "APP_ENTITY_ID"), appEntityId, 0);
    // build() stores the combined criteria back into the field. Calling it again ANDs a second
    // copy of the entity-ID condition onto the first.
    attributesCriteria = (attributesCriteria == null) ? appEntityIdCriteria : attributesCriteria.and(appEntityIdCriteria);

    // Rows of APFAttributes are joined to APFAttributesProps on ATTRIBUTE_ID, and all columns of
    // both tables are selected.
    SelectQuery attributesQuery = DBUtil.getJoinQuery("APFAttributes", "APFAttributesProps", "ATTRIBUTE_ID", "ATTRIBUTE_ID", 1, attributesCriteria);
    attributesQuery.addSelectColumn(Column.getColumn("APFAttributes", "*"));
    attributesQuery.addSelectColumn(Column.getColumn("APFAttributesProps", "*"));
    attributesDO = CommonUtil.getPersistence().get(attributesQuery);
    return this;
  }

  /**
   * Null until build() has run.
   */
  public DataObject getAttributesDO() {
    return this.attributesDO;
  }
}
