/*
 * Answers event-file queries for one device: doPost parses the request, checks that the device is
 * delegated to the caller and that its event sources are configurable, then either lists the
 * configured event files or reports the device's event-file discovery status. The status comes
 * from the ELADiscoveryStatus table through getEvtFilesDiscoveryStatus, with a fixed status when
 * the table has no row for the device.
 */
package com.calvodex.ela.webclient.ember.servlet.data.custom.evtfile;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.common.delegation.DelegationUtil;
import com.calvodex.ela.server.windows.evtfile.util.EvtFileDiscoveryUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.constants.EvtFileConfigConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class EvtFileDetailsServlet extends HttpServlet
{

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(EvtFileDetailsServlet.class.getName());

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(req,resp);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request = elarequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder=new ResponseBuilder();

		if(request!=null)
		{
			try
			{
				JSONObject reqJsonObject = new JSONObject(request);
				elarequestHandler.resolveDefaultEncytdFields(reqJsonObject, new String[0]);
				String operation = reqJsonObject.optString("OPERATION",null);
				// DEVICE_ID is required; getLong throws when it is missing, and the generic catch
				// reports status 7427.
				Long deviceId = reqJsonObject.getLong("DEVICE_ID");

				// Both checks must pass; otherwise status 7426 is thrown before OPERATION is
				// examined.
				if(DelegationUtil.isDeviceDelegated(elarequestHandler, new Long[]{deviceId}) && DeviceUtil.isEvtSourceConfigurable(deviceId))
				{
					// OPERATION defaults to null, so a request without it throws
					// NullPointerException here, which also ends in status 7427.
					if(operation.equals("CONFIGURED_FILE_LIST"))
					{
						List<String> configuredList = EvtFileDiscoveryUtil.getConfiguredFileList(deviceId);
						// Predefined event source files are removed so only the additional files
						// are reported; this changes the list returned by getConfiguredFileList in
						// place.
						configuredList.removeAll(EvtFileConfigConstants.PREDEFINED_EVENTSOURCEFILES);
						// When nothing remains, CONFIGURED_FILES is left out of the response
						// entirely instead of being sent empty.
						if(configuredList.size() > 0)
						{
							responseBuilder.addKeyPair("CONFIGURED_FILES",(ArrayList)configuredList);
						}
					}
					else if(operation.equals("DISCOVERY_STATUS"))
					{
						responseBuilder.addKeyPair("DISCOVERY_STATUS",getEvtFilesDiscoveryStatus(deviceId,elarequestHandler.getLocale()));
					}
					else
					{
						throw BaseStatusCode.getBaseStatusCode(7427);
					}
				}
				else
				{
					throw BaseStatusCode.getBaseStatusCode(7426);
				}
			}
			catch(BaseStatusCode statusCode)
			{
				responseBuilder.setStatus(statusCode);
			}
			catch (Exception e)
			{
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			}
		}
		else
		{
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
	}

	private static JSONObject getEvtFilesDiscoveryStatus(long deviceId, Locale locale)
	{
		JSONObject discoveryStatus = new JSONObject();
		try
		{
			// Reads the rows of ELADiscoveryStatus filtered on the device's DEVICE_ID.
			DataObject dobj=PersistenceDBUtil.getPersistenceLite().get("ELADiscoveryStatus",new Criteria(Column.getColumn("ELADiscoveryStatus", "DEVICE_ID"),deviceId,0));
			if(dobj.isEmpty())
			{
				// With no stored row, the reply is status 9734 with STATUS_FLAG false.
				BaseStatusCode status = BaseStatusCode.getBaseStatusCode(9734);
				discoveryStatus.put("STATUS_FLAG",false);
				discoveryStatus.put("STATUS_CODE",status.getStatusCode());
				discoveryStatus.put("STATUS_MESSAGE",status.resolveDisplayText(locale).getDisplayText());
			}
			else 
			{
				// Only the first matching row is used.
				Row row=dobj.getFirstRow("ELADiscoveryStatus");
				discoveryStatus.put("STATUS_FLAG",row.get("STATUS_FLAG"));
				discoveryStatus.put("STATUS_CODE",row.get("STATUS_CODE"));
				// The stored STATUS_MESSAGE is a resource key looked up in ProductBundle for the
				// caller's locale, while the flag and code are copied as stored.
				discoveryStatus.put("STATUS_MESSAGE",ProductBundle.getInstance().getString(locale,(String) row.get("STATUS_MESSAGE")));
			}
		}
		catch (Exception exp)
		{
			// Failures are only logged, so the caller may receive an empty or partly filled status
			// object.
			LOGGER.info("Exception while getting Event Files Discovery Status "+exp);
		}
		return discoveryStatus;
	}
}
