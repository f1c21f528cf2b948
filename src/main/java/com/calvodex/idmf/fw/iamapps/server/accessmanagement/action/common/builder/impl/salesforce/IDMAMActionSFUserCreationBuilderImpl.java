/*
 * Runs the parent REST build first, then adds a ProfileId to the request body. The ProfileId comes
 * from the stored profile named "Identity User" for the same app config.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.builder.impl.salesforce;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.builder.IDMAMActionBuilderBean;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.builder.impl.IDMAMActionRESTAPIBuilderImpl;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.input.IDMAMActionInput;

public class IDMAMActionSFUserCreationBuilderImpl extends IDMAMActionRESTAPIBuilderImpl {

    @Override
    public void doBuild(IDMAMActionBuilderBean actionBuilderBean) throws Exception {

        // This must run first, because it sets the API model builder whose body content is changed
        // below.
        super.doBuild(actionBuilderBean);

        IDMAMActionInput actionInput = actionBuilderBean.getActionInput();

        Criteria profileCriteria = new Criteria(Column.getColumn("APPFwDiscSalesforceProfiles", "APP_CONFIG_ID"), actionInput.getAppConfigId(), QueryConstants.EQUAL);
        // A profile row matches only when both conditions hold: the same config id and the profile
        // name "Identity User".
        profileCriteria = profileCriteria.and(new Criteria(Column.getColumn("APPFwDiscSalesforceProfiles", "PROFILE_NAME"), "Identity User", QueryConstants.EQUAL, false));

        Row profileRow = DBUtil.getRowFromTable("APPFwDiscSalesforceProfiles", profileCriteria);
        // Adds PROFILE_ID under the key ProfileId in the body content returned by the API builder.
        actionBuilderBean.getApiModelBuilder().getApiBuilder().getBodyContent().put("ProfileId", profileRow.get("PROFILE_ID"));
    }
}
