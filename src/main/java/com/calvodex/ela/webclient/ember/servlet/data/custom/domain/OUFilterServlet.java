/*
 * Returns the organizational units to show in a domain's OU filter. doPost resolves the domain
 * either by DOMAIN_ID or, when that is 0 or absent, by DOMAIN_NAME. It then lists the children of
 * PARENT_OU when one is given, or else the top level under the domain's default naming context,
 * gated by the domain's objects discovery status.
 */
package com.calvodex.ela.webclient.ember.servlet.data.custom.domain;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ela.server.common.handlers.domain.DomainHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.clientapi.FilterDataSource;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class OUFilterServlet extends HttpServlet
{

	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(req,resp);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request = elarequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();
		if(request!=null)
		{
			JSONObject reqJsonObject;
			try {
				reqJsonObject = new JSONObject(request);
				// optLong defaults to 0, which this method takes to mean that no ID was sent.
				Long domainID=reqJsonObject.optLong("DOMAIN_ID",0l);
				JSONObject domainDetails=new JSONObject();
				if(domainID==0)
				{
					domainDetails=ADSDomainHandler.getDomainDetails(reqJsonObject.optString("DOMAIN_NAME",null));
					domainID=domainDetails.getLong("DOMAIN_ID");
				}
				else
				{
					domainDetails=com.calvodex.ads.fw.common.domain.ADSDomainHandler.getDomainDetailsFromID(domainID);
				}
				
				// isNull is true both when PARENT_OU is missing and when it is JSON null.
				if(!reqJsonObject.isNull("PARENT_OU"))
				{
					responseBuilder.setResponse(FilterDataSource.getOUFilterList(reqJsonObject.optString("PARENT_OU",null),domainID));
				}
				else
				{
					JSONObject discoveryStatus = DomainHandler.getObjectsDiscoveryStatus(1, 7,domainDetails.getLong("DOMAIN_ID"), elarequestHandler.getLocale());
					// The top-level list is built only when the discovery status is null or its
					// STATUS_FLAG is missing or false; when the flag is true, only the status is
					// returned.
					if(discoveryStatus==null||discoveryStatus.isNull("STATUS_FLAG")||!discoveryStatus.getBoolean("STATUS_FLAG"))
					{
						if(domainDetails.isNull("DEFAULT_NAMING_CONTEXT"))
						{
							throw BaseStatusCode.getBaseStatusCode(6913);
						}
						responseBuilder.setResponse(FilterDataSource.getOUFilterList(domainDetails.optString("DEFAULT_NAMING_CONTEXT",null),domainID));
					}
					// Set whether or not the list was built, so the response carries the discovery
					// status next to any OU list.
					responseBuilder.setStatus(discoveryStatus);
				}
			}
			catch(BaseStatusCode code){
				responseBuilder.setStatus(code);
			}
			catch(Exception e)
			{
				// Every other failure, including JSON errors such as domain details without
				// DOMAIN_ID, is reported as status 7427.
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			}
		}
		else
		{
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
	}
}
