/*
 * Fetches the forwarding-server configuration with the GET_FORWARDING_SERVER_CONFIG REST API and
 * reduces it to a settings object for the client. Context-path and port-based routes for product
 * ID "4" become ADSSP_CONTEXT_CONFIG and ADSSP_PORT_CONFIG, each with a computed ACCESS_URL and
 * TARGET_URL, while entries for product ID "1" give AD360_TARGET_URL. NO_CONFIG starts true and
 * turns false only when an enabled product-4 route is found. Any exception is printed, and the
 * settings built up to that point are still returned.
 */
package com.calvodex.adssp.client.admin;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReverseProxyServlet
{
    private static Logger logger = Logger.getLogger(ReverseProxyServlet.class.getName());

    /**
     * Same lazy double-checked singleton pattern, so volatile is needed for safe publication.
     */
    private volatile static ReverseProxyServlet instance = null;

    public static ReverseProxyServlet getInstance()
    {
        if (instance == null)
        {
            synchronized (ReverseProxyServlet.class)
            {
                if (instance == null)
                {
                    instance = new ReverseProxyServlet();
                }
            }
        }
        return instance;
    }

    private ReverseProxyServlet()
    {

    }

    public void getFSDetails(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
		JSONObject productSettings = new JSONObject();
        RestAPI restApi = new RestAPI();
        try
        {
        		productSettings.put("NO_CONFIG", true);
			Long apiId = null;
			try
			{
				// If the lookup throws, it is only logged, apiId stays null, and the reply is just
				// NO_CONFIG true.
				apiId = RestAPIUtil.getAPIId(1L, "GET_FORWARDING_SERVER_CONFIG");
			}
			catch(Exception e)
			{
				logger.log(Level.INFO, "GET_FORWARDING_SERVER_CONFIG api not found"+e.getMessage());
			}
			if(apiId != null)
			{
				restApi.execute(1L, "GET_FORWARDING_SERVER_CONFIG");
				JSONObject jsonStatus = restApi.getResponseJSON();
				// Parsing is skipped only when the reply reports api_not_found; a reply with no
				// STATUS_MESSAGE is treated as found.
				if (!jsonStatus.has("STATUS_MESSAGE") || !jsonStatus.optString("STATUS_MESSAGE", null).equals("ads.restapi.error.api_not_found"))
				{
					String responseText = restApi.getResponseText();
					JSONObject responseJson = new JSONObject(responseText);
					JSONObject contextConfig = responseJson.getJSONObject("CONTEXT_CONFIG");
					JSONObject portConfig = responseJson.getJSONObject("PORT_CONFIG");
					JSONObject productConfig = new JSONObject();
					JSONArray configArray;
					JSONArray configArrayPort;
					// Context routes are read only when CONFIG.IS_ENABLED is present and true.
					if(contextConfig.getJSONObject("CONFIG").has("IS_ENABLED") && contextConfig.getJSONObject("CONFIG").getBoolean("IS_ENABLED"))
					{
					    configArray = contextConfig.getJSONObject("CONFIG").getJSONArray("PRODUCT_CONFIG");
					    for(int i=0; i<configArray.length(); i++)
					    {
						    productConfig = configArray.getJSONObject(i);
						    // A product-4 entry must be enabled, but a product-1 entry is used
						    // enabled or not. If several entries match, each put overwrites, so
						    // the last one wins.
						    if(productConfig.has("IS_ENABLED") && productConfig.getBoolean("IS_ENABLED") && productConfig.optString("PRODUCT_ID", null).equalsIgnoreCase("4"))
						    {
							    productSettings.put("IS_CONTEXT_CONFIGURED",true);
							    productSettings.put("NO_CONFIG", false);
							    JSONObject targetUrl = new JSONObject();
							    targetUrl.put("PROTOCOL", productConfig.optString("PROTOCOL", null).toLowerCase());
							    targetUrl.put("HOST", productConfig.optString("HOST", null));
							    targetUrl.put("PORT", productConfig.optString("PORT", null));
							    productConfig.put("ACCESS_URL", contextConfig.getJSONObject("CONFIG").optString("PROTOCOL", null).toLowerCase()+"://"+contextConfig.getJSONObject("CONFIG").optString("HOST", null)+":"+contextConfig.getJSONObject("CONFIG").optString("PORT", null)+"/"+productConfig.optString("CONTEXT", null));
							    productConfig.put("TARGET_URL", targetUrl);
							    productConfig.put("CONFIG_PROTOCOL", contextConfig.getJSONObject("CONFIG").optString("PROTOCOL", null));
							    productConfig.put("CONFIG_PORT", contextConfig.getJSONObject("CONFIG").optString("PORT", null));
							    productConfig.put("CONFIG_HOST", contextConfig.getJSONObject("CONFIG").optString("HOST", null));
							    productSettings.put("ADSSP_CONTEXT_CONFIG", productConfig);
						    }
						    else if(productConfig.optString("PRODUCT_ID", null).equalsIgnoreCase("1"))
						    {
							    JSONObject ad360Url = new JSONObject();
							    ad360Url.put("PROTOCOL", productConfig.optString("PROTOCOL", null).toLowerCase());
							    ad360Url.put("HOST", productConfig.optString("HOST", null).toLowerCase());
							    ad360Url.put("PORT", productConfig.optString("PORT", null).toLowerCase());
							    productSettings.put("AD360_TARGET_URL", ad360Url);
						    }
					    }
					}
					// Port routes are read whether or not context routing is enabled, and only the
					// first PRODUCT_CONFIG entry of each port entry is checked.
					configArrayPort = portConfig.getJSONArray("CONFIG");
					for(int i=0; i<configArrayPort.length(); i++)
					{
						JSONArray productConfigArray = configArrayPort.getJSONObject(i).getJSONArray("PRODUCT_CONFIG");
						if(productConfigArray.getJSONObject(0).optString("PRODUCT_ID", null).equalsIgnoreCase("4") && configArrayPort.getJSONObject(i).getBoolean("IS_ENABLED"))
						{
							JSONObject adsspConfig = configArrayPort.getJSONObject(i);
							adsspConfig.put("HOST", portConfig.optString("HOST", null));
							productSettings.put("IS_PORT_CONFIGURED",true);
							productSettings.put("NO_CONFIG", false);
							JSONObject targetUrl = new JSONObject();
							targetUrl.put("PROTOCOL", productConfigArray.getJSONObject(0).optString("PROTOCOL", null).toLowerCase());
							targetUrl.put("HOST", productConfigArray.getJSONObject(0).optString("HOST", null));
							targetUrl.put("PORT", productConfigArray.getJSONObject(0).optString("PORT", null));
							adsspConfig.put("ACCESS_URL", adsspConfig.optString("PROTOCOL", null).toLowerCase()+"://"+adsspConfig.optString("HOST", null)+":"+adsspConfig.optString("PORT", null));
							adsspConfig.put("TARGET_URL", targetUrl);
							productSettings.put("ADSSP_PORT_CONFIG", adsspConfig);
						}
						else if(productConfigArray.getJSONObject(0).optString("PRODUCT_ID", null).equalsIgnoreCase("1"))
						{
							JSONObject ad360Url = new JSONObject();
							ad360Url.put("PROTOCOL", productConfigArray.getJSONObject(0).optString("PROTOCOL", null).toLowerCase());
							ad360Url.put("HOST", productConfigArray.getJSONObject(0).optString("HOST", null).toLowerCase());
							ad360Url.put("PORT", productConfigArray.getJSONObject(0).optString("PORT", null).toLowerCase());
							productSettings.put("AD360_TARGET_URL", ad360Url);
						}
					}
				}
			}
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        CommonUtil.setResponseJSON(response, productSettings.toString());
	}
	}
