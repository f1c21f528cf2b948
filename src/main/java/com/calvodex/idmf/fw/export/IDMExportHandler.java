/*
 * Drives one report export. The static helpers forward environment-specific tasks to one task
 * implementation, looked up once when the class loads: paths, logos, output streams, the current
 * user, date formats, custom headers and empty-HTML filler. export() gets a data provider, an
 * export adapter and a data handler from the object factory and wires them into the caller's
 * ExportConfig. It initialises the provider first and then copies columns, type, chart SVG, title,
 * report name and header properties into the config. Only after the provider has built its select
 * query is the status set to EXPORTING and the config's own export run.
 */
package com.calvodex.idmf.fw.export;

import com.adventnet.ds.query.DataSet;
import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.util.IDMCommonUtil;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IDMExportHandler {

	Connection connection = null;
	DataSet dataSet = null;

	private static Logger logger = Logger.getLogger(IDMExportHandler.class.getName());

	private static final IDMExportTaskInterface EXPORT_TASK_ADAPTER;

	static {
		IDMExportTaskInterface exportTaskAdapter = null;
		try {
			exportTaskAdapter = IDMAPIFactory.getExportTaskImpl();
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Error while initialising EXPORT_TASK_ADAPTER :: ", e);
		}
		finally {
			// Assigning in finally gives the final field exactly one value on every path: the
			// lookup result, or null when IDMAPIFactory threw.
			EXPORT_TASK_ADAPTER = exportTaskAdapter;
		}
	}

	public static String getBasePath() {
		return EXPORT_TASK_ADAPTER.getBasePath();
	}

	public static String getLogoPath(String... logoFileNames) {
		return EXPORT_TASK_ADAPTER.getLogoPath(logoFileNames);
	}

	public static void deleteLogoFile() {
		EXPORT_TASK_ADAPTER.deleteLogoFile();
	}

	public static OutputStream getOutputStreamObj(JSONObject outputParams) {
		return EXPORT_TASK_ADAPTER.getOutputStreamObj(outputParams);
	}

	public static void setCurrentUserID(long userID) {
		EXPORT_TASK_ADAPTER.setCurrentUserID(userID);
	}

	public static JSONObject getDateTimeFormat() {
		return EXPORT_TASK_ADAPTER.getDateTimeFormat();
	}

	public static JSONArray getExportCustomHeaders(JSONObject exportParams) {
		return EXPORT_TASK_ADAPTER.getExportCustomHeaders(exportParams);
	}

	public static void fillHTMLNoData(BufferedWriter bw, HTMLExporter exporter) {
		EXPORT_TASK_ADAPTER.fillHTMLNoData(bw, exporter);
	}

	public void export(JSONObject exportParams, IDMReportExporter.ExportConfig exportConfig) throws Exception {


		IDMExportInterface.DataProvider dataProvider = (IDMExportInterface.DataProvider) ObjectFactory.getInstance().getImpl("EXPORT_DATA_PROVIDER", new boolean[]{true});


		ExportAdapter exportAdapter = ObjectFactory.getInstance().getExportAdapter();

		IDMExportInterface.DataHandler dataHandler = (IDMExportInterface.DataHandler) ObjectFactory.getInstance().getImpl("EXPORT_DATA_HANDLER", new boolean[]{true});

		// init must run before getExportColumns and constructSelectQuery below, which receive the
		// same parameter object.
		dataProvider.init(exportParams);

		// The collaborators are stored on the config so that exportConfig.export() can reach them.
		exportConfig.dataProvider = dataProvider;
		exportConfig.exportAdapter = exportAdapter;
		exportConfig.dataHandler = dataHandler;

		exportConfig.setExportReportColumns(dataProvider.getExportColumns(exportParams));
		// getString throws when TYPE is absent, which aborts the export before any status change.
		exportConfig.setExportType(exportParams.getString("TYPE"));
		exportConfig.setChartSVG(exportParams.optString("SVG", null));

		// A missing settings object becomes an empty one, so the has and optBoolean checks below
		// fall back to their defaults.
		JSONObject exportSettings = exportParams.has("EXPORT_SETTINGS") ? exportParams.optJSONObject("EXPORT_SETTINGS") : new JSONObject();

		if (exportSettings.has("EXPORT_DESCRIPTION")) {
			exportConfig.addHeaderProperty("idmf.report.export.common.description", exportSettings.getString("EXPORT_DESCRIPTION"));
		}
		// optBoolean defaults to false, so when LOGO_IN_ALL_HEADERS is absent the exclude flag is
		// set to true.
		exportConfig.setExcludeLogoInAllHeaders(!exportSettings.optBoolean("LOGO_IN_ALL_HEADERS"));
		// STARTEDTIME must be present and hold a Long; get throws when it is missing, and the cast
		// fails for any other type, such as Integer.
		exportConfig.addHeaderProperty("idmf.report.export.common.generated_at", IDMCommonUtil.convertDateToTimeZone((Long) exportParams.get("STARTEDTIME")));


		JSONArray customHeaders = getExportCustomHeaders(exportParams);

		if (customHeaders != null) {
			for (int i = 0; i < customHeaders.length(); i++) {
				JSONObject jobj = customHeaders.getJSONObject(i);
				// Only the first key each custom header object yields is read; an object with no
				// keys makes next() throw.
				Iterator<String> itr = jobj.keys();
				String key = itr.next();
				exportConfig.addHeaderProperty(key, jobj.getString(key));
			}
		}

		exportConfig.setTitle(exportParams.optString("EXPORT_TILE"));
		exportConfig.setReportName(exportParams.optString("REPORTNAME"));


		dataProvider.constructSelectQuery(exportParams);
		// The status changes only after the query is built, so a failure in any earlier step
		// returns before this method touches the status.
		exportAdapter.updateExportStatus(exportConfig.getExportId(), "EXPORTING");
		exportConfig.export();


	}

}
