/*
 * Reads a remote log file over FTP with Apache Commons Net, holding one FTPClient for the life of
 * the handler. checkFileExistence and listFiles each log in first; downloadFile does not, so it
 * relies on an earlier checkFileExistence both for the open connection and for isFileExists. Paths
 * are converted to forward slashes and an absolute form, so Windows-style input also works.
 * Connection failures and other I/O errors become BaseStatusCode values, and close releases the
 * stream, logs out and disconnects.
 */
package com.calvodex.itsf.common.logcollection.importlog.protocols.list;

import com.calvodex.ads.fw.common.credentials.types.SSHCredentials;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.itsf.common.logcollection.importlog.file.ImportFileNameBean;
import com.calvodex.itsf.common.logcollection.importlog.filepattern.filter.DynamicFileNameFilter;
import com.calvodex.itsf.common.logcollection.importlog.properties.DefaultImportLogProperties;
import com.calvodex.itsf.common.logcollection.importlog.protocols.BaseProtocolHandler;
import com.calvodex.itsf.common.logcollection.importlog.protocols.ImportProtocolBean;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.json.JSONObject;

public class FTPImportProtocol extends BaseProtocolHandler {

	private static final Logger LOGGER = Logger.getLogger(FTPImportProtocol.class.getName());
	/**
	 * One client per handler; the login, listing, download and close calls all share its
	 * connection state.
	 */
	private final FTPClient ftpClient =new FTPClient();
	private InputStream inputStream = null;
	/**
	 * Size reported by the server for the matched file, recorded by checkFileExistence; it stays 0
	 * if the file was not found.
	 */
	private long fileSize = 0;

	public FTPImportProtocol(String filePath,ImportProtocolBean importProtocolBean,DefaultImportLogProperties logProperties){

		super(filePath, importProtocolBean,logProperties);
		// The pattern is a regex for one backslash, so "logs\app\a.log" becomes "logs/app/a.log",
		// and the next step turns it into "/logs/app/a.log".
		this.filePath = this.filePath.replaceAll("\\\\", "/");
		if(!this.filePath.startsWith("/")) //No I18N
		{	
			this.filePath = "/"+this.filePath;
		}
	}
	private void ftpLogin() throws BaseStatusCode {
		try{

			// The credential must be an SSHCredentials instance; any other type fails this cast
			// with a ClassCastException, which is not caught here.
			SSHCredentials credential = (SSHCredentials) (Object) importProtocolBean.getCredential();
			boolean validCredential;
			// 10000 ms limit on opening the control connection.
			ftpClient.setConnectTimeout(10000);
			// toIntExact throws ArithmeticException if the stored port does not fit in an int, and
			// that exception escapes this method.
			ftpClient.connect(importProtocolBean.getDeviceName(),Math.toIntExact(credential.getPort()));
			// Passive mode is a client-side setting that applies to later data transfers such as
			// listings and retrieveFileStream.
			ftpClient.enterLocalPassiveMode();
			if(credential.getUserName()!=null)
			{
				validCredential = ftpClient.login(credential.getUserName(), credential.getAuthChallenge());
			}
			else
			{
				// With no user name the client tries an anonymous login and sends a null password.
				validCredential = ftpClient.login("anonymous", null);// Anonymous login with no credentials.
			}

			if(!validCredential)
				throw BaseStatusCode.getBaseStatusCode(7426);
			// Binary type makes the server send the file's bytes without line-ending conversion,
			// so skip offsets match what was read before.
			ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
		}
		catch(UnknownHostException | ConnectException e){
			throw BaseStatusCode.getBaseStatusCode(7945);

		}catch(IOException e){
			LOGGER.log(Level.SEVERE, "Exception occurred while ftp login", e);
			throw BaseStatusCode.getBaseStatusCode(7426);
		}
	}

	@Override
	public boolean checkFileExistence() throws BaseStatusCode{
		try {
			ftpLogin();
			// Each call logs in again before listing; for a file path the listing holds that file,
			// and the first entry supplies the size.
			FTPFile[] remoteFiles = this.ftpClient.listFiles(filePath);
			if (remoteFiles != null && remoteFiles.length>0) {
				this.fileSize = remoteFiles[0].getSize();
				isFileExists=true;
			}
		} 
		catch (IOException e) {
			LOGGER.log(Level.SEVERE,"Exception occurred while checking file existence",e);
			throw BaseStatusCode.getBaseStatusCode(7426);
		}
		return isFileExists;
	}

	@Override
	public InputStream downloadFile(String location) throws IOException,BaseStatusCode {
		// Uses the normalized filePath from the constructor rather than the location argument, and
		// needs the connection opened by checkFileExistence.
		inputStream =  this.ftpClient.retrieveFileStream(filePath);
		if(inputStream!=null && logProperties.getAlreadyReadSize()!=null && logProperties.getAlreadyReadSize()!=0){
			// Skips the bytes read in an earlier run so the import resumes after them; for
			// example, an already-read size of 2048 positions the stream at byte 2048.
			inputStream.skip(logProperties.getAlreadyReadSize());
		}	
		if(inputStream!=null && isFileExists){

			return inputStream;
		}
		return null;
	}

	@Override
	public long getFileSize() {
		return fileSize;
	}


	@Override
	public ArrayList<ImportFileNameBean> listFiles(String location, JSONObject returnObject, DynamicFileNameFilter dynamicFileNameFilter)
			throws Exception
	{
		try
		{
			ftpLogin();

			FTPFile[] ftpFiles;
			// An empty location falls back to the server's working directory after login, and to
			// "/" if that also comes back empty.
			if (StringUtil.isNullOrEmpty(location))
			{
				location = this.ftpClient.printWorkingDirectory();
			}
			if (StringUtil.isNullOrEmpty(location))
			{
				location="/";
				ftpFiles = this.ftpClient.listFiles("/");
			} 
			else
			{
				location = location.replaceAll("\\\\", "/");
				if(!location.startsWith("/"))
				{
					location = "/"+ location;
				}

				ftpFiles = this.ftpClient.listFiles(location);
			}

			// URL always ends with a slash, so for example "/var/log" is reported as "/var/log/".
			returnObject.put("URL", location.endsWith("/") ? location : location+"/");

			ArrayList<ImportFileNameBean> fileList = new ArrayList<>();
			for (FTPFile ftpFile : ftpFiles) {
				String fileName = ftpFile.getName();
				if(ftpFile.isDirectory())
					fileName += "/";

				if(dynamicFileNameFilter == null || dynamicFileNameFilter.accept(fileName)) {
					ImportFileNameBean importFileNameBean = new ImportFileNameBean(fileName, location, ftpFile.isDirectory());
					importFileNameBean.setFileSize(ftpFile.getSize());
				
					// The filter's pattern details are copied onto each accepted entry so later
					// matching can reuse them.
					if(dynamicFileNameFilter!=null) {
						importFileNameBean.setPatternHandler(dynamicFileNameFilter.getPatternHandler());
						importFileNameBean.setDynamicPattern(dynamicFileNameFilter.getDynamicPattern());
					}
					fileList.add(importFileNameBean);
				}
			}
			// Sorted by ImportFileNameBean's natural ordering, not by the server's listing order.
			Collections.sort(fileList);
			return fileList;
		}
		catch(UnknownHostException | ConnectException e) {
			throw BaseStatusCode.getBaseStatusCode(7945);
		}
		catch (IOException e){
			LOGGER.log(Level.SEVERE, "Exception occurred while ftp login", e);
			throw BaseStatusCode.getBaseStatusCode(7426);
		}
	}

	@Override
	public void close() throws BaseStatusCode,IOException {
		if(inputStream!=null)
		{	
			inputStream.close();
		}
		// logout is sent even when no stream was opened; disconnect runs only if the client still
		// reports a connection.
		this.ftpClient.logout();
		if (this.ftpClient.isConnected()) {
			this.ftpClient.disconnect();
		}
	}
}
