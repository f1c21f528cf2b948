/*
 * Prepares a query parameter for the entity's primary attribute, then runs the parent REST build.
 * It finds the primary attribute's column name and pairs it with the input's MAPPING_VALUE
 * property. It sets paramValues to {"Q": {column: value}}, which the parent passes to
 * IDMAPIBuilder for the query parameters.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.builder.impl.salesforce;

import com.adventnet.persistence.Row;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.builder.IDMAMActionBuilderBean;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.builder.impl.IDMAMActionRESTAPIBuilderImpl;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.input.IDMAMActionInput;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.attribute.IDMAMAttributeBuilder;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.attribute.IDMAMAttributeHandler;

import org.json.JSONObject;

public class IDMAMActionSFStoreObjectBuilderImpl extends IDMAMActionRESTAPIBuilderImpl {

    @Override
    public void doBuild(IDMAMActionBuilderBean actionBuilderBean) throws Exception {

        IDMAMActionInput actionInput = actionBuilderBean.getActionInput();

        IDMAMAttributeBuilder attributeBuilder = new IDMAMAttributeBuilder(actionInput.getAppEntityId(), IDMAMAttributeHandler.getPrimaryAttributeCriteria()).build();
        // Only the first matching row is read, so a single primary attribute is expected per
        // entity.
        Row attributeRow = attributeBuilder.getAttributesDO().getFirstRow("APPFwBuildInAttributesProps");

        JSONObject paramValue = new JSONObject();
        paramValue.put((String) attributeRow.get("COLUMN_NAME"), (Object) actionInput.getProperties().get("MAPPING_VALUE"));
        // This overwrites any paramValues already on the input. For example, column EMAIL with
        // mapping value x gives {"Q":{"EMAIL":"x"}}.
        actionInput.setParamValues(new JSONObject().put("Q", paramValue));

        // The parent is called last so that it sees the new paramValues.
        super.doBuild(actionBuilderBean);
    }
}
