/*
 * Serves the request's resource bundle as one JSON object mapping every key to its localized
 * string, after first clearing the bundle cache when a product parameter asks for it. On a
 * clustered node that is not primary, the flag is per node (its name is suffixed with the node
 * name); otherwise one shared flag is used. The flag is removed only when clearCache reports
 * success, so a failed clear is tried again on the next call.
 */
package com.calvodex.adssp.client.i18n;

import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class I18NLoader {

	// Singleton
	private volatile static I18NLoader instance = null;

	public static I18NLoader getInstance() {
		// 1st layer : for performance
		if (instance == null) {
			// 2nd layer : to make sure that only one thread can execute
			synchronized (I18NLoader.class) {
				// Second check inside the lock stops two threads that both saw null from each
				// creating an instance.
				if (instance == null) {
					instance = new I18NLoader();
				}

			}
		}
		return I18NLoader.instance;
	}

	private I18NLoader() {

	}

	public void getI18NKeys(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			if (ClusterUtil.isClusteringEnabled() && !ClusterUtil.isPrimaryNode()) {
				if (CommonUtil.getProductParamValue("I18N_CLEAR_CACHE_" + ClusterUtil.getCurrNodeName()) != null) {
					// Removing the flag only after a successful clear keeps the request pending if
					// clearing fails.
					if (ResourceBundleMgr.clearCache()) {
						CommonUtil.removeProductParam(CommonUtil.getProductId(), "I18N_CLEAR_CACHE_" + ClusterUtil.getCurrNodeName());
					}
				}
			} else {
				if (CommonUtil.getProductParamValue("I18N_CLEAR_CACHE") != null) {
					if (ResourceBundleMgr.clearCache()) {
						CommonUtil.removeProductParam(CommonUtil.getProductId(), "I18N_CLEAR_CACHE");
					}
				}
			}

			JSONObject i18nDataModel = new JSONObject();
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Enumeration keys = rb.getKeys();
			String key;
			while (keys.hasMoreElements()) {
				key = (String) keys.nextElement();
				i18nDataModel.put(key, rb.getString(key));
			}
			CommonUtil.setResponseJSON(response, i18nDataModel.toString());
		} catch (Exception e) {
			// Any failure is only printed, so no JSON is written to the response on that path.
			e.printStackTrace();
		}

	}

}
