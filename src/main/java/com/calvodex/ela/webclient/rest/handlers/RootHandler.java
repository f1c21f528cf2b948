/*
 * Answers GET on the API root with a fixed name and description plus the product name, build
 * number and build architecture, so clients can identify the server.
 */
package com.calvodex.ela.webclient.rest.handlers;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.itsf.common.rest.handlers.BaseRequestHandler;

import org.json.JSONObject;

public class RootHandler extends BaseRequestHandler {

  public static RootHandler getInstance() {
    if (instance == null) {
      synchronized (RootHandler.class) {
        if (instance == null) {
          instance = new RootHandler();
        }
      }
    }
    return instance;
  }

  @Override
  protected JSONObject doGet(JSONObject params) {
    JSONObject json = new JSONObject();
    json.put("NAME","SEARCH API");
    json.put("DESCRIPTION","Fetch Logs From ELA");
    json.put("PRODUCT_NAME",CommonUtil.getProductName());
    json.put("BUILD_NO",CommonUtil.getBuildNumber());
    json.put("BUILD_ARCHITECTURE",CommonUtil.getBuildArchitecture());
    return json;
  }

  private static volatile RootHandler instance;
}
