/*
 * Holds one authenticated SMB connection to a device and routes path-based queries to SMB3Util.
 * The constructor connects and authenticates, turning each failure into a BaseStatusCode. The
 * first path-based call connects the DiskShare named by that path's share part and caches it.
 * Later calls reuse that share even when their path names another share, so one object serves one
 * share. close() closes the share and the session and then runs the tasks collected in
 * streamCloser.
 */
package com.calvodex.itsf.onpremise.smb;

import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.SMB2GuestSigningRequiredException;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.calvodex.ads.fw.common.credentials.types.DomainCredentials;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.onpremise.file.FileUtils;
import com.calvodex.itsf.onpremise.future.FutureCloseTasks;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public class SMBObject {

    private Connection connection;
    private Session session;
    private DiskShare diskShare;
    /**
     * Collects the connection and client registered by the constructor; close() runs them through
     * closeTasks.
     */
    private FutureCloseTasks streamCloser = new FutureCloseTasks();
	private static final Logger LOGGER = Logger.getLogger(SMBObject.class.getName());


    public SMBObject(DomainCredentials credential, String deviceName) throws BaseStatusCode {
        SMBClient smbClient = null;
        try {
            // Each object gets its own SMBClient, built from the static config in SMB3Client.
            smbClient = new SMB3Client().getSmbClient();
            connection = smbClient.connect(deviceName);
            AuthenticationContext ac = new AuthenticationContext(credential.getUserName(), credential.getPassword().toCharArray(), credential.getDomain());      
            session = connection.authenticate(ac);
        } catch (SMB2GuestSigningRequiredException e) {
            // Guest-signing failures get the same status code as logon failures and unlisted API
            // errors.
            throw BaseStatusCode.getBaseStatusCode(7426);
        } catch (SMBApiException e) {
        	// 0xC00000CC: bad network name
        	if (e.getStatus().getValue() == 3221225676L)
        	{
        		 throw BaseStatusCode.getBaseStatusCode(Long.valueOf(1200011L));
        	}
        	// 0xC000006D: logon failure
        	else if(e.getStatus().getValue() == 3221225581L)
        	{
        		 throw BaseStatusCode.getBaseStatusCode(7426);
        	}
        	else
        	{
        		// Only unlisted API statuses are logged, at INFO level, before being mapped.
        		LOGGER.log(Level.INFO,e.getMessage());
            	throw BaseStatusCode.getBaseStatusCode(7426);
        	}
        } catch (ConnectException e) {
            // A refused or unreachable connection gets its own code; any other exception falls
            // through to 7175.
            throw BaseStatusCode.getBaseStatusCode(Long.valueOf(1200016L));
        } catch (Exception e) {
            throw BaseStatusCode.getBaseStatusCode(Long.valueOf(7175L));
        } finally {
            // The finally block runs on success as well as on failure, so both objects are
            // registered on every path; connection is still null if connect threw.
            streamCloser.closeStreamInFuture(connection);
            streamCloser.closeStreamInFuture(smbClient);
        }
    }

    // To check the file exists
    public boolean isFileExists(String filePath){
        return SMB3Util.isFileExists(getDiskShare(filePath), FileUtils.getExtractedSharedPath(filePath));
    }

    public boolean isFolderExists(String filePath){
        return SMB3Util.isFolderExists(getDiskShare(filePath), FileUtils.getExtractedSharedPath(filePath));
    }

    // To check the path is file
    public boolean isFile(String filePath) {
        return SMB3Util.isFile(FileUtils.getExtractedSharedPath(filePath), getDiskShare(filePath));
    }

    // To check the path is directory
    public boolean isDirectory(String filePath) {
        return SMB3Util.isDirectory(FileUtils.getExtractedSharedPath(filePath), getDiskShare(filePath));
    }

    // To check the share is connected
    public boolean isExists(String filePath) {
        return SMB3Util.isExists(getDiskShare(filePath));
    }

    // To get file/folder size
    public Long getFileSize(String filePath){
        return SMB3Util.getFileSize(getDiskShare(filePath),FileUtils.getExtractedSharedPath(filePath));
    }

    // To get stream using authenticated disk share
    public InputStream getInputStream(String filePath){
        // Splitting on one backslash, "share\file.log" yields two pieces and uses the extracted
        // shared path; deeper paths use getFileReadPath instead.
        if (filePath.split("\\\\").length == 2) {
            return SMB3Util.getInputStream(getDiskShare(filePath), FileUtils.getExtractedSharedPath(filePath));
        } else {
            return SMB3Util.getInputStream(getDiskShare(filePath), FileUtils.getFileReadPath(filePath));
        }
    }

    // To get stream using authenticated session
    public InputStream getInputStreamFromSession(String filePath) throws JSONException {
        // Connects a fresh share through the session on each call instead of using the cached
        // diskShare.
        return SMB3Util.getInputStream(session, FileUtils.getSharedSource(filePath),
                FileUtils.getExtractedSharedPath(filePath));
    }

    private DiskShare getDiskShare(String filePath) {
        // Once cached, the share is returned whatever filePath names.
        return diskShare == null ? createDiskShare(filePath) : diskShare;
    }

    private DiskShare createDiskShare(String filePath) {
        // A null path leaves diskShare null, so the next call tries to connect again.
        diskShare = (filePath != null) ? (DiskShare) session.connectShare(FileUtils.getSharedSource(filePath)) : null;
        return diskShare;
    }

    public LinkedHashMap<String, Boolean> listFiles(String filePath) {
        return SMB3Util.listFiles(getDiskShare(filePath), FileUtils.getExtractedSharedPath(filePath));
    }

    public ArrayList<String> getSortedFileListBasedOnLastModifiedTime(String filePath) {
        return SMB3Util.getSortedFileListBasedOnLastModifiedTime(getDiskShare(filePath), FileUtils.getExtractedSharedPath(filePath));
    }

    public LinkedHashMap<String, Boolean> listDrives() throws IOException {
    	return SMB3Util.listDrives(session); 
    }
    
    public LinkedHashMap<String, Boolean> listDefaultShares() throws IOException {
        return SMB3Util.listDefaultShares(session);
    }

    public void close() throws IOException {
        if (diskShare != null) {
            diskShare.close();
            // The session is closed only when a share was opened, but streamCloser's tasks run in
            // either case.
            session.close();
        }
        streamCloser.closeTasks();
    }
}
