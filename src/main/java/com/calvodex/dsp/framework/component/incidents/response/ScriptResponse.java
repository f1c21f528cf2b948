/*
 * Runs a configured script or executable as an incident response and fills its command-line
 * arguments from fields of the event row. The id-based constructors look up the script path and
 * argument list by response id, and the copy constructors take both from another instance.
 * doAction builds the command array and puts powershell.exe or wscript.exe in front of .ps1 or
 * .vbs paths that do not already name that host. It then escapes each argument for the script type
 * and starts the process. An exception while building or running the command makes doAction return
 * false.
 */
package com.calvodex.dsp.framework.component.incidents.response;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.component.incidents.DspIncidentUtilities;
import com.calvodex.dsp.framework.utils.DspResponseSecurityUtil;
import com.calvodex.dsp.framework.utils.EscapeUtil;
import com.calvodex.dsp.framework.utils.FAPPersUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

import org.json.JSONObject;

public class ScriptResponse extends ResponseProcessTask {

	/**
	 * First element of the command unless a host interpreter is put in front of it.
	 */
	String scriptPath = null;
	/**
	 * Each map's OBJECT_NAME names an event-row field whose value becomes one argument, in list
	 * order.
	 */
	ArrayList<HashMap> argumentsList = null;

	public ScriptResponse(Long response_Id, Row row, Long incidentId) {
		super(response_Id, row, incidentId);

		// The DspScriptResponse entry of the stored response supplies both the path and the
		// argument list.
		HashMap<Object, Object> responseMap = (HashMap) (DspIncidentUtilities.getInstance()).getResponseForResponseId(responseId).get("DspScriptResponse");
		this.scriptPath = (String) responseMap.get("scriptPath");
		this.argumentsList = (ArrayList<HashMap>) responseMap.get("argumentList");


		this.isImpersonationNeeded = true;
	}

	/**
	 * Shares the same argumentsList object as the source rather than copying it.
	 */
	public ScriptResponse(ScriptResponse responseProcessTask, Row row) {

		super(responseProcessTask, row);

		this.scriptPath = responseProcessTask.scriptPath;
		this.argumentsList = responseProcessTask.argumentsList;
	}

	public ScriptResponse(Long response_Id, JSONObject row, Long incidentId) {
		super(response_Id, row, incidentId);

		HashMap<Object, Object> responseMap = (HashMap) (DspIncidentUtilities.getInstance()).getResponseForResponseId(responseId).get("DspScriptResponse");
		this.scriptPath = (String) responseMap.get("scriptPath");
		this.argumentsList = (ArrayList<HashMap>) responseMap.get("argumentList");


		this.isImpersonationNeeded = true;
	}

	public ScriptResponse(ScriptResponse responseProcessTask, JSONObject row) {

		super(responseProcessTask, row);

		this.scriptPath = responseProcessTask.scriptPath;
		this.argumentsList = responseProcessTask.argumentsList;
	}


	@Override
	public boolean doAction() {

		InputStream stderr = null;
		InputStreamReader isr = null;
		BufferedReader br = null;

		boolean status = true;

		try {

			// One slot for the path plus one per argument; with 2 arguments the array has length
			// 3, indexes 0 to 2.
			String[] batCommand = new String[argumentsList.size() + 1];
			int cmdIndex = 0;

			batCommand[cmdIndex] = this.scriptPath;

			DspResponseSecurityUtil.isValidScript(scriptPath);

			// For a.ps1 with 2 arguments the array becomes powershell.exe, -File, a.ps1, arg, arg
			// (length 5), and cmdIndex is left at 2.
			if (scriptPath.contains(".ps1") && !scriptPath.contains("powershell.exe") && !scriptPath.contains("powershell ")) {

				batCommand = new String[argumentsList.size() + 3];   // powershell.exe -File <scriptPath>
				batCommand[cmdIndex] = "powershell.exe";
				cmdIndex++;
				batCommand[cmdIndex] = "-File";
				cmdIndex++;
				batCommand[cmdIndex] = this.scriptPath;
			} else if ((scriptPath.contains(".vbs") || scriptPath.contains(".vbscript")) && !scriptPath.contains("wscript.exe") && !scriptPath.contains("wscript ")) {

				// Here cmdIndex ends at 1, so the arguments start at index 2 after wscript.exe and
				// the path.
				batCommand = new String[argumentsList.size() + 2];
				batCommand[cmdIndex] = "wscript.exe";
				cmdIndex++;
				batCommand[cmdIndex] = this.scriptPath;
			}

			if (argumentsList != null) {
				for (HashMap param : argumentsList) {
					// cmdIndex points at the last filled slot, so it is advanced before each
					// write.
					cmdIndex++;
					// A null OBJECT_NAME, a field absent from the event, or the value "-" gives
					// the placeholder "_" so later arguments keep their positions.
					if (param.get("OBJECT_NAME") != null && eventRow.has(param.get("OBJECT_NAME").toString()) && !String.valueOf(eventRow.get(param.get("OBJECT_NAME").toString())).equals("-") ) {


						// Maps the boolean field to FOLDER or FILE whatever the script type.
						if (param.get("OBJECT_NAME").toString().equalsIgnoreCase("IS_DIRECTORY")) {
							batCommand[cmdIndex] = new String(Boolean.parseBoolean(eventRow.get(param.get("OBJECT_NAME").toString()).toString()) ? "FOLDER" : "FILE");

						} else if (scriptPath.endsWith(".bat")) {
							batCommand[cmdIndex] = EscapeUtil.escSplCharsForCmdArg(new String(String.valueOf(eventRow.get(param.get("OBJECT_NAME").toString()))));
						} else if (scriptPath.endsWith(".exe") || scriptPath.endsWith(".ps1")) {
							batCommand[cmdIndex] = escapeQuotesForArg(new String(String.valueOf(eventRow.get(param.get("OBJECT_NAME").toString()))));
						} else if (scriptPath.endsWith(".vbs") || scriptPath.endsWith(".vbscript")) {
							// VBScript escapes a double quote inside an argument by doubling it.
							batCommand[cmdIndex] = new String(String.valueOf(eventRow.get(param.get("OBJECT_NAME").toString()))).replace("\"", "\"\"");
						}

					}else{
						batCommand[cmdIndex] = new String("_");
					}

				}
			}

			String logLevel = FAPPersUtil.getCurrentLogLevel();			
			String result = "";
			StringBuilder sb = new StringBuilder();
			// The quoted string is built only for the log; exec receives the array, one element
			// per argument.
			for(String element : batCommand){
				sb.append("\""+element+"\" ");
			}
			result = sb.toString();
			LOGGER.log(Level.SEVERE, "Executing command, command : " + result);
			// At log level Normal the process is started and not waited on, so status reflects
			// only whether exec threw.
			if (logLevel != null && logLevel.equalsIgnoreCase("Normal")) {
				Runtime.getRuntime().exec(batCommand);
			} else {
				try {
					Runtime rt = Runtime.getRuntime();
					Process proc = rt.exec(batCommand);

					stderr = proc.getErrorStream();
					isr = new InputStreamReader(stderr);
					br = new BufferedReader(isr);
					String line = null;

					// Reads stderr to end of stream before waitFor; stdout is not read.
					while ((line = br.readLine()) != null) {
						LOGGER.log(Level.SEVERE, "Error in executng command  " + line);
					}
					int exitVal = proc.waitFor();
					LOGGER.log(Level.SEVERE, "Process exitValue:" + exitVal);
				} catch (Exception e) {
					status = false;
					LOGGER.log(Level.SEVERE, "Exception executing script:", e);
				} finally {
					// A failure to close any of the three readers also makes the result false.
					if (br != null) {
						try {
							br.close();
						} catch (IOException e) {
							status = false;
							e.printStackTrace();
						}
					}
					if (stderr != null) {
						try {
							stderr.close();
						} catch (IOException e) {
							status = false;
							e.printStackTrace();
						}
					}
					if (isr != null) {
						try {
							isr.close();
						} catch (IOException e) {
							status = false;
							e.printStackTrace();
						}
					}

				}
			}
		} catch (Exception e) {
			status = false;
			LOGGER.log(Level.SEVERE, "Cannot execute batch command", e);
		}
		return status;
	}

	/**
	 * Escapes each double quote with a backslash and doubles any backslashes directly before it,
	 * for example a\"b becomes a\\\"b; other backslashes are copied unchanged.
	 */
	private static String escapeQuotesForArg(String value) {
		StringBuilder sb = new StringBuilder(value.length() + 8);
		int backslashes = 0;
		for (char c : value.toCharArray()) {
			if (c == '\\') {
				backslashes++;
			} else if (c == '"') {
				for (int i = 0; i < backslashes; i++) {
					sb.append('\\');
				}
				sb.append('\\');
				backslashes = 0;
			} else {
				backslashes = 0;
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
