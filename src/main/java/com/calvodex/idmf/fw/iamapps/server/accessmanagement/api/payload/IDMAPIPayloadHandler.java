/*
 * Builds the request body for an API call. The API builder first loads its own body content. When
 * the URL builder says the endpoint needs a payload, the entity's attribute data, taken from the
 * action input's properties, becomes the body or is merged into it.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.api.payload;

import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.input.IDMAMActionInput;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.api.IDMAPIBuilder;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.api.url.IDMAPIURLBuilder;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.attribute.IDMAMAttributeBuilder;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.attribute.IDMAMAttributeHandler;

public class IDMAPIPayloadHandler {

    public static void constructAPIPayload(IDMAMActionInput actionInput, IDMAPIURLBuilder urlBuilder, IDMAPIBuilder apiBuilder) throws Exception {
        // This must run before the null check below, because the loaded content decides whether
        // the attribute data replaces or is merged into the body.
        apiBuilder.loadBodyContent();

        if(urlBuilder.IsPayloadNeeded()) {
            IDMAMAttributeBuilder attributeBuilder = new IDMAMAttributeBuilder(actionInput.getAppEntityId()).build();

            // With no loaded body, the attribute data alone becomes the body.
            if (apiBuilder.getBodyContent() == null) {
                apiBuilder.setBodyContent(IDMAMAttributeHandler.getEntityData(attributeBuilder, actionInput.getProperties()));
            } else {
                // Existing content is kept and combined with the attribute data through
                // JSONUtil.mergeJSON.
                apiBuilder.setBodyContent(JSONUtil.mergeJSON(apiBuilder.getBodyContent(), IDMAMAttributeHandler.getEntityData(attributeBuilder, actionInput.getProperties()), false));
            }
        }
    }
}
