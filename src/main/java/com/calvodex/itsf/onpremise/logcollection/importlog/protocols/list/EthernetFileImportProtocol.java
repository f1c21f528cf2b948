/*
 * Reads import files over SMB from another machine, through a share path on this server's file
 * system, or from the common file store for local imports. checkFileExistence picks the route from
 * the credential's user name, whether the linked device is local, and the local-import flag. It
 * stores the SMB object or File it resolves, and downloadFile and getFileSize repeat the same
 * route test and reuse that state. listFiles browses drives, shares or folders, and close releases
 * the last stream and SMB object.
 */
package com.calvodex.itsf.onpremise.logcollection.importlog.protocols.list;

import com.google.common.base.Strings;
import com.calvodex.ads.fw.common.credentials.types.DomainCredentials;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.logcollection.importlog.adapter.ImportLogAdapter;
import com.calvodex.itsf.common.logcollection.importlog.adapter.ImportLogAdapterHandler;
import com.calvodex.itsf.common.logcollection.importlog.file.ImportFileNameBean;
import com.calvodex.itsf.common.logcollection.importlog.filepattern.filter.DynamicFileNameFilter;
import com.calvodex.itsf.common.logcollection.importlog.properties.DefaultImportLogProperties;
import com.calvodex.itsf.common.logcollection.importlog.protocols.BaseProtocolHandler;
import com.calvodex.itsf.common.logcollection.importlog.protocols.ImportProtocolBean;
import com.calvodex.itsf.common.logcollection.importlog.utils.ImportProtocolUtils;
import com.calvodex.itsf.common.logcollection.importlog.utils.ImportUtils;
import com.calvodex.itsf.common.util.OrgHandler;
import com.calvodex.itsf.onpremise.logcollection.importlog.utils.ImportFileUtils;
import com.calvodex.itsf.onpremise.smb.SMBObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class EthernetFileImportProtocol extends BaseProtocolHandler {

	

	private SMBObject smbObject;
	private File localFile = null;
	/**
	 * Recomputed on every checkFileExistence call from whether the linked device name is a local
	 * address.
	 */
	private boolean isRemote = true;

	/**
	 * Holds the stream last returned by downloadFile so that close can release it.
	 */
	InputStream inputStream = null;

	public EthernetFileImportProtocol(String filePath, ImportProtocolBean importProtocolBean,
			DefaultImportLogProperties logProperties) {
		super(filePath, importProtocolBean, logProperties);
	}

	@Override
	public boolean checkFileExistence() throws BaseStatusCode {
		DomainCredentials credential = (DomainCredentials) importProtocolBean.getCredential();
		String userName = credential != null ? credential.getUserName() : null;
		isRemote = !ImportProtocolUtils.isIpAddressLocal(logProperties.getLinkedDeviceName());
		// SMB is used only when all three hold: the device is not local, a user name is present,
		// and this is not a local import. Otherwise the file is reached through a path on this
		// server.
		if (isRemote && !Strings.isNullOrEmpty(userName) && !logProperties.isLocalImport()) {
			smbObject = new SMBObject(credential, importProtocolBean.getDeviceName());
			isFileExists = smbObject.isFileExists(filePath);
		} else {
			JSONObject serverInfo = ImportUtils.getServerInfo();
			String tempLoc = logProperties.getCompleteFilePath();
			if (!logProperties.isLocalImport()) {
				if (OrgHandler.isOnPremise() && serverInfo.optBoolean("IS_WINDOWS", false)) {
					// On a Windows on-premise server the remote file is addressed as a UNC path,
					// e.g. device srv01 and path C:/logs/a.log become \\srv01\C$\logs\a.log.
					tempLoc = "\\\\" + logProperties.getLinkedDeviceName() + "\\"
							+ logProperties.getCompleteFilePath().replaceAll("/", "\\\\").replace(':', '$');
				} else {
					// On other servers backslashes become forward slashes, e.g. logs\a.log becomes
					// logs/a.log.
					tempLoc = tempLoc.replaceAll("\\\\", "/");
				}
				localFile = new File(tempLoc);
				isFileExists = localFile.exists() && localFile.isFile();
			}
			else {
				try {
					// If the common store check throws, the stack trace is printed and
					// isFileExists keeps its earlier value.
					isFileExists = ObjectFactory.getInstance().getFileAdapter().isCommonFileExists(tempLoc);
				} catch (Exception e) {
					
					e.printStackTrace();
				}
			}
		}
		return isFileExists;
	}

	@Override
	public InputStream downloadFile(String location, boolean skipSize) throws IOException, BaseStatusCode {
		int size;

		if (this.filePath == null) {
			this.checkFileExistence();
		}

		if (!isFileExists) {
			return null;
		}

		DomainCredentials credential = (DomainCredentials) importProtocolBean.getCredential();
		String userName = credential != null ? credential.getUserName() : null;

		// This is the same route test as in checkFileExistence. The SMB and local-import branches
		// read the whole file into memory, so size is the exact byte count. The direct branch
		// streams from disk and takes size from the File length cast to int.
		if (isRemote && !logProperties.isLocalImport() && !Strings.isNullOrEmpty(userName)) {
			InputStream inputStream1 = smbObject.getInputStream(filePath);
			byte[] bytes = IOUtils.toByteArray(inputStream1);
			size = bytes.length;

			inputStream = new ByteArrayInputStream(bytes);
		} else if(logProperties.isLocalImport()) {
			InputStream inputStream1 = ImportFileUtils.readFromPath(filePath);
			byte[] bytes = IOUtils.toByteArray(inputStream1);
			size = bytes.length;

			inputStream = new ByteArrayInputStream(bytes);
		
		} else {
			inputStream = Files.newInputStream(Paths.get(localFile.getPath()));
			size = (int) localFile.length();
			
		}
		// Skipping the bytes already read lets a resumed import continue where it stopped, e.g. a
		// stored 1024 skips the first 1024 bytes. Passing skipSize true reads from the start
		// instead. The total size set below is always the full file size.
		if (logProperties.getAlreadyReadSize() != null && logProperties.getAlreadyReadSize() != 0L && !skipSize) {
			inputStream.skip(logProperties.getAlreadyReadSize());
		}
		logProperties.setTotalFileSize(size);

		return inputStream;
	}

	@Override
	public InputStream downloadFile(String location) throws BaseStatusCode, IOException {
		return downloadFile(location, false);
	}

	@Override
	public long getFileSize() {
		Long fileSize = 0L;
		DomainCredentials credential = (DomainCredentials) importProtocolBean.getCredential();
		String userName = credential != null ? credential.getUserName() : null;
		if (isRemote && !logProperties.isLocalImport() && !Strings.isNullOrEmpty(userName)) {
			fileSize = smbObject.getFileSize(filePath);
		} else {
			// For non-SMB routes this is the total size recorded by the last downloadFile, so it
			// is meaningful only after a download.
			return logProperties.getTotalFileSize();
		}
		return fileSize;
	}

	@Override
	public ArrayList<ImportFileNameBean> listFiles(String location, JSONObject returnObject,
			DynamicFileNameFilter baseFileNameFilter) throws JSONException, BaseStatusCode {
		ArrayList<ImportFileNameBean> importFiles = new ArrayList<ImportFileNameBean>();
		DomainCredentials credential = (DomainCredentials) importProtocolBean.getCredential();
		JSONObject serverInfo = ImportUtils.getServerInfo();
		// With a user name, listing goes through SMB: an empty location lists the remote drives
		// unfiltered, and any other location lists the entries of that folder.
		if (!Strings.isNullOrEmpty(credential.getUserName())) {
			try {
				if (location.isEmpty()) {
					smbObject = new SMBObject(credential, importProtocolBean.getDeviceName());
					LinkedHashMap<String, Boolean> drives = smbObject.listDrives();
					Iterator<Map.Entry<String, Boolean>> it = drives.entrySet().iterator();

					while (it.hasNext()) {
						Map.Entry<String, Boolean> pair = it.next();
						ImportFileNameBean importFileNameBean = new ImportFileNameBean(pair.getKey(), location, pair.getValue());
						importFiles.add(importFileNameBean);
					}
					returnObject.put("URL", location);
				} else {
					smbObject = new SMBObject(credential, importProtocolBean.getDeviceName());
					LinkedHashMap<String, Boolean> fileList = smbObject.listFiles(location);

					Iterator<Map.Entry<String, Boolean>> it = fileList.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<String, Boolean> pair = it.next();
						if (baseFileNameFilter != null && !baseFileNameFilter.accept(pair.getKey())) {
							continue;
						}

						ImportFileNameBean importFileNameBean = new ImportFileNameBean(pair.getKey(), location, pair.getValue());
						if (baseFileNameFilter != null) {
							importFileNameBean.setPatternHandler(baseFileNameFilter.getPatternHandler());
							importFileNameBean.setDynamicPattern(baseFileNameFilter.getDynamicPattern());
						}
						importFiles.add(importFileNameBean);
					}

					// The returned URL always ends with the platform separator, ready for the next
					// browse step.
					returnObject.put("URL", location.endsWith(File.separator) ? location : location + File.separator);

				}
			} catch (IOException e) {
				// IO failures map to status 6663. A BaseStatusCode with an org status code above
				// zero is rethrown as is, and any other becomes status 7426.
				throw BaseStatusCode.getBaseStatusCode(6663);
			} catch (BaseStatusCode e) {
				if (e.getOrgStatusCode() > 0L) {
					throw e;
				} else {
					throw BaseStatusCode.getBaseStatusCode(7426);
				}
			}
		} else {
			try {
				ImportLogAdapter importLogAdapter = ImportLogAdapterHandler.getImportLogAdapter();
				// Without a user name, a Windows server with an empty location first lists the
				// device's shares. Only readable shares are returned, each with a trailing slash,
				// and if none is readable the call fails with status 7426.
				if (serverInfo.optBoolean("IS_WINDOWS", false) && Strings.isNullOrEmpty(location)) {
					ArrayList<String> paths = importLogAdapter.listNativeShares(importProtocolBean.getDeviceName(), location);
					if (!paths.isEmpty()) {
						for (String path : paths) {
							File file = new File("\\\\" + importProtocolBean.getDeviceName() + "\\" + path);
							boolean isDirectory = file.isDirectory();
							boolean canRead = file.canRead();
							path += "/";
							if (canRead) {
								ImportFileNameBean importFileNameBean = new ImportFileNameBean(path, location, isDirectory);
								if (baseFileNameFilter != null) {
									importFileNameBean.setPatternHandler(baseFileNameFilter.getPatternHandler());
									importFileNameBean.setDynamicPattern(baseFileNameFilter.getDynamicPattern());
								}
								importFiles.add(importFileNameBean);
							}
						}
						if (importFiles.size() == 0) {
							throw BaseStatusCode.getBaseStatusCode(7426);
						} else {
							return importFiles;
						}
					}
				}
			} catch (BaseStatusCode e) {
				throw BaseStatusCode.getBaseStatusCode(7426);
			} catch (Exception e) {
			}
			// Reached when the share lookup was skipped, returned no paths, or threw a non-status
			// exception; the location is then listed as a folder on this server.
			String tempLoc = location;
			if (OrgHandler.isOnPremise() && serverInfo.optBoolean("IS_WINDOWS", false)) {
				tempLoc = "\\\\" + importProtocolBean.getDeviceName() + "\\" + location.replaceAll("/", "\\\\").replace(':', '$');
			}
			File folder = new File(tempLoc);
			if (!folder.exists()) {
				throw BaseStatusCode.getBaseStatusCode(Long.valueOf(1200011L));
			}
			File[] files = folder.listFiles();
			// File.listFiles returns null for a non-directory or on an I/O error, which yields an
			// empty result.
			if (files == null) {
				return importFiles;
			}

			for (File fileEntry : files) {
				String fileName = fileEntry.getName();
				// Entries accepted here get no pattern handler or dynamic pattern, unlike the SMB
				// and share branches.
				if (baseFileNameFilter == null || baseFileNameFilter.accept(fileName)) {
					ImportFileNameBean importFileNameBean = new ImportFileNameBean(fileName, location, fileEntry.isDirectory());
					importFiles.add(importFileNameBean);
				}
			}
		}
		return importFiles;
	}

	@Override
	public void close() throws IOException {
		if(inputStream != null) {
			inputStream.close();
		}
		if(smbObject != null) {
			smbObject.close();
		}
	}
}
