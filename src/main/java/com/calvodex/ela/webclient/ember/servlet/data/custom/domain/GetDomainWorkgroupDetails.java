/*
 * Serves JSON reads of domain and workgroup data for the web client: doPost parses the "request"
 * parameter as JSON, dispatches on REQUEST_TYPE and fills a ResponseBuilder that is localized and
 * written once at the end. Listing all domains or all workgroups needs no permission check and
 * attaches a DISCOVERY_STATUS object built by the private status helpers. DC discovery and
 * per-item details first require the DOMAINS_AND_WORKGROUPS action, checked through
 * hasDomainWGAccess. Every failure is turned into a status on the same builder, so the client
 * always receives one JSON response.
 */
package com.calvodex.ela.webclient.ember.servlet.data.custom.domain;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.discovery.windows.domain.DomainDiscovery;
import com.calvodex.ela.server.common.discovery.windows.workgroup.WorkGroupDiscovery;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.settings.domainconfig.domains.handlers.DomainHandler;
import com.calvodex.itsf.common.settings.domainconfig.workgroups.handlers.WorkgroupHandler;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDomainWorkgroupDetails extends HttpServlet
{

	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(req,resp);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON); 
		String request = elarequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder=new ResponseBuilder();
		if(request!=null)
		{
			JSONObject reqJsonObject;
			try
			{
				reqJsonObject = new JSONObject(request);
				// A missing REQUEST_TYPE gives null, and switching on a null String throws
				// NullPointerException, which reaches the generic catch below and yields status
				// 4097 with the exception message.
				String type=reqJsonObject.optString("REQUEST_TYPE",null);
				switch(type)
				{
					case "GET_ALLDOMAINS" : 
					{
						responseBuilder.setResponse(DomainHandler.getAllDomains());
						// The status is resolved in the caller's locale; getDomainDiscoveryStatus
						// decides between in progress, success and failure.
						responseBuilder.addKeyPair("DISCOVERY_STATUS", getDomainDiscoveryStatus(elarequestHandler.getLocale()));
						break;
					}
					case "GET_ALLWORKGROUPS":
					{
						responseBuilder.setResponse(WorkgroupHandler.getAllWorkGroup());
						responseBuilder.addKeyPair("DISCOVERY_STATUS", getWorkGroupDiscoveryStatus(elarequestHandler.getLocale()));
						break;
					}
					
					case "DISCOVER_DCLIST" : 
					{
						if (!hasDomainWGAccess(elarequestHandler))
						{
							throw BaseStatusCode.getBaseStatusCode(7426);
						}
						String domainName=reqJsonObject.optString("DOMAIN_NAME",null);
						// Fully qualified because the imported DomainHandler is a different class
						// in another package.
						JSONArray dcList = com.calvodex.ela.server.common.handlers.domain.DomainHandler.getDiscoveredDCList(domainName);
						// A null or empty list is reported as status 6915 rather than as an empty
						// response.
						if ( dcList != null && dcList.length() > 0){
							responseBuilder.setResponse(dcList);
						}else{
							responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(6915));
						}
											
						break;
					}
					case "GET_DOMAINDETAILS":
					{
						if (!hasDomainWGAccess(elarequestHandler))
						{
							throw BaseStatusCode.getBaseStatusCode(7426);
						}
						// getLong throws JSONException when DOMAIN_ID is absent or not numeric,
						// which the catch below reports as status 6913.
						Long domainId=reqJsonObject.getLong("DOMAIN_ID");
						String data_type=reqJsonObject.optString("TYPE",null);
						// TYPE defaults to null, so a request without TYPE throws
						// NullPointerException here and ends in status 4097; only the exact value
						// STATUS_REQUEST selects the discovery status instead of the domain
						// details.
						if(data_type.equals("STATUS_REQUEST"))
						{
							responseBuilder.setResponse(com.calvodex.ela.server.common.handlers.domain.DomainHandler.getDomainDiscoveryStatus(domainId,elarequestHandler.getLocale()));
						}
						else
						{	
							responseBuilder.setResponse(DomainHandler.getDomainDetailsJSON(domainId));
						}
						break;
					}
					case "GET_WORKGROUPDETAILS":
					{
						if (!hasDomainWGAccess(elarequestHandler))
						{
							throw BaseStatusCode.getBaseStatusCode(7426);
						}
						Long workgroupId=reqJsonObject.getLong("WORKGROUP_ID");
						responseBuilder.setResponse(WorkgroupHandler.getWorkgroupDetails(workgroupId));
						break;
					}
					default:
						throw BaseStatusCode.getBaseStatusCode(7427);
				}
			}
			catch(BaseStatusCode baseStatusCode)
			{
				// Statuses thrown by the cases above, such as 7426 for a failed access check and
				// 7427 for an unknown request type, reach the client unchanged.
				responseBuilder.setStatus(baseStatusCode);
			}
			catch(JSONException e)
			{
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(6913));
			}
			catch (Exception e)
			{
				// Any other failure is reported as status 4097 carrying the exception message.
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(4097, e.getMessage(), e.getMessage(), ""));
			}
			
		}
		else
		{
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		// Runs on every path, so the client always gets exactly one response, with the status text
		// resolved in its locale.
		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
	}
	
	
	/**
	 * Reports in progress while DomainDiscovery is running, otherwise success or failure according
	 * to the outcome stored in ServerDetailsBean. If building the status throws, the trace is
	 * printed and null is returned, so DISCOVERY_STATUS is then null.
	 */
	private JSONObject getDomainDiscoveryStatus(Locale locale)
	{
		JSONObject discoveryStatus = null;
		try
		{
			if(DomainDiscovery.isDiscoveryStarted()){
				discoveryStatus = getDiscoveryInProgressStatus(locale);
			}
			else{
				if(ServerDetailsBean.getInstance().getDoaminDiscoveryStatus()){
					discoveryStatus = getDiscoverySuccessStatus(locale);
				}
				else{
					discoveryStatus = getDiscoveryFailureStatus(locale);
				}
			}
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}
		return discoveryStatus;
	}
	
	/**
	 * Like getDomainDiscoveryStatus but with no failure case: a workgroup discovery that is not
	 * running is reported as success. It starts from an empty object, so an exception leaves an
	 * empty object rather than null.
	 */
	private JSONObject getWorkGroupDiscoveryStatus(Locale locale)
	{
		JSONObject discoveryStatus = new JSONObject();
		try
		{
			if(WorkGroupDiscovery.isDiscoveryStarted()){
				discoveryStatus = getDiscoveryInProgressStatus(locale);
			}
			else{
					discoveryStatus = getDiscoverySuccessStatus(locale);
			}
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}
		return discoveryStatus;
	}
	
	/**
	 * STATUS_FLAG is true only in the in-progress variant; the success and failure variants differ
	 * only in status code, 0 versus 7683, each with its message resolved for the given locale.
	 */
	private JSONObject getDiscoverySuccessStatus(Locale locale) throws JSONException
	{
		JSONObject discoveryStatus=new JSONObject();
		BaseStatusCode basestatuscode = BaseStatusCode.getBaseStatusCode(0);
		discoveryStatus.put("STATUS_FLAG",false);
		discoveryStatus.put("STATUS_CODE",basestatuscode.getStatusCode());
		discoveryStatus.put("STATUS_MESSAGE",basestatuscode.resolveDisplayText(locale).getDisplayText());
		return discoveryStatus;
	}

	private JSONObject getDiscoveryInProgressStatus(Locale locale) throws JSONException
	{
		JSONObject discoveryStatus=new JSONObject();
		BaseStatusCode basestatuscode = BaseStatusCode.getBaseStatusCode(7682);
		discoveryStatus.put("STATUS_FLAG",true);
		discoveryStatus.put("STATUS_CODE",basestatuscode.getStatusCode());
		discoveryStatus.put("STATUS_MESSAGE",basestatuscode.resolveDisplayText(locale).getDisplayText());
		return discoveryStatus;
	}
	
	private JSONObject getDiscoveryFailureStatus(Locale locale) throws JSONException
	{
		JSONObject discoveryStatus=new JSONObject();
		BaseStatusCode basestatuscode = BaseStatusCode.getBaseStatusCode(7683);
		discoveryStatus.put("STATUS_FLAG",false);
		discoveryStatus.put("STATUS_CODE",basestatuscode.getStatusCode());
		discoveryStatus.put("STATUS_MESSAGE",basestatuscode.resolveDisplayText(locale).getDisplayText());
		return discoveryStatus;
	}
	
	/**
	 * Any exception while reading the user's access resource is printed and treated as no access,
	 * so the callers respond with status 7426.
	 */
	private static boolean hasDomainWGAccess(ClientRequestHandler requestHandler)
	{
		try
		{
			return requestHandler.getUserAccessResource().isValidAction("DOMAINS_AND_WORKGROUPS");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
}
