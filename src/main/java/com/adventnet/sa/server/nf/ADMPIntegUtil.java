/*
 * Asks an external ADMP server whether an audit event in one of six category values should be
 * kept. It sends every entry of the event map as a query parameter in a POST to ADMP_URL plus
 * /servlet/ValidateAuditAction. It returns false only when the server answers with JSON whose
 * status is "1". An unlisted category, a non-2xx reply, a timeout or any other error all result in
 * true.
 */
package com.adventnet.sa.server.nf;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.utils.URIBuilder;
import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class ADMPIntegUtil {
		
	public static boolean validateAuditAction(Map paramMap){
		//Do not discard event when ADMP is not reachable or ADMP check fails
		
		ArrayList allowedCategList = new ArrayList(Arrays.asList("ObjectCreationReports", "UserMgmtReports", "GroupMgmtReports", "ComputerMgmtReports", "OUMgmtReports", "GPOMgmtReports"));
		// String.valueOf never returns null, so a missing category becomes the text "null", which
		// is not in the list; the null test below always passes.
		String category = String.valueOf(paramMap.get("ADAP_CATEGORY"));
		if(category != null && allowedCategList.contains(category)) //Only validate the listed categories with ADMP
		{
			URL url = null;
			HttpURLConnection urlConnection = null;
			try
			{												
				// ADMP_URL is also an entry in the map, so the loop below sends it as a parameter
				// too.
				String validateAuditURL = String.valueOf(paramMap.get("ADMP_URL")) +"/servlet/ValidateAuditAction";				
				URIBuilder uriBuilder = new URIBuilder(validateAuditURL);
				uriBuilder.addParameter("PRODUCT_NAME", "EVENTLOG_ANALYZER");
				
				Set keySet = paramMap.keySet();			
				for (Iterator iterator = keySet.iterator(); iterator.hasNext();) 
				{
					// Keys are cast to String; any other key type throws, which is caught below
					// and ends with true.
					String param = (String) iterator.next();
					String value = String.valueOf(paramMap.get(param));					
					uriBuilder.addParameter(param, URLEncoder.encode(value,"UTF-8"));									
				}					
				
				try
				{
					 url = uriBuilder.build().toURL();		
				}
				catch(Exception e){
					 // Any failure to build the URL is replaced by an INVALID_URL exception, which
					 // the outer catch handles.
					 throw new Exception("INVALID_URL");
				}						
				urlConnection = (HttpURLConnection) url.openConnection();
				// The parameters travel in the query string, and no request body is written.
				urlConnection.setRequestMethod("POST");
				// Connect timeout is 60 seconds and read timeout 75 seconds; a timeout is caught
				// below and the method returns true.
				urlConnection.setConnectTimeout(60000);
				urlConnection.setReadTimeout(75000);
				urlConnection.setDoInput(true);
				urlConnection.setDefaultUseCaches(true);
				urlConnection.connect();							
				
				int responseCode = urlConnection.getResponseCode();	
				String responseString = "";				
				// For any other code responseString stays empty, and new JSONObject("") throws,
				// which leads to true.
				if(responseCode == 200 || responseCode == 201)
				{
					InputStream is = urlConnection.getInputStream();
					StringBuilder sb = new StringBuilder();
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					String eachLine = null;
					while( (eachLine = br.readLine()) != null)
					{
						sb.append(eachLine);
					}
					responseString = sb.toString();
					br.close();
					is.close();						
				}
				JSONObject responseJSON = new JSONObject(responseString);
				// optString turns a numeric 1 into "1", so both {"status":1} and {"status":"1"}
				// reject the event.
				if(responseJSON.has("status") && "1".equals(responseJSON.optString("status", null))) //ADMP alert action validation failed
				{							
					return false;
				}
		
			}
			catch(Exception ex)
			{
				// Every failure falls through to return true.
				ex.printStackTrace();//No I18N				
			}			
		}
		return true;		
	}
	
	
	
}
