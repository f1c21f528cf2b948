/*
 * Performs event-file registry discovery, key addition and key deletion by building REG QUERY, REG
 * ADD and REG DELETE command lines. Each public method goes through registryCommand, which uses
 * commandBuilder to make the command text. With no user name the command runs locally through
 * CreateProcessHandler and reaches the target device by a \\device\ prefix on the key path. With a
 * user name it runs on the device through WindowsHandler.executeRemoteCommand. Discovery output is
 * parsed into the last path segment of each listed subkey. Results use 0 for success, 7432 for
 * total failure and 9732 for partial failure.
 */
package com.calvodex.ela.server.common.registry.handler;

import com.calvodex.ads.fw.agent.installation.CreateProcessHandler;
import com.calvodex.ads.fw.agent.installation.ProcessResponse;
import com.calvodex.ads.fw.agent.installation.WindowsHandler;
import com.calvodex.ela.server.common.registry.RegistryInterface;
import com.calvodex.ela.server.windows.evtfile.discovery.EvtFileDiscoveryListener;
import com.calvodex.itsf.common.credential.HostCredential;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.elasticsearch.common.Strings;
import org.json.JSONObject;

public class RemComRegistryHandler implements RegistryInterface {

	private RemComRegistryHandler() {
	}

	private static final Logger LOGGER = Logger.getLogger(RemComRegistryHandler.class.getName());

	public static RemComRegistryHandler handler = null;

	public static RemComRegistryHandler getInstance() {
		if (handler == null) {
			handler = new RemComRegistryHandler();
		}
		return handler;
	}

	@Override
	public int discoverEvtFile(Map<String, String> cred, String mainKey, String keyName,
							EvtFileDiscoveryListener listner) {

		// A backslash is inserted only between mainKey and keyName; add and delete later append
		// their key names with no separator of their own.
		String evtKeyLocation = mainKey + "\\" + keyName;
		Properties prop = new Properties();
		try {
			ProcessResponse process = registryCommand(cred, "REG QUERY ", evtKeyLocation, null);
			if (process.getProcessStatus() == 0) {
				List<String> keyArray;
				// The parser must match the execution path chosen in registryCommand: local REG
				// output when there is no user name, remote output framing otherwise.
				if (Strings.isNullOrEmpty(cred.get("USERNAME"))) {
					keyArray = readRegCommandOutput(process.getOutputstream());
				} else {
					keyArray = readRemcomOutput(process.getOutputstream());
				}
				if (keyArray != null) {
					// The listener gets a single row whose ADDED_EVENT_FILES entry holds the list
					// of subkey names.
					prop.put("ADDED_EVENT_FILES", keyArray);
					listner.addRow(prop);
					return 0;
				} else {
					return 7432;
				}
			} else {
				if (!Strings.isNullOrEmpty(process.getErrorstream())) {
					LOGGER.info(process.getErrorstream());
				} else
					LOGGER.info(process.getOutputstream());
				return 7432;
			}

		}

		catch (Exception e) {
			// Exceptions from argument checks, credential handling or output parsing all end here,
			// so every failure is reported as the same 7432 code.
			LOGGER.info("exception while discovering evtkeys" + e);
			return 7432;
		}
	}

	@Override
	public int addEvtKey(Map<String, String> cred, String mainkey, String location, List<String> addKeyList,
			EvtFileDiscoveryListener listener) {
		int failaddCount = 0;
		String evtKeyLocation = mainkey + "\\" + location;
		ProcessResponse process = null;
		List<String> failaddkeylist = new ArrayList<>();
		// Each key gets its own command, so one failed key does not stop the others from being
		// tried.
		for (int i = 0; i < addKeyList.size(); i++) {
			try {
				process = registryCommand(cred, "REG ADD ", evtKeyLocation, addKeyList.get(i));
				if (process.getProcessStatus() != 0) {
					failaddkeylist.add(addKeyList.get(i));
					failaddCount++;
				}
			} catch (Exception e) {
				// A key whose command throws is only logged; it is not added to the failure list
				// or counted in failaddCount.
				LOGGER.info("Exception occurred while adding Event key:" + e);
			}
		}
		listener.setaddkey(failaddkeylist);
		// An empty addKeyList gives a count of 0 equal to a size of 0, so this first branch
		// returns 7432 rather than 0.
		if (failaddCount == addKeyList.size())
			return 7432;
		else if (failaddCount == 0)
			return 0;
		else
			return 9732;
	}

	@Override
	public int removeEvtKey(Map<String, String> cred, String mainkey, String location, List<String> deleteKeyList,
			EvtFileDiscoveryListener listener) {
		int faildelCount = 0;
		String evtKeyLocation = mainkey + "\\" + location;
		ProcessResponse process = null;
		List<String> faildelkeylist = new ArrayList<>();
		for (int i = 0; i < deleteKeyList.size(); i++) {
			try {
				// For REG DELETE, registryCommand first queries the key and skips the delete when
				// that query succeeds.
				process = registryCommand(cred, "REG DELETE ", evtKeyLocation, deleteKeyList.get(i));
				if (process.getProcessStatus() != 0) {
					faildelkeylist.add(deleteKeyList.get(i));
					faildelCount++;
				}
			} catch (Exception e) {
				// As in addEvtKey, a key whose command throws is logged but not counted, so it can
				// still lead to a 0 result.
				LOGGER.info("Exception occured while deleting Event Key" + e);
			}
		}
		listener.setdelkey(faildelkeylist);
		// An empty deleteKeyList also matches this branch and returns 7432.
		if (faildelCount == deleteKeyList.size())
			return 7432;
		else if (faildelCount == 0)
			return 0;
		else
			return 9732;
	}

	private ProcessResponse registryCommand(Map<String, String> cred, String operation, String evtKeyLocation,
			String keyname) throws Exception {
		// The whole credential map, including DOMAIN_NAME and DEVICE_NAME, is passed to
		// HostCredential as JSON; domain and machine name are then set explicitly from the map.
		JSONObject jcred = new JSONObject(cred);
		HostCredential credential = HostCredential.getCredential(jcred);
		boolean hasNoUsername = false;
		credential.setDomain(cred.get("DOMAIN_NAME"));
		credential.setMachineName(cred.get("DEVICE_NAME"));
		ProcessResponse process = null;
		if(Strings.isNullOrEmpty(credential.getUserName())) {
			hasNoUsername = true;
		}
		String command = commandBuilder(credential.getUserName(), credential.getMachineName(), operation, evtKeyLocation,keyname, hasNoUsername);
		ProcessResponse deleteCheck = new ProcessResponse("", "", 0);
		// Before a delete, a recursive query of the full key (location plus key name) checks for
		// subkeys. That query goes through this same method with REG QUERY, so it does not recurse
		// again.
		if (operation.equals("REG DELETE ")) {
			deleteCheck = registryCommand(cred, "REG QUERY ", (evtKeyLocation + keyname), null);
			// Remote output reporting exit code 1 marks the query as failed even when the process
			// status itself was 0.
			if (deleteCheck.getOutputstream().contains("Remote command returned 1")) {
				deleteCheck.setProcessStatus(1);
			}
		}
		// A successful query means the key was listed with subkeys, so the delete is refused with
		// 7432. The delete runs only when the query failed or for other operations.
		if (deleteCheck.getProcessStatus() == 0 && operation == "REG DELETE ") {
			LOGGER.info("The selected Registry key :" + keyname + " has subkeys . Cannot perform delete operation");
			process = new ProcessResponse("", "", 7432);
		} else {
			if(hasNoUsername) {
				String[] cmd = { "" , command };
				process = new CreateProcessHandler(cmd).execute();
			}else {
				// The user name format is adjusted only for the remote path, after commandBuilder
				// has already used the name.
				credential.reSetUserNameFormat();
				process = WindowsHandler.executeRemoteCommand(credential.getMachineName(), credential.getUserName(),
					credential.getPassword(), command, true, true);
			}
		}
		return process;

	}

	private String commandBuilder(String username, String device, String operation, String evtKeyLocation,
			String keyname, boolean hasNoUserName) {
		// Validation runs before any text is joined, so a value that could break out of the quoted
		// key path never reaches a command. A null keyname, as REG QUERY uses, passes.
		checkCommandArgument(device);
		checkCommandArgument(evtKeyLocation);
		checkCommandArgument(keyname);
		String syntax = "";
		String command = "";
		String tag;
		if (hasNoUserName) {
			// With no user name the command runs locally, so the target device is written into the
			// key path. For example, device HOST and key HKLM\X give \\HOST\HKLM\X.
			syntax = "\\\\" + device + "\\";
			tag = " \"";
		} else {
			// For remote runs the quote is doubled, so one quote level survives inside the command
			// the remote executor wraps.
			tag = " \"\"";
		}
		switch (operation) {
		case "REG QUERY ":
			// The query is limited by /k to key names and by /f "*" to match every key, so the
			// output is a list of subkey paths.
			command = operation + tag + syntax + evtKeyLocation + tag + " /k /f \"*\"";
			break;
		case "REG ADD ":
			// The key name is appended directly to the location; /f suppresses REG's confirmation
			// prompt for both add and delete.
			command = operation + tag + syntax + evtKeyLocation + keyname + tag + " /f";
			break;
		case "REG DELETE ":
			command = operation + tag + syntax + evtKeyLocation + keyname + tag + " /f";
			break;
		}

		return command;
	}

	private static void checkCommandArgument(String value) {
		// Rejects double quotes, carriage returns and line feeds. The IllegalArgumentException
		// propagates out of registryCommand to the caller's catch.
		if (value != null && (value.indexOf('"') >= 0 || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0)) {
			throw new IllegalArgumentException("Invalid character in registry command argument");
		}
	}

	private List<String> readRemcomOutput(String inputString) {
		int ok = inputString.indexOf("Ok\n\n");
		int end = inputString.indexOf("\nRemote command returned 0");

		// The list starts 6 characters after the start of "Ok\n\n", which is 4 characters for the
		// marker plus 2 more, and ends one character before the exit-code line. If either marker
		// is missing, indexOf returns -1 and substring can throw, which discoverEvtFile catches.
		String result = inputString.substring(ok + 6, end - 1);
		String[] keyArray = result.split("\n");
		return getStrings(keyArray);
	}

	private List<String> readRegCommandOutput(String inputString) {
		// Drops the first character of local REG output before splitting it into lines.
		String result = inputString.substring(1);
		String[] keyArray = result.split("\n");
		return getStrings(keyArray);
	}

	private List<String> getStrings(String[] keyArray) {
		List<String> keyList = new ArrayList<>();
		// The last split element is never examined, so the final line of the output is always
		// dropped.
		for (int i = 0; i < keyArray.length - 1; i++) {
			if (!keyArray[i].isEmpty()) {
				// Keeps only the text after the last backslash. For example, HKLM\System\Log\App
				// yields App; a line with no backslash is kept whole.
				keyList.add(keyArray[i].split("\\\\")[keyArray[i].split("\\\\").length - 1]);
			}
		}
		return keyList;
	}

}
