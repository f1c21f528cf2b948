/*
 * Serializes event maps to line-based text files and reads them back into the same map shape. A
 * map holds "locationData" (server and domain fields), an optional "Meta_Data" object and a
 * "Report_Data" JSON array. Writers put each location field on its own line, then a metadata line
 * (current layout only), then one JSON object per line, and the matching reader rebuilds the map
 * from that layout. Each file must be read by the reader paired with its writer, because the older
 * layout has no metadata line. Readers delete the file after reading, and the current reader
 * renames it with an "_Old" suffix when it cannot.
 */
package com.calvodex.dsp.framework.component.eventcollection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DumpRequestToFile {
	private static Logger logger=Logger.getLogger(DumpRequestToFile.class.getName());
	/**
	 * Both folders are built from the server.home system property and are shared by every caller
	 * of the old-layout and request writers.
	 */
	private static File oldtmptxtFolder=new File(System.getProperty("server.home")+File.separator+"tempOld"+File.separator+"txtFiles"+File.separator);
	private static File requestFolder=new File(System.getProperty("server.home")+File.separator+"tempOld"+File.separator+"requestFiles"+File.separator);
	/**
	 * Guarded by the class lock in WriteToFileAndReturnOnlyFileName so that names written in the
	 * same millisecond differ.
	 */
	private static Integer countIncrementor=0;
	static{
		// mkdir creates only the last directory, so the server.home/tempOld parent must already
		// exist for these folders to be created.
		if(!oldtmptxtFolder.exists()){
			oldtmptxtFolder.mkdir();
		}
		if(!requestFolder.exists()){
			requestFolder.mkdir();
		}
	}
	/**
	 * Returns the full path by joining the folder with the bare name from
	 * WriteToFileAndReturnOnlyFileName.
	 */
	public static String WriteToFile(HashMap<String, Object> dataMap,File tmpFolder){
		return tmpFolder+File.separator+WriteToFileAndReturnOnlyFileName(dataMap, tmpFolder);
	}
	public static String WriteToFileAndReturnOnlyFileName(HashMap<String, Object> dataMap,File tmpFolder){
		String returnFileName=null;
		JSONObject metaData = new JSONObject();
		Integer localCount;
		synchronized (DumpRequestToFile.class) {
			countIncrementor++;
			// The counter stays in 0..99999: after 99999 the next call reaches 100000, which is
			// reset to 0 and used as that file's number.
			if(countIncrementor %(10*10000)==0) {
				countIncrementor=0;
			}
			localCount=countIncrementor;
		}
		// Gives "<millis>size42temp.txt" for count 42; the "temp.txt" ending is what isDumpedFile
		// matches.
		returnFileName=System.currentTimeMillis()+"size"+localCount+"temp.txt";
		String fileName=tmpFolder+File.separator+returnFileName;
		// The stream is closed by try-with-resources, but any failure is only logged and the name
		// is still returned, so callers cannot tell a failed write from a good one.
		try (PrintStream out = new PrintStream(new FileOutputStream(fileName))) {
			HashMap locationDataMap=(HashMap) dataMap.get("locationData");
			// Without "Meta_Data" the empty JSONObject is written, so the fifth line always holds
			// a JSON object that ReadFromFile can parse.
			if(dataMap.get("Meta_Data") != null) {
				metaData = (JSONObject) dataMap.get("Meta_Data");
			}
			JSONArray tableDataArray=(JSONArray) dataMap.get("Report_Data");
			out.println((String)locationDataMap.get("servername"));
			out.println((String)locationDataMap.get("DomainName"));
			out.println((Long)locationDataMap.get("DomainId"));
			out.println((Long)locationDataMap.get("serverid"));
			out.println(metaData.toString());
			for(int i=0;i<tableDataArray.length();i++){
				JSONObject jsonObject=(JSONObject) tableDataArray.get(i);
				out.println(jsonObject.toString());
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in WriteToFileAndReturnOnlyFileName", ex);
		}
		return returnFileName;
	}
	/**
	 * Reads the current layout: four location lines, one metadata line, then one JSON record per
	 * line until end of file.
	 */
	public static HashMap<String,Object> ReadFromFile(String fileName){
		BufferedReader br=null;
		HashMap<String,Object> dataMap=null;
		boolean toDelete = true;
		try {
			dataMap=new HashMap<String,Object>();
			HashMap<String,Object> locationdetailsMap=new HashMap<String,Object>();
			JSONArray dataJsonArray=new JSONArray();
			br= new BufferedReader(new FileReader(fileName));
			StringBuilder sb = new StringBuilder();
			locationdetailsMap.put("servername", br.readLine());
			locationdetailsMap.put("DomainName", br.readLine());
			// DomainId is stored as the raw line string here, while serverid is parsed to Long.
			locationdetailsMap.put("DomainId", br.readLine());
			locationdetailsMap.put("serverid", Long.parseLong(br.readLine()));
			dataMap.put("Meta_Data", new JSONObject(br.readLine()));
			String line = br.readLine();
			while (line != null) {
				JSONObject jsonObject=new JSONObject(line);
				dataJsonArray.put(jsonObject);
				line = br.readLine();
			}
			dataMap.put("locationData", locationdetailsMap);
			dataMap.put("Report_Data", dataJsonArray);
		} catch (Exception ex) {
			ex.printStackTrace();
			// A failed read keeps the file so the finally block renames it to "_Old" instead of
			// deleting it.
			toDelete = false;
		}finally{
			if(br != null){
				try {
					br.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			try{
				File file = new File(fileName);
				// The file is renamed to "<path>_Old" either when the read failed or when delete
				// returns false.
				if(toDelete && file.delete()){
					logger.fine("  the file  " +fileName + "  has been deleted");
				}else{
					file.renameTo(new File(file.getPath()+"_Old"));
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return dataMap;
	}
	/**
	 * Reads the older layout, which has no metadata line. A current-layout file read here would
	 * have its metadata line added as a record.
	 */
	public static HashMap<String,Object> ReadFromOldTmpFile(String fileName){
		BufferedReader br=null;
		HashMap<String,Object> dataMap=null;
		try {
			dataMap=new HashMap<String,Object>();
			HashMap<String,Object> locationdetailsMap=new HashMap<String,Object>();
			JSONArray dataJsonArray=new JSONArray();
			br= new BufferedReader(new FileReader(fileName));
			StringBuilder sb = new StringBuilder();
			locationdetailsMap.put("servername", br.readLine());
			locationdetailsMap.put("DomainName", br.readLine());
			// Unlike ReadFromFile, both DomainId and serverid are parsed to Long.
			locationdetailsMap.put("DomainId", Long.parseLong(br.readLine()));
			locationdetailsMap.put("serverid", Long.parseLong(br.readLine()));
			String line = br.readLine(); 
			while (line != null) {
				JSONObject jsonObject=new JSONObject(line);
				dataJsonArray.put(jsonObject);
				line = br.readLine();
			}
			dataMap.put("locationData", locationdetailsMap);
			dataMap.put("Report_Data", dataJsonArray);
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			if(br != null){
				try {
					br.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			try{
				File file = new File(fileName);
				// The file is deleted whether or not parsing succeeded, so a failed read loses its
				// data.
				if(file.delete()){
					logger.fine("  the file  " +fileName + "  has been deleted");
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return dataMap;
	}
	/**
	 * Writes the older layout into the tempOld/txtFiles folder and returns the full path, even
	 * when writing fails after the name is built.
	 */
	public static String WriteToOldTmpFile(HashMap<String,Object> dataMap){
		String fileName=null;
		try {
			fileName=oldtmptxtFolder+File.separator+System.currentTimeMillis()+"temp.txt";
			PrintStream out = new PrintStream(new FileOutputStream(fileName));
			HashMap<String,Object> locationDataMap=(HashMap<String, Object>) dataMap.get("locationData");
			JSONArray tableDataArray=(JSONArray) dataMap.get("Report_Data");
			out.println((String)locationDataMap.get("servername"));
			out.println((String)locationDataMap.get("DomainName"));
			out.println((Long)locationDataMap.get("DomainId"));
			out.println((Long)locationDataMap.get("serverid"));
			for(int i=0;i<tableDataArray.length();i++){
				JSONObject jsonObject=(JSONObject) tableDataArray.get(i);
				out.println(jsonObject.toString());
			}
			out.flush();
			out.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return fileName;
	}

	/**
	 * Writes a seven-line request file: UID, agent version, server name, domain name, DomainId,
	 * serverid and the Report_Data string, returning the full path.
	 */
	public static String writeToRequestFile(HashMap<String,Object> locationDataMap){
		String fileName=null;
		try {
			fileName=requestFolder+File.separator+System.currentTimeMillis()+"temp.txt";
			PrintStream out = new PrintStream(new FileOutputStream(fileName));
			out.println((String)locationDataMap.get("UID"));
			out.println((String)locationDataMap.get("FapAgentVer"));
			out.println((String)locationDataMap.get("servername"));
			out.println((String)locationDataMap.get("DomainName"));
			out.println((Long)locationDataMap.get("DomainId"));
			out.println((Long)locationDataMap.get("serverid"));
			out.println((String)locationDataMap.get("Report_Data"));
			out.flush();
			out.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return fileName;
	}
	/**
	 * Every name built by the writers in this class ends in "temp.txt", so all of them are
	 * accepted here.
	 */
	public static boolean isDumpedFile(String name){
		return name.endsWith("temp.txt");
	}
}
