/*
 * Counts the HostDetails rows whose ISINHERITED column matches 1 and hands the count to the
 * "result" view as JSON in the RESPONSE request attribute. It is used as a lazily created
 * singleton.
 */
package com.adventnet.sa.webclient.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class GetInheritedHosts {

	private static final Logger LOGGER    = Logger.getLogger(GetInheritedHosts.class.getName());
	private static volatile GetInheritedHosts instance = null;
	
	private GetInheritedHosts() {
		
	}
	
	public static GetInheritedHosts getInstance() {
		if (instance == null) {
			synchronized (GetInheritedHosts.class) {
				if (instance == null) {
					instance = new GetInheritedHosts();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Always returns "result". If the query fails, the error is printed and RESPONSE holds an
	 * empty JSON object without SYNCED_HOST_COUNT.
	 */
	public String getInheritedHosts(HttpServletRequest request,HttpServletResponse response) {
		int noOfInheritedHosts = 0;
		DataObject dataObj = null;
		JSONObject data = new JSONObject();
		try {
			dataObj = DataAccess.get("HostDetails", new Criteria(new Column("HostDetails", "ISINHERITED"), new Integer(1), 0));
			noOfInheritedHosts = dataObj.size("HostDetails");
			// A size of -1 from the data object is reported as a count of 0.
			noOfInheritedHosts = noOfInheritedHosts == -1 ? 0 : noOfInheritedHosts;
			data.put("SYNCED_HOST_COUNT", noOfInheritedHosts);
			LOGGER.log(Level.INFO, "No of InheritedHosts found is : " + noOfInheritedHosts);
		} catch (Exception e) {
			e.printStackTrace();
		}
		request.setAttribute("RESPONSE", data.toString());
		return "result";
	}
}
