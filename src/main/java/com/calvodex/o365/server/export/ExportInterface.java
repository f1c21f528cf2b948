/*
 * Groups three export callbacks: a provider started with an ExportConfig and told of failures, a
 * handler fed row arrays then completed, and one formatting column values as strings.
 */
package com.calvodex.o365.server.export;

public class ExportInterface {

	public interface DataProvider {
		void onStart(ReportExporter.ExportConfig config) throws Exception;
		void onException(Exception error);
	}
	
	public interface StructureHandler {
		void onNext(Object[] rowData) throws Exception;
		void onComplete() throws Exception;
	}
	
	public interface DataHandler {
		String handleValue(String keyattrname, String colName, Object value, ReportExporter.ExportConfig config);
	}
}
