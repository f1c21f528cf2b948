/*
 * Builds an API request body: the API's stored body content is merged with the input properties,
 * then reshaped through the entity's attribute data and the request structure stored for the URL.
 * When the URL needs no payload, the body content is loaded but left unchanged.
 */
package com.calvodex.wsmfw.apf.acf.core.payload;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.wsmfw.apf.acf.api.attribute.APFAttributeHandler;
import com.calvodex.wsmfw.apf.acf.bean.attribute.APFAttributeBean;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;

import java.util.HashMap;

public class APFAPIPayloadHandler {

	public static void constructAPIPayload(APFActionInput inputBean, APFAPIURLBean apiURLBean, APFAPIBean apiBean) throws Exception {
		apiBean.loadBodyContent();
		if (apiURLBean.IsPayloadNeeded()) {
			HashMap<Object, Object> inputPayloadObj;
			if (apiBean.getBodyContent() != null) {
				// Works on a copy so the loaded body content is not changed; input keys override
				// stored ones, e.g. {a:1,b:2} plus {b:3} gives {a:1,b:3}.
				inputPayloadObj = new HashMap<>(apiBean.getBodyContent());
				if (inputBean.getProperties() != null) {
					inputPayloadObj.putAll(inputBean.getProperties());
				}
			} else {
				// With no stored body content, the properties map itself is passed on, and it may
				// be null.
				inputPayloadObj = inputBean.getProperties();
			}
			APFAttributeBean attrObj = new APFAttributeBean(inputBean.getAppEntityId()).build();
			Row apiValueRow = (Row) DBUtil.getRowFromTable("APFAPIValues", "URL_ID", inputBean.getURLId());
			// A URL with no APFAPIValues row gets a null request structure.
			String requestStructure = apiValueRow != null ? (String) apiValueRow.get("REQUEST_STRUCTURE") : null;
			apiBean.setBodyContent(APFAttributeHandler.getEntityData(attrObj, inputPayloadObj, requestStructure));
		}
	}
}
