/*
 * Gives file access over SMB behind FileObjectInterface. The constructor connects to the host and
 * authenticates a session. Each path method splits a backslash path with FileUtils into a share
 * part, which picks the DiskShare, and a path inside it for SMB3Util. Only one DiskShare is
 * cached: the share from the first path is reused for all later calls, whatever share a later path
 * names. close() releases that share, the session and everything handed to streamCloser.
 */
package com.calvodex.ela.server.common.smb;

import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.SMB2GuestSigningRequiredException;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.fileobject.FileObjectInterface;
import com.calvodex.ela.server.common.future.FutureCloseStream;
import com.calvodex.ela.server.common.io.file.FileUtils;
import com.calvodex.itsf.common.credential.HostCredential;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONException;

public class SMBObject implements FileObjectInterface {
    private Connection connection;
    private Session session;
    private DiskShare diskShare;
    /**
     * Collects the connection and client for deferred closing. close() calls closeStream on it.
     */
    private FutureCloseStream streamCloser = new FutureCloseStream();

    public SMBObject(HostCredential credential) throws BaseStatusCode{
        SMBClient smbClient=null;
        try {
            // Each object gets its own client, built from the class-wide config in SMB3Client.
            smbClient = new SMB3Client().getSmbClient();
            connection = smbClient.connect(credential.getMachineName());
            // Logs in with the credential's user, password and domain.
            AuthenticationContext ac = new AuthenticationContext(credential.getUserName(), credential.getPassword().toCharArray(),credential.getDomain());
            session = connection.authenticate(ac);
        } catch (SMB2GuestSigningRequiredException e) {
            throw BaseStatusCode.getBaseStatusCode(7426);
        } catch(SMBApiException e){
            // Maps these two SMB status values to BaseStatusCodes 12161 and 7426.
            if(e.getStatus().getValue() == 0xc00000ccl){
                throw BaseStatusCode.getBaseStatusCode(Long.valueOf(12161L));
            } else if(e.getStatus().getValue() == 0xc000006dl) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
        } catch (ConnectException e){
            // Failing to reach the host at all gives 12163. Any other failure gives 7175.
            throw BaseStatusCode.getBaseStatusCode(Long.valueOf(12163L));
        } catch (Exception e) {
            throw BaseStatusCode.getBaseStatusCode(7175);
        } finally {
            // Runs on success and failure alike, so the connection and client are always queued on
            // streamCloser for close().
            if (streamCloser != null) {
                streamCloser.closeStreamInFuture(connection);
                streamCloser.closeStreamInFuture(smbClient);
            }
        }
    }

    public boolean isFileExists(String filePath){
        // Passes the full path to pick the share and the extracted share-relative path to the
        // helper. The other path methods follow the same pattern.
        return SMB3Util.isFileExists(getDiskShare(filePath),FileUtils.getExtractedSharedPath(filePath));
    }

    public boolean isFolderExists(String filePath){
        return SMB3Util.isFolderExists(getDiskShare(filePath),FileUtils.getExtractedSharedPath(filePath));
    }

    public boolean isFile(String filePath){
        // Argument order is swapped to match SMB3Util.isFile(path, share).
        return SMB3Util.isFile(FileUtils.getExtractedSharedPath(filePath),getDiskShare(filePath));
    }

    public boolean isDirectory(String filePath) {
        return SMB3Util.isDirectory(FileUtils.getExtractedSharedPath(filePath), getDiskShare(filePath));
    }

    public boolean isExists(String filePath) {
        // Uses the path only to choose the share. The result is just whether that share is
        // connected.
        return SMB3Util.isExists(getDiskShare(filePath));
    }

    public Long getFileSize(String filePath){
        return SMB3Util.getFileSize(getDiskShare(filePath),FileUtils.getExtractedSharedPath(filePath));
    }

    public Long getLastModifiedTime(String filePath){
        return SMB3Util.getLastModifiedTime(this.getDiskShare(filePath),FileUtils.getExtractedSharedPath(filePath));
    }

    public InputStream getInputStream(String filePath) {
        // Splitting on backslashes picks the read path. "share\\app.log" has 2 parts and uses the
        // extracted shared path, while "share\\dir\\app.log" has 3 and uses getFileReadPath.
        if(filePath.split("\\\\").length==2) {
            return SMB3Util.getInputStream(getDiskShare(filePath), FileUtils.getExtractedSharedPath(filePath));
        }
        else {
            return SMB3Util.getInputStream(this.getDiskShare(filePath), FileUtils.getFileReadPath(filePath));
        }
    }

    public InputStream getInputStreamFromSession(String filePath) throws JSONException {
        // Opens a fresh share through the session on every call and leaves the cached diskShare
        // untouched.
        return SMB3Util.getInputStream(session,FileUtils.getSharedSource(filePath),FileUtils.getExtractedSharedPath(filePath));
    }

    private DiskShare getDiskShare(String filePath){
        // Lazy cache: once a share is stored, every call returns it.
        return this.diskShare==null?createDiskShare(filePath):diskShare;
    }

    private DiskShare createDiskShare(String filePath){
        // A null path stores null, so the next call tries to create the share again.
        this.diskShare=(filePath!=null)?(DiskShare) session.connectShare(FileUtils.getSharedSource(filePath)):null;
        return this.diskShare;
    }

    @Override
    public LinkedHashMap<String, Boolean> listFiles(String filePath) {
        return SMB3Util.listFiles(this.getDiskShare(filePath), FileUtils.getExtractedSharedPath(filePath));
    }

    public ArrayList<String> getSortedFileListBasedOnLastModifiedTime(String filePath){
        return SMB3Util.getSortedFileListBasedOnLastModifiedTime(this.getDiskShare(filePath), FileUtils.getExtractedSharedPath(filePath));
    }

    public LinkedHashMap<String,Boolean> listDrives() throws IOException {
        return SMB3Util.listDrives(session);
    }

    public LinkedHashMap<String,Boolean> listDefaultShares() throws IOException {
        return SMB3Util.listDefaultShares(session);
    }

    @Override
    public boolean connect() throws BaseStatusCode {
        // Makes no new connection and only reports the state of the connection opened in the
        // constructor.
        return connection.isConnected();
    }

    @Override
    public void disconnect() throws IOException {
        close();
    }

    public void close() throws IOException {
        // The session is closed only when a share was opened. streamCloser is flushed in every
        // case.
        if (this.diskShare != null) {
            this.diskShare.close();
            session.close();
        }
        streamCloser.closeStream();
    }
}
