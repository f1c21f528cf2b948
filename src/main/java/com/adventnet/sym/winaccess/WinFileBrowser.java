/*
 * Answers a file-browse request for a remote host with a JSON array of entries, each holding a
 * name, an include path and an isdir flag. getLocation reads the credential and LOCATION from the
 * request and adjusts the user name against the domain. For "/" over SMB it lists drive letters
 * from the default shares; otherwise it lists one folder through a file object made for the
 * requested protocol and port. The credential lives in a field that getLocation sets and the
 * four-argument getLogicalFolders reads, so getLocation has to run first. Library exceptions
 * become BaseStatusCode errors, and so does an empty result.
 */
package com.adventnet.sym.winaccess;

import com.adventnet.persistence.DataAccessException;
import com.google.common.base.Strings;
import com.hierynomus.mssmb2.SMBApiException;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.agent.handlers.FileBrowser;
import com.calvodex.ela.server.common.fileobject.FileObjectFactory;
import com.calvodex.ela.server.common.fileobject.FileObjectInterface;
import com.calvodex.ela.server.common.smb.SMBObject;
import com.calvodex.ela.server.fim.providers.FIMDataProvider;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WinFileBrowser implements FileBrowser {
    private HostCredential credential = null;
    /**
     * The named group captures the first word character of a share name, which getLogicalDrives
     * uses as the drive letter: share "C$" gives "C".
     */
    public static final String DRIVESEPARATOR = "(?<DRIVESEPERATOR>\\w)";
    /**
     * This value and the next are compared with the status value of an SMBApiException in
     * getLocation to pick the error code to throw.
     */
    public static final long ACCESS_DENIED_STATUS = 3221225581L;
    public static final long INVALID_LOCATION_STATUS = 3221225676L;
    /**
     * Compared for exact equality with a JSchException message in getLocation to report an
     * authentication failure.
     */
    public static final String INVALID_DENIED_STATUS_MSG = "Auth fail";

    /**
     * Builds one drive entry per default share. The name is the first word character of the share
     * and include is that letter plus ":/", so "D$" gives name "D" and include "D:/". When no word
     * character matches, name is null and include becomes "null:/". Any exception is printed and
     * the entries built so far are returned.
     */
    private JSONArray getLogicalDrives(HostCredential credential) throws BaseStatusCode {
        JSONArray locations = new JSONArray();
        SMBObject smbObject = new SMBObject(credential);
        try {
            LinkedHashMap<String, Boolean> defaultShares = smbObject.listDefaultShares();
            Iterator<Entry<String, Boolean>> filldrives = defaultShares.entrySet().iterator();

            while (filldrives.hasNext()) {
                JSONObject locationDetails = new JSONObject();
                Entry<String, Boolean> entry = filldrives.next();
                Pattern driveSeperator = Pattern.compile(DRIVESEPARATOR);
                Matcher matcher = driveSeperator.matcher(entry.getKey());

                String name = matcher.find() ? matcher.group("DRIVESEPERATOR") : null;
                locationDetails.put("name", name);
                locationDetails.put("include", name + ":/");
                locationDetails.put("isdir", true);
                locations.put(locationDetails);

            }
            smbObject.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return locations;
    }

    @Override
    public JSONArray getLogicalFolders(String location) throws IOException, JSONException, BaseStatusCode,
            SftpException, JSchException
    {
        // Lists both folders and files over SMB with port 0.
        return getLogicalFolders(location, "SMB", 0, false);
    }

    /**
     * Connects with the credential field, lists location and disconnects. If connect returns false
     * the listing stays null and an empty array comes back. Folders are added in a first pass and
     * files in a second, so every folder comes before every file whatever the listing order. The
     * include path turns each "$" in location into ":" and then appends the name and "/": location
     * "C$/logs/" with folder "app" gives "C:/logs/app/".
     */
    public JSONArray getLogicalFolders(String location, String protocol, Integer port, boolean browseFolderOnly ) throws IOException, JSONException, BaseStatusCode,
            SftpException, JSchException
    {
        JSONArray locations = new JSONArray();
        LinkedHashMap<String, Boolean> fileList = null;
        FileObjectInterface obj;

        obj = FileObjectFactory.getInstance().getFileObject(protocol,credential,port,false);
        try
        {
            if (obj.connect())
            {
                fileList = obj.listFiles(location);

                obj.disconnect();
            }
        }
        catch (IOException | JSchException | SftpException e)
        {
            // Disconnects before rethrowing so a failed listing does not leave the connection
            // open.
            obj.disconnect();

            throw e;
        }

        if (fileList != null)
        {
            for(Map.Entry<String,Boolean> fileEntry : fileList.entrySet())
            {
                String fileName = fileEntry.getKey();
                if (fileEntry.getValue()) // directory
                {
                    JSONObject locationDetails = new JSONObject();
                    locationDetails.put("name", fileName); // No I18N
                    locationDetails.put("include", (location.replace("$",":") + fileName + "/"));
                    locationDetails.put("isdir", true); // No I18N
                    locations.put(locationDetails);
                }
            }

            // A true browseFolderOnly skips this second pass, so the array then holds only
            // folders.
            if (!browseFolderOnly)
            {
                for (Map.Entry<String,Boolean> fileEntry : fileList.entrySet())
                {
                    String fileName = fileEntry.getKey();
                    if (!fileEntry.getValue()) // if it is file
                    {
                        JSONObject locationDetails = new JSONObject();
                        locationDetails.put("name", fileName);
                        locationDetails.put("include", (location.replace("$",":") + fileName + "/"));
                        locationDetails.put("isdir", false); // No I18N
                        locations.put(locationDetails);
                    }
                }
            }
        }

        return locations;
    }

    @Override
    public JSONArray getLocation(JSONObject request) throws BaseStatusCode, IOException, SftpException, JSchException {
        String location = null;
        try
        {
            // Stored in the field because getLogicalFolders reads the credential from there and
            // not from a parameter.
            credential = FIMDataProvider.getCredential(request, true);

            // getString throws JSONException when LOCATION is absent, and that becomes error 7427
            // below.
            location = request.getString("LOCATION");

            JSONArray locations = null;

            // With no domain, the credential parameters are set again from its own machine name,
            // user name and password. If the user name contains the domain (case-insensitive),
            // only the text after the first backslash is kept: "CORP\admin" gives "admin". With no
            // backslash, indexOf returns -1 and the whole name is kept.
            if (Strings.isNullOrEmpty(credential.getDomain()))
            {
                HostCredentialHandler.setCredentialParameters(credential, credential.getMachineName(),credential.getUserName(),
                    credential.getPassword());
            }
            else if (credential.getUserName().toLowerCase().contains(credential.getDomain().toLowerCase()))
            {
                credential.setUserName(credential.getUserName().substring(credential.getUserName().indexOf("\\") + 1, credential.getUserName().length()));
            }

            String protocol = request.optString("PROTOCOL", "SMB");
            Integer port = request.optInt("PORT", 0);
            boolean isFolderOnly = request.optBoolean("BROWSE_FOLDER_ONLY");
            // Only "/" over SMB lists drives; "/" over any other protocol is listed as a folder.
            if (location.equalsIgnoreCase("/") && protocol.equalsIgnoreCase("SMB"))
            {
                locations = getLogicalDrives(credential);
            }
            else
            {
                locations = getLogicalFolders(location, protocol, port, isFolderOnly);
            }

            // An empty array is raised as error 20225 rather than returned, which includes the
            // case of a folder with nothing in it.
            if (locations.length() == 0)
            {
                throw BaseStatusCode.getBaseStatusCode(20225L);
            }

            return locations;
        }
        catch (JSONException | MalformedURLException e)
        {
            // MalformedURLException is an IOException, so catching it here, before the IOException
            // clause, reports it as 7427 and not 12163.
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        catch (SMBApiException e)
        {
            // Any SMB status other than the two known values falls through to 12163.
            if (e.getStatus().getValue() == INVALID_LOCATION_STATUS)
            {
                throw BaseStatusCode.getBaseStatusCode(12161L);
            }
            else if (e.getStatus().getValue() == ACCESS_DENIED_STATUS)
            {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            throw BaseStatusCode.getBaseStatusCode(12163L);
        }
        catch (JSchException e)
        {
            // Any other message becomes the general error 12163.
            if (e.getMessage().equals(INVALID_DENIED_STATUS_MSG))
            {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            throw BaseStatusCode.getBaseStatusCode(12163L);
        }
        catch (IOException e)
        {
            // Covers the IOExceptions that getLogicalFolders rethrows after disconnecting.
            throw BaseStatusCode.getBaseStatusCode(12163L);
        }
        catch (DataAccessException e)
        {
            // A DataAccessException becomes error 7429.
            throw BaseStatusCode.getBaseStatusCode(7429);
        }

    }
}
