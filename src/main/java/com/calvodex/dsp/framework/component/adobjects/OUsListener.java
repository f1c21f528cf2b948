/*
 * Fetches organizational units for the ObjectListener framework through ADHandler.getAllOUs for a
 * source, login and attribute list. The server-based doAction is empty, so a JSON server request
 * does nothing, and checkAttributeList accepts any list unchanged.
 */
package com.calvodex.dsp.framework.component.adobjects;

import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.common.server.model.NativeListener;

import java.util.ArrayList;

import org.json.JSONObject;

public class OUsListener extends ObjectListener {

    @Override
    public Long getCategoryId() {

        Long categoryId = new Long(-1);
        return categoryId;
    }


    @Override
    protected void checkAttributeList(ArrayList attributeList) {

    }


    @Override
    protected void doAction(Long sourceID, Long loginId, ArrayList attributeList, NativeListener listener) throws Exception {

        ADHandler.getAllOUs(sourceID, loginId, attributeList, listener);
    }


    @Override
    protected void doAction(JSONObject serverObject, NativeListener listener) throws Exception {

    }


}
