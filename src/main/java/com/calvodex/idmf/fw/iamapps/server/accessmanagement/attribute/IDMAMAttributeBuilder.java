/*
 * Loads the attribute definitions of one app entity from APPFwBuildInAttributesProps. The
 * constructors fix the entity id and an optional extra criteria, and build() runs the query and
 * keeps the result for getAttributesDO().
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.attribute;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

public class IDMAMAttributeBuilder {

    private Long appEntityId = null;
    private Criteria attributesCriteria = null;
    private DataObject attributesDO = null;

    public IDMAMAttributeBuilder() {

    }

    public IDMAMAttributeBuilder(Long appEntityId) {
        this.appEntityId = appEntityId;
    }

    public IDMAMAttributeBuilder(Long appEntityId, Criteria attributesCriteria) {
        this.appEntityId = appEntityId;
        this.attributesCriteria = attributesCriteria;
    }

    /**
     * The entity-id match is ANDed onto any given criteria, so an extra filter such as the
     * linking-attribute criteria can only narrow this entity's rows. build() overwrites
     * attributesCriteria, so a second call ANDs the id match again.
     */
    public IDMAMAttributeBuilder build() throws DataAccessException {
        Criteria appEntityIdCriteria = new Criteria(Column.getColumn("APPFwBuildInAttributesProps", "APP_ENTITY_ID"), this.appEntityId, QueryConstants.EQUAL);
        this.attributesCriteria = (this.attributesCriteria == null) ? appEntityIdCriteria : this.attributesCriteria.and(appEntityIdCriteria);

        this.attributesDO = CommonUtil.getPersistence().get("APPFwBuildInAttributesProps", this.attributesCriteria);
        return this;
    }

    /**
     * Null until build() has run.
     */
    public DataObject getAttributesDO() {
        return this.attributesDO;
    }
}
