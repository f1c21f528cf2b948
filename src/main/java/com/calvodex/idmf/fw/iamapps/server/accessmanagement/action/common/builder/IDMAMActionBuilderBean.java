/*
 * Carries an action input and, once built, the API model that later stages read. build looks up
 * the input's builder id in APPFwActionBuilders, loads the class named in BUILDER_CLASS by
 * reflection, and lets it fill this bean. The REST implementation fills it by setting the API
 * model builder.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.builder;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.input.IDMAMActionInput;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.api.model.IDMAPIModelBuilder;

import java.io.Serializable;

public class IDMAMActionBuilderBean implements Serializable {

    private IDMAMActionInput actionInput = null;
    private IDMAPIModelBuilder apiModelBuilder = null;

    public IDMAMActionBuilderBean() {
    }

    public IDMAMActionBuilderBean(IDMAMActionInput actionInput) {
        this.actionInput = actionInput;
    }

    public IDMAMActionBuilderBean build() throws Exception {

        // actionInput must be set before build, since getBuilderId is called on it directly.
        Row builderRow = (Row) DBUtil.getRowFromTable("APPFwActionBuilders", "BUILDER_ID", actionInput.getBuilderId());
        // The named class must have an accessible no-argument constructor and implement
        // IDMAMActionBuilderInterface; otherwise the reflection call or the cast throws.
        IDMAMActionBuilderInterface builderClass = (IDMAMActionBuilderInterface) Class.forName((String) builderRow.get("BUILDER_CLASS")).newInstance();
        builderClass.doBuild(this);
        // Returning this lets callers chain new IDMAMActionBuilderBean(input).build().
        return this;
    }

    public void setActionInput(IDMAMActionInput actionInput) {
        this.actionInput = actionInput;
    }

    public void setApiModelBuilder(IDMAPIModelBuilder apiModelBuilder) {
        this.apiModelBuilder = apiModelBuilder;
    }

    public IDMAMActionInput getActionInput() {
        return actionInput;
    }

    public IDMAPIModelBuilder getApiModelBuilder() {
        return apiModelBuilder;
    }

}
