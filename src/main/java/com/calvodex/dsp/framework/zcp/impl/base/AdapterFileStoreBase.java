/*
 * Base for file storage adapters: subclasses copy, fetch, delete, list and stream files, and a
 * static helper deletes a local file only when it lies under a given root path.
 */
package com.calvodex.dsp.framework.zcp.impl.base;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AdapterFileStoreBase {
	
	private static final Logger LOGGER = Logger.getLogger(AdapterFileStoreBase.class.getName());

	public abstract void copyFile(String srcFilePath, String destFilePath) throws Exception;
	public abstract void retreiveFile(String srcFile, String destFile) throws Exception ;
	public abstract void deleteFile(String directory, String fileName);
	
	public abstract OutputStream getOutputStream(String casbDataDirectory,
			String casbFileName) throws Exception;
	public abstract InputStream getInputStream(String casbDataDirectory, String fileName) throws Exception;
	
	/**
	 * The invalid-path exception and any IO error are caught and logged here, and the result of
	 * File.delete is not returned. Callers therefore cannot tell whether anything was deleted.
	 */
	public static void deleteFileInLocal(String filePath, String rootPath) {
		LOGGER.info("Casb - deleteFile - " + filePath);
		try {
			File fileToDelete = new File(filePath);
			// The canonical form resolves ".." segments and symbolic links before the prefix test,
			// so a path such as root/../x is judged by where it really points.
			if(fileToDelete.getCanonicalPath().startsWith(rootPath)) {
				fileToDelete.delete();
			} else {
				throw new Exception("Casb - Invalid Path - "+filePath);
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "AdapterFileStoreBase : deleteFileInLocal ::" , e);
		}
	}
	public abstract Boolean isFileExists(String fileName);
	public abstract ArrayList<String> getFiles(String userArchiveLource,
			String userArchiveRegex_2);

}
