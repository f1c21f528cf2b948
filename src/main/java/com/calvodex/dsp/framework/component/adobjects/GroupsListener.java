/*
 * Fetches directory groups for the ObjectListener framework by handing ADHandler either a source,
 * login and attribute list or a JSON server description, with results going to the NativeListener.
 */
package com.calvodex.dsp.framework.component.adobjects;

import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.common.server.model.NativeListener;

import java.util.ArrayList;

import org.json.JSONObject;

public class GroupsListener extends ObjectListener {

    @Override
    public Long getCategoryId() {

        Long categoryId = new Long(-1);
        return categoryId;
    }


    /**
     * Left empty, so any attribute list is passed on unchanged.
     */
    @Override
    protected void checkAttributeList(ArrayList attributeList) {

    }


    @Override
    protected void doAction(Long sourceID, Long loginId, ArrayList attributeList, NativeListener listener) throws Exception {

        ADHandler.getAllGroups(sourceID, loginId, attributeList, listener);
    }


    @Override
    protected void doAction(JSONObject serverObject, NativeListener listener) throws Exception {

        ADHandler.getGroupsForServer(serverObject, listener);
    }


}
