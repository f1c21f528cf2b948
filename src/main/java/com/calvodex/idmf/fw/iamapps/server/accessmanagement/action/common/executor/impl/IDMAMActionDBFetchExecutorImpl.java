/*
 * Fetches one database row for the action's entity. It builds the entity's primary attribute and
 * takes that attribute's table and column names from its first APPFwBuildInAttributesProps row. It
 * then looks up the row whose column matches the MAPPING_VALUE property and stores that row as the
 * bean's response.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.executor.impl;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.executor.IDMAMActionExecutorBean;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.executor.IDMAMActionExecutorInterface;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.input.IDMAMActionInput;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.attribute.IDMAMAttributeBuilder;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.attribute.IDMAMAttributeHandler;

public class IDMAMActionDBFetchExecutorImpl implements IDMAMActionExecutorInterface
{
	@Override
	public void doExecute(IDMAMActionExecutorBean actionExecutorBean) throws Exception
	{
		IDMAMActionInput actionInput = actionExecutorBean.getActionBuilderBean().getActionInput();
		IDMAMAttributeBuilder attributeBuilder = new IDMAMAttributeBuilder(actionInput.getAppEntityId(), IDMAMAttributeHandler.getPrimaryAttributeCriteria()).build();
		Row attributeRow = attributeBuilder.getAttributesDO().getFirstRow("APPFwBuildInAttributesProps");
		// The input's properties must be non-null and hold MAPPING_VALUE, since JSONObject.get
		// throws JSONException for a missing key.
		Row objectRow = (Row)DBUtil.getRowFromTable((String)attributeRow.get("TABLE_NAME"), (String)attributeRow.get("COLUMN_NAME"), actionInput.getProperties().get("MAPPING_VALUE"));
		actionExecutorBean.setActionResponse(objectRow);
	}
}
