/*
 * Lists one remote directory over SFTP and returns its entries as JSON for a location picker.
 * getLocation resolves the host name, user, password and port from the request or from stored
 * device credentials and keeps them in instance fields. It then calls getLogicalFolders, which
 * opens a session with those fields, lists the directory and puts sub-directories before files.
 * Any failure along the way becomes a BaseStatusCode error.
 */
package com.adventnet.sym.linaccess;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sa.server.agent.AgentUtil;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.agent.handlers.FileBrowser;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinFileBrowser implements FileBrowser{

    /**
     * Directory names to leave out. StringUtils.indexOfAny looks for substrings, so any directory
     * whose name contains a dot is left out, not only these two.
     */
    static final String[] IGNORE_FILES = {"..","."};
    /**
     * Connection settings that getLocation fills and getLogicalFolders reads. They stay on the
     * instance between calls, so getLocation has to run before getLogicalFolders.
     */
    private JSONObject credential = null;
    private String username = null;
    private String password = null;
    private String devicename = null;
    private Integer port = null;

    @Override
    public JSONArray getLogicalFolders(String location) throws JSchException, IOException, SftpException, JSONException
    {
        JSONArray locations = new JSONArray();
        SSHConnectionProvider sshSession = new SSHConnectionProvider(devicename,username, password,port);
        sshSession.connect();
        Vector filelist = sshSession.listFiles(location);
        // JSch's LsEntry compares by file name, so directories and files each come out in name
        // order.
        Collections.sort(filelist);
        for (int i = 0; i < filelist.size(); i++) {
            ChannelSftp.LsEntry file = (ChannelSftp.LsEntry) filelist.get(i);
            // Only directories are taken in this first pass, so they come before every file in the
            // result.
            if (file.getAttrs().isDir() && (StringUtils.indexOfAny(file.getFilename(), IGNORE_FILES) == -1)) {
                JSONObject locationdetails = new JSONObject();
                locationdetails.put("name", file.getFilename());
                // The path is plain concatenation, so location needs a trailing slash: "/var/log/"
                // plus "nginx" gives "/var/log/nginx/". Files get no trailing slash.
                locationdetails.put("include", location + file.getFilename() + "/");
                locationdetails.put("isdir", true);
                locations.put(locationdetails);
            }
        }
        // The session closes here because the file pass only reads entries that are already in
        // memory.
        sshSession.disconnect();
        for (int i = 0; i < filelist.size(); i++) {
            ChannelSftp.LsEntry file = (ChannelSftp.LsEntry) filelist.get(i);
            if (!file.getAttrs().isDir()) {
                JSONObject locationdetails = new JSONObject();
                locationdetails.put("name", file.getFilename());
                locationdetails.put("include", location + file.getFilename());
                locationdetails.put("isdir", false);
                locations.put(locationdetails);
            }
        }

        return locations;
    }
    @Override
    public JSONArray getLocation(JSONObject request) throws BaseStatusCode {
        String location = null;
        try {
            // A missing or null USE_DEFAULT_AUTHENTICATION counts as false, and the request itself
            // then supplies the credentials.
            boolean useDefaultAuthentication = !request.isNull("USE_DEFAULT_AUTHENTICATION") && request.getBoolean("USE_DEFAULT_AUTHENTICATION");
            devicename = JSONUtil.getString(request, "DEVICENAME");

            LCPlatforms platforms = LCPlatforms.getPlatform(request.optString("PLATFORM", null));

            if (useDefaultAuthentication) {
                // Finds the device row that matches the platform's default criteria and this host
                // name, then loads the Linux credentials stored under its HOST_ID.
                DataObject dataObject = DeviceUtil.getDeviceDetailsDO(
                        LCPlatforms.getDefaultDeviceCriteria(platforms)
                                .and(new Criteria(Column.getColumn("Hosts", "HOST_NAME"), devicename, 0)));

                Long deviceID = (Long) dataObject.getFirstValue("Hosts", "HOST_ID");
                credential = AgentUtil.getLinuxDeviceCredentials(deviceID);
            } else {
                credential = request;
            }
            password = JSONUtil.getString(credential, "PASSWORD");
            username = JSONUtil.getString(credential, "USERNAME");
            String portStr = JSONUtil.getString(credential,"PORT");
            // An empty PORT leaves port at its previous value, which is null on a fresh instance.
            if(!portStr.isEmpty()) {
                port = Integer.parseInt(portStr);
            }

            location = request.optString("LOCATION", null);

            JSONArray locations = getLogicalFolders(location);
            // An empty listing is reported as an error status instead of being returned as an
            // empty array.
            if(locations.length() == 0) {
                throw BaseStatusCode.getBaseStatusCode(20225L);
            }

            return locations;
        }catch (JSONException e){
            throw BaseStatusCode.getBaseStatusCode(7427);
        }catch (JSchException e){
            throw BaseStatusCode.getBaseStatusCode(7426);
        }catch (SftpException e){
            if(e.getMessage().equals("Permission denied")) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            throw BaseStatusCode.getBaseStatusCode(12161L);
        }catch (IOException | DataAccessException e){
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
    }
}
