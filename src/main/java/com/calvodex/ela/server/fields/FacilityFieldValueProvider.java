/*
 * Supplies a fixed list of 24 facility options, ids 0 to 23, under the key facilitylist. The
 * object is parsed once from a JSON literal when the class initializes. getValueList returns that
 * same shared instance for any field id, with no database access.
 */
package com.calvodex.ela.server.fields;

import com.calvodex.ads.fw.common.logtypefields.FieldValueProvider;

import java.util.logging.Logger;

import org.json.JSONObject;

public class FacilityFieldValueProvider implements FieldValueProvider{
	
	private static final Logger LOGGER = Logger.getLogger(FacilityFieldValueProvider.class.getName());
	
	/**
	 * org.json accepts the unquoted facilitylist key, so the literal parses. Each entry repeats
	 * its name as value and title, starts unselected, and has an id equal to its position, e.g.
	 * Syslog is sixth and has id 5, while Cron1 and Cron2 sit at 9 and 15. A malformed edit here
	 * throws JSONException during class initialization, leaving the class unusable.
	 */
	private static final JSONObject FACILITY_LIST_OBJECT =  new JSONObject("{ facilitylist : [ { \"value\" :\"Kernel\", \"title\" : \"Kernel\", \"selected\" :false,  \"id\":0 },"
																	   + "{ \"value\":\"User\", \"title\" : \"User\", \"selected\" :false,  \"id\":1 },"
																	   + "{ \"value\":\"Mail\", \"title\" : \"Mail\", \"selected\" :false,  \"id\":2 },"
																	   + "{ \"value\":\"Daemon\", \"title\" : \"Daemon\", \"selected\" :false,  \"id\":3 },"
																	   + "{ \"value\":\"Auth\", \"title\" : \"Auth\", \"selected\" :false,  \"id\":4 },"
																	   + "{ \"value\":\"Syslog\", \"title\" : \"Syslog\", \"selected\" :false,  \"id\":5 },"
																	   + "{ \"value\":\"Ipr\", \"title\" : \"Ipr\", \"selected\" :false,  \"id\":6 },"
																	   + "{ \"value\":\"News\", \"title\" : \"News\", \"selected\" :false,  \"id\":7 },"
																	   + "{ \"value\":\"Uucp\", \"title\" : \"Uucp\", \"selected\" :false,  \"id\":8 },"
																	   + "{ \"value\":\"Cron1\", \"title\" : \"Cron1\", \"selected\" :false,  \"id\":9 },"
																	   + "{ \"value\":\"Authpriv\", \"title\" : \"Authpriv\", \"selected\" :false,  \"id\":10 },"
																	   + "{ \"value\":\"Ftp\", \"title\" : \"Ftp\", \"selected\" :false,  \"id\":11 },"
																	   + "{ \"value\":\"Ntp\", \"title\" : \"Ntp\", \"selected\" :false,  \"id\":12 },"
																	   + "{ \"value\":\"LogAudit\", \"title\" : \"LogAudit\", \"selected\" :false,  \"id\":13 },"
																	   + "{ \"value\":\"LogAlert\", \"title\" : \"LogAlert\", \"selected\" :false,  \"id\":14 },"
																	   + "{ \"value\":\"Cron2\", \"title\" : \"Cron2\", \"selected\" :false,  \"id\":15 },"
																	   + "{ \"value\":\"Local0\", \"title\" : \"Local0\", \"selected\" :false,  \"id\":16 },"
																	   + "{ \"value\":\"Local1\", \"title\" : \"Local1\", \"selected\" :false,  \"id\":17 },"
																	   + "{ \"value\":\"Local2\", \"title\" : \"Local2\", \"selected\" :false,  \"id\":18 },"
																	   + "{ \"value\":\"Local3\", \"title\" : \"Local3\", \"selected\" :false,  \"id\":19 },"
																	   + "{ \"value\":\"Local4\", \"title\" : \"Local4\", \"selected\" :false,  \"id\":20 },"
																	   + "{ \"value\":\"Local5\", \"title\" : \"Local5\", \"selected\" :false,  \"id\":21 },"
																	   + "{ \"value\":\"Local6\", \"title\" : \"Local6\", \"selected\" :false,  \"id\":22 },"
																	   + "{ \"value\":\"Local7\", \"title\" : \"Local7\", \"selected\" :false,  \"id\":23 } ] }");
			
	@Override
	public JSONObject getValueList(Long fieldId){
		return FACILITY_LIST_OBJECT;
	}
}
