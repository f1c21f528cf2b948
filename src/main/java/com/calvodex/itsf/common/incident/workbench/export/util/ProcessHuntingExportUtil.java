/*
 * Static helpers for exporting process-hunting analysis results. getProcessTreeForPDF and
 * processNode each walk the same JSON process tree depth-first through its PROCESSID, PROCESSNAME
 * and CHILDREN entries. One writes indented PDF paragraphs and the other builds comma-prefixed
 * text lines, and both shorten names through splitProcessName. getProcessData rebuilds a tree
 * request from the criteria stored for an analysis and fetches the tree through the configured
 * adapter. getTimeLine reshapes timeline events into two-column rows keyed by the given column
 * names.
 */
package com.calvodex.itsf.common.incident.workbench.export.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.itsf.common.incident.workbench.adapter.ProcessHuntingTreeAdapter;
import com.calvodex.itsf.common.incident.workbench.export.IncidentWorkbenchExportHandler;
import com.calvodex.itsf.common.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProcessHuntingExportUtil {
	
	private static final Logger LOGGER = Logger.getLogger(ProcessHuntingExportUtil.class.getName()); 
	
	/**
	 * Writes this node as one paragraph and then recurses into each child at indent+1, so children
	 * follow their parent in depth-first order. The same doc is returned. The passed font is set
	 * to size 9 on every call, which also changes the caller's font object.
	 */
	public static Document getProcessTreeForPDF(JSONObject children, Document doc, int indent, Font font) throws Exception{

		String processID=children.getString("PROCESSID");
		int maxLength=120;
		String appendProcess;
		Boolean childCountNeeded=false;
		if(children.has("PROCESSNAME")){
			String processName= children.getString("PROCESSNAME");
			String pName= splitProcessName(processName);
			// For example, a PROCESSNAME of C:\Windows\cmd.exe with ID 42 becomes cmd.exe (42).
			appendProcess= (pName+" ("+processID+")");
		}else{
			appendProcess=processID;
		}

		String commandLine= null ;
		String time=null;
		if(children.has("COMMANDLINE")){
			String cmdLine = children.getString("COMMANDLINE");
			try
			{
				// If decoding fails, the error is only logged at FINE level and the undecoded
				// command line is kept.
				cmdLine = StringUtil.decodeHTML(cmdLine);
			}
			catch (Exception e) 
			{
				LOGGER.fine("Exception while decoding commandline");
			}
			
			commandLine=cmdLine;
		}

		if(children.has("TIME")){
			Date date = new Date(children.getLong("TIME"));
			// TIME is read as epoch milliseconds. The current user's TIME_FORMAT setting is used,
			// with the default pattern when that key is absent.
			String format = PersonalizeUtil.getDateTimeFormat(UserHandler.getUserId()).optString("TIME_FORMAT", "HH:mm:ss dd-MM-yyyy");
			SimpleDateFormat outputDateFormat = new SimpleDateFormat(format);
			time = outputDateFormat.format(date);
		}

		if (null != time ){
			appendProcess += ("     "+time);
		}
		if (null != commandLine) {
			appendProcess += ("     "+commandLine);
		}
		
		font.setSize(9f);
		Paragraph paragraph=new Paragraph("",font);
		String space="";
		// Each depth level adds the three-character marker, so at indent 2 the prefix is two
		// markers followed by |--- , 11 characters in all.
		for(int i=0;i<indent;i++) {
			space+="`` ";
		}
		
		String startString=space+"|--- ";
		appendProcess=startString+appendProcess;
		// Only one break is made: text longer than 120 characters is cut once at 120, and the
		// rest, however long, forms a second line. That line is padded with as many spaces as the
		// prefix has characters. At indent 0 the prefix is 5 characters, so a 150-character entry
		// gives 120 characters, then 5 spaces plus the last 30.
		if(appendProcess.length()>maxLength) {
			String firstPart=appendProcess.substring(0, maxLength);
			String secondPart =appendProcess.substring(maxLength);
			paragraph.add(new Phrase(firstPart));
			paragraph.add("\n");
			secondPart=StringUtils.repeat(" ", startString.length())+secondPart;
			paragraph.add(new Phrase(secondPart));
		} else {
			paragraph.add(new Phrase(appendProcess));
		}
		paragraph.add("\n");
		doc.add(paragraph);
		
		if (children.has("CHILDREN")){
			JSONArray childArray= children.getJSONArray("CHILDREN"); 
			for (int i=0;i<childArray.length();i++) {
				JSONObject childNode=childArray.getJSONObject(i);
				getProcessTreeForPDF(childNode, doc, (indent+1), font);
			}
		}
		
		if (childCountNeeded && children.has("CHILDREN_COUNT")){			
			String childrenCount="+ "+children.getInt("CHILDREN_COUNT") + " child processes";
			Paragraph paragraphForCount=new Paragraph("",font);
			for(int i=0;i<(indent+1);i++) {
				paragraphForCount.add("`` ");
			}
			paragraphForCount.add("|--- ");
			paragraphForCount.add(new Phrase(childrenCount));
			doc.add(paragraphForCount);
		} 
		return doc; 
	}
	
	/**
	 * Returns the subtree as text lines in which the number of leading commas marks depth: each
	 * child gets the caller's indent plus one comma. A JSONException in this node is logged, and
	 * the node's whole result becomes null.
	 */
	public static String processNode(JSONObject children,String indent){
		
		try{
			StringBuilder line = new StringBuilder();
			String processID=children.getString("PROCESSID");
			
			line.append(indent).append(",");
			if(children.has("PROCESSNAME")){
				String processName= children.getString("PROCESSNAME");
				String pName= splitProcessName(processName);
				// Unlike the PDF line, no space separates the name from the parenthesised ID, so
				// the line reads cmd.exe(42).
				line.append(pName).append("("+processID+")").append("\n");
			}else{
				line.append(processID).append("\n");
			}
			if (children.has("CHILDREN")){
				JSONArray childArray= children.getJSONArray("CHILDREN"); 
				for (int i=0;i<childArray.length();i++) {
					JSONObject childNode=childArray.getJSONObject(i);
					line.append(processNode(childNode,indent+","));
				}
			}
			if (children.has("CHILDREN_COUNT")){
				// The count line sits one comma deeper than this node, at its children's depth,
				// and has no spaces, so a count of 3 yields +3childprocesses.
				line.append(indent+",").append(",");
				line.append("+").append(children.getInt("CHILDREN_COUNT")).append("childprocesses").append("\n");
			}
			return line.toString();

		}catch(JSONException e){
			LOGGER.log(Level.SEVERE, "Unable to load result:: ", e);
			return null;
		} 
	}

	/**
	 * The regex matches a single backslash, so the last path segment is returned, and a name
	 * without backslashes comes back whole. Because split drops trailing empty strings, C:\dir\
	 * yields dir.
	 */
	public static String splitProcessName(String processName){
		String[] pNames= processName.split("\\\\");
		String pName= pNames[pNames.length-1];
		return pName;
	}
	
	/**
	 * Only the first two names in COLUMNS are used as row keys. The first receives DATE and
	 * FORMATTED_TIME joined by a space. The second receives the localized event-id label, the
	 * EVENTID, a newline and the message text.
	 */
	public static JSONObject getTimeLine(JSONObject data, ADSResourceBundle resourceBundle) throws Exception {
		
		JSONObject analysisTabDetails=new JSONObject();
		
		JSONArray columns = data.getJSONArray("COLUMNS");
		analysisTabDetails.put("COLUMNS",columns);
		
		JSONArray result= new JSONArray();
		JSONObject analysisDetails= data.getJSONObject("ANALYSIS_DATA");
		JSONArray historyDetails= analysisDetails.getJSONArray("DATA");
		
		for(int i=0;i<historyDetails.length();i++) {
			JSONObject values= new JSONObject();
			JSONObject json= historyDetails.getJSONObject(i);
			// The message comes from RAWLOG, else MSGFIELD, else MESSAGE. If none is present, the
			// string concatenation writes the text null.
			String log=null;
			if(json.has("RAWLOG")) {
				log=json.getString("RAWLOG");
			} else if(json.has("MSGFIELD")) {
				log=json.getString("MSGFIELD");
			} else if(json.has("MESSAGE")) {
				log=json.getString("MESSAGE");
			}
			
			values.put(columns.getString(0), json.getString("DATE")+" "+json.getString("FORMATTED_TIME"));
			values.put(columns.getString(1), IncidentWorkbenchExportHandler.getI18KeyValue("its.incident.workbench.process_analysis.event_id", resourceBundle )+" : "+json.getInt("EVENTID")+"\n"+log);
			result.put(values);
		}
		analysisTabDetails.put("DATA",result);
		return analysisTabDetails;
	}
	
	/**
	 * Loads the criteria JSON saved for the analysis, copies ID, EVENTID and HOSTID into QUERY and
	 * the time values into DATE, and asks the PROCESS_TREE_IMPL adapter for the parent tree. The
	 * request is an initial export starting at row 0 and limited to TIMELINE_LIMIT rows. FROM and
	 * LIMIT are also set on the returned data so that it carries the window it was fetched with.
	 */
	public static JSONObject getProcessData(Long analysisID) throws Exception{
		
		DataObject dataObject = DBHandler.getPersistenceObject().get("ITSFAnalysisCriteria", new Criteria(Column.getColumn("ITSFAnalysisCriteria", "ANALYSIS_ID"), analysisID, QueryConstants.EQUAL));
		// getFirstValue reads from the first matching row, and the stored CRITERIA_VALUE must
		// parse as a JSON object.
		String criteria = (String) dataObject.getFirstValue("ITSFAnalysisCriteria", "CRITERIA_VALUE");
		JSONObject analysisCriteria = new JSONObject(criteria);
		JSONObject request = new JSONObject() ;
		JSONObject Query=new JSONObject();
		JSONObject date=new JSONObject();
		Query.put("ID", analysisCriteria.get("ID"));
		Query.put("EVENTID", analysisCriteria.get("EVENTID"));
		Query.put("HOSTID", analysisCriteria.get("HOSTID"));
		date.put("LOGTIME", analysisCriteria.get("LOGTIME"));
		date.put("AFTERTIME", analysisCriteria.get("BEFORETIME"));
		date.put("BEFORETIME", analysisCriteria.get("AFTERTIME"));
		request.put("QUERY", Query);
		request.put("IS_INITIAL", "true");
		request.put("IS_EXPORT", "true");
		request.put("FROM", 0);
		// getInt throws if TIMELINE_LIMIT is missing. DOMAIN may be absent, in which case the put
		// with null leaves the key out.
		request.put("LIMIT", analysisCriteria.getInt("TIMELINE_LIMIT"));
		request.put("DOMAIN", analysisCriteria.optString("DOMAIN", null));
		request.put("TAB_ID", analysisID);
		request.put("DATE", date);

		ProcessHuntingTreeAdapter process = (ProcessHuntingTreeAdapter) ObjectFactory.getInstance().getImpl("PROCESS_TREE_IMPL");
		JSONObject data=process.getParentData(request);
		data.put("FROM", 0);
		data.put("LIMIT", analysisCriteria.getInt("TIMELINE_LIMIT"));

		return data;
	}
}
