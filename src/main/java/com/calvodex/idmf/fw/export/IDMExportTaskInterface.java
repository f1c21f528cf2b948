/*
 * Lists the environment hooks that IDMExportHandler's static methods forward to: base and logo
 * paths, output streams, current user, date-time format, custom headers and no-data HTML output.
 */
package com.calvodex.idmf.fw.export;

import java.io.BufferedWriter;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IDMExportTaskInterface {
	String getBasePath();

	String getLogoPath(String... logoFileNames);

	void deleteLogoFile();

	OutputStream getOutputStreamObj(JSONObject outputParams);

	void setCurrentUserID(long userID);

	JSONObject getDateTimeFormat();

	JSONArray getExportCustomHeaders(JSONObject exportParams);

	void fillHTMLNoData(BufferedWriter writer, HTMLExporter exporter);

}
