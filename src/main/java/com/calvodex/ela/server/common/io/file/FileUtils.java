/*
 * Turns uploaded or local log files into readers for import, and provides path, naming, size,
 * cleanup and permission helpers for the server's file folders. The main entry,
 * getBufferReaderList, picks one of three routes by file name. Zip and gzip archives are copied to
 * the server and opened entry by entry or extracted. Windows event log files are converted into
 * numbered text files. Any other file is read straight from the given stream. Each route fills a
 * FileSource with readers, a reader-to-path map and deferred cleanup tasks that delete temporary
 * files when the caller runs them.
 */
package com.calvodex.ela.server.common.io.file;

import com.adventnet.sa.server.imp.ImportEvtLogs;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ela.server.common.future.FutureCloseStream;
import com.calvodex.ela.server.importlog.ImportFileProperties;
import com.calvodex.ela.server.importlog.LogProperties;
import com.calvodex.ela.server.importlog.datasource.FileSource;
import com.calvodex.ela.server.importlog.protocols.ImportBufferedReader;
import com.calvodex.ela.server.security.constants.SecurityConstants;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.DeviceAPI;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.compress.utils.FileNameUtils;
import org.apache.commons.io.FilenameUtils;
import org.elasticsearch.common.Strings;

public class FileUtils {
	private static final Logger LOGGER = Logger.getLogger(FileUtils.class.getName());
	
	/**
	 * Folder under the server.dir system property that receives extracted gzip files and converted
	 * event log output; if the property is unset the path starts with the text "null".
	 */
	public static String location = System.getProperty("server.dir")+File.separator+"server"+File.separator+"imported_files";
	
	/**
	 * All three patterns work on backslash-separated paths produced by the normalising steps
	 * below; this one needs at least three segments, the middle group is greedy so "C$\a\b\c.log"
	 * gives path "a\b" and file name "c.log".
	 */
	private static Pattern fileNamePattern=Pattern.compile("^(?<DIR>[^\\\\]+)\\\\(?<EXTRACTEDSHAREDPATH>.+)\\\\(?<FILENAME>[^\\\\]+)$");
	private static Pattern sharePathPattern=Pattern.compile("(?<DIR>[^\\\\]+)\\\\(?<EXTRACTEDSHAREDPATH>.+)$");
	private static Pattern directoryPattern=Pattern.compile("^(?<DIR>[^\\\\]+).*$");

	@SuppressWarnings("finally")
	public static boolean isUTF16(File location){
		FileInputStream fis = null;
		boolean isUTF16 = false;
		try {
			fis = new FileInputStream(location);
			byte[] buffer = new byte[128];
			
			fis.read(buffer);
			isUTF16 =  
					 (buffer[0]==(byte)0xFF && buffer[1]==(byte)0xFE) || (buffer[0]==(byte)0xFE && buffer[1]==(byte)0xFF);
		} catch (IOException e) {
			
		} finally { 
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				
			}
		}
		return isUTF16;
	}
	
	/**
	 * Builds the readers for the given import file.
	 * @param inputStream
	 * @param importFileProperties 
	 * @param logProperties
	 * @return 
	 * @throws IOException
	 */
	public static synchronized  FileSource  getBufferReaderList(InputStream inputStream, ImportFileProperties importFileProperties, LogProperties logProperties) throws IOException, BaseStatusCode{
		// A new closer is made per call so the FileSource owns it.
		FutureCloseStream streamCloser = new FutureCloseStream();
		return getBufferReaderList(inputStream,importFileProperties,logProperties,streamCloser);
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static synchronized FileSource getBufferReaderList(InputStream inputStream, ImportFileProperties importFileProperties, LogProperties logProperties, FutureCloseStream streamCloser) throws IOException, BaseStatusCode {
		

		// Whether the file is already on the server decides if the stream must be copied first,
		// and isLocal or isLocalClient decides whether cleanup tasks delete the server copy.
		boolean isLocal = importFileProperties.getLocal();
		String localFilePath = importFileProperties.getLocalFilePath();
		boolean isLocalClient = logProperties.isLocalImport();
		ArrayList<BufferedReader> bufferedReaders = new ArrayList<>();
		HashMap<BufferedReader, String> filePathMap = new HashMap<>();
		FileSource fileSource = new FileSource();
		fileSource.setStreamCloser(streamCloser);
		// Compression is judged by a case-sensitive suffix, so "LOGS.ZIP" falls through to the
		// plain-text branch.
		if(isSupportedCompression(localFilePath)) {
			
				if(!isLocal) {
				copyToLocalServer(inputStream, Paths.get(localFilePath));
				LOGGER.info("IMPLOG : Compressed File("+localFilePath+") Copied to server folder");
			}
			
			// The original stream is no longer needed once the archive sits at localFilePath;
			// every reader below reads from the server copy.
			inputStream.close();
			
			if(localFilePath.endsWith(".zip")) {
				ZipFile zipFile = new ZipFile(localFilePath);
				Enumeration<? extends ZipEntry> entries = zipFile.entries();
				BufferedReader bufferedReader;
				long fileSize = 0;
				while(entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					List skipExtenstionList = logProperties.getSkipExtenstionList();
					// The extension starts at the first dot, so an entry "app.log.1" gives
					// ".log.1", which must match the skip list exactly to be skipped.
					String fileExtension = (entry.getName().indexOf(".") != -1) ? entry.getName().substring(entry.getName().indexOf(".")) : null;
					if(fileExtension != null && skipExtenstionList.contains(fileExtension)) {
						continue;
					} else {
						InputStream stream = zipFile.getInputStream(entry);
						InputStreamReader inputStreamReader = new InputStreamReader(stream, logProperties.getEncoding());
						bufferedReader = new ImportBufferedReader(inputStreamReader);
						bufferedReaders.add(bufferedReader);
						filePathMap.put(bufferedReader, entry.getName());
						// Uses the sizes recorded in the archive, not bytes actually read; an
						// entry with unknown size adds -1.
						fileSize += entry.getSize();
					}
				}
				// The zip file must stay open until the readers are consumed, so closing it is
				// deferred to this task run by the caller.
				FutureTask<Object> futureTask = new FutureTask<Object>(() ->{
					zipFile.close();
					if(!isLocal || isLocalClient){
						Path localPath = Paths.get(localFilePath);
						Files.deleteIfExists(localPath);
					}
					return null;
					}
				);
				fileSource.setFileSize(fileSize);
				fileSource.addFutureTasks(futureTask);
			} else if(localFilePath.endsWith(".gz")) {
				File extractedFile;
				String extractLocation;
				BufferedReader bufferedReader;
				do {
					// Picks a random suffix from 0 to 99 and retries until no file of that name
					// exists, e.g. "IMP_12_gz_unzipped37".
					extractLocation = location+File.separator+"IMP_"+logProperties.getSourceId()+ "_gz_unzipped" +new SecureRandom().nextInt(100);
					extractedFile = new File(extractLocation);

				} while(extractedFile.exists());
				// If extraction fails no reader is added and the file size stays unset, so the
				// FileSource comes back with no readers.
				if(extractGZIPFile(new File(localFilePath), extractedFile)) {
				    fileSource.setFileSize(extractedFile.length());
				    bufferedReader = new ImportBufferedReader(new InputStreamReader(new FileInputStream(extractedFile), logProperties.getEncoding()));

					bufferedReaders.add(bufferedReader);
					filePathMap.put(bufferedReader, extractedFile.getAbsolutePath());
				}
			}
			
			// Added for both archive types, so a zip gets two tasks that each delete the archive;
			// deleteIfExists lets the second pass through quietly.
			FutureTask<Object> futureTask= new FutureTask<Object>(() ->{
				if(!isLocal || isLocalClient){
					Path localPath = Paths.get(localFilePath);
					Files.deleteIfExists(localPath);
				}
				return null;
				}
			);
			fileSource.addFutureTasks(futureTask);
			

		} else if(localFilePath.toLowerCase().endsWith(".evtx") || localFilePath.toLowerCase().endsWith(".evt")) {
			LOGGER.info("IMPLOG : EVTX FILE FOUND");
			try {
				if(!isLocal) {
					copyToLocalServer(inputStream, Paths.get(localFilePath));
					LOGGER.info("IMPLOG : Evtx File("+localFilePath+") Copied to server folder");
				}
				inputStream.close();
				
				ImportEvtLogs importEvtLogs = new ImportEvtLogs();
				String logType = importFileProperties.getWindowsLogType();
				// The details list is read by position: device name at index 0, earliest time at 1
				// and latest time at 2; a shorter list skips the import and returns no readers.
				List details = importEvtLogs.getDetails(localFilePath,logType,0);
				if(details != null && details.size() > 2) {
					String deviceName = (String)details.get(0);
					Long minTime = (Long)details.get(1);
					Long maxTime = (Long)details.get(2);
					

					// The device is added as a Windows host; if that yields no usable ID, an
					// existing device of the same name is looked up before giving up with status
					// 12037.
					Long hostId = DeviceAPI.addNewDevice(deviceName, 6, DeviceCategory.WINDOWS).getConfiguredDeviceID();
					if(hostId == null || hostId <0){
						hostId = DeviceUtil.getDeviceID(deviceName);
					}
					if(hostId == null || hostId < 0){
						LOGGER.info("IMPLOG : Exception occured during adding new device from Evtx File");
						throw BaseStatusCode.getBaseStatusCode(12037);
					}

					logProperties.setLinkedDeviceName(deviceName);
					StringBuilder fName = new StringBuilder();
					fName.append(location).append(File.separator);
					// Builds the output prefix "<location>\IMP_<sourceId>_evt<hostId>_<millis>";
					// the converter writes numbered files from this prefix.
					fName.append("IMP_").append(logProperties.getSourceId()).append("_evt"); //No I18N
					fName.append(hostId).append("_"); //No I18N
					fName.append(System.currentTimeMillis());
					
					List timeCrit = new ArrayList();
					timeCrit.add(0,minTime);
					timeCrit.add(1,maxTime);
						
					String result = importEvtLogs.importEvt(localFilePath,new ArrayList(),new ArrayList(),logType, Math.toIntExact(hostId), fName.toString(),0 ,0, timeCrit);
					
					// The count before the first comma is treated as the last file index, so a
					// result "2,..." makes the loop open the files ending "_0", "_1" and "_2".
					int commaIndex = result.indexOf(',');
					int fcount = Integer.parseInt(result.substring(0, commaIndex));
					
					fName.append("_");
					BufferedReader bufferedReader;
					long fileSize = 0;
					File file;
					for(int i = 0; i <=fcount; i++){
						// Each numbered output file is resolved through SecurityFileUtil against
						// the whitelisted paths before it is opened.
						file = SecurityFileUtil.getFile(fName.toString()+i, SecurityConstants.WHITELISTED_PATHS);
						inputStream = new FileInputStream(file);
						bufferedReader = new ImportBufferedReader(new InputStreamReader(inputStream, logProperties.getEncoding()));
						bufferedReaders.add(bufferedReader);
						filePathMap.put(bufferedReader, file.getAbsolutePath());
						fileSize += file.length();
					}

					fileSource.setFileSize(fileSize);

					if(!isLocal || isLocalClient){
						FutureTask<Object> futureTask = new FutureTask<>(() ->{
							// Deletes the converted text files through their recorded paths, then
							// the copied event log file; a failure on one output file is printed
							// and the rest are still tried.
							filePathMap.values().stream().map(filePath -> Paths.get(filePath)).forEach(path -> {
								try {
									Files.deleteIfExists(path);
								} catch (IOException e) {
									e.printStackTrace();
								}
							});
							Path localPath = Paths.get(localFilePath);
							Files.deleteIfExists(localPath);
							
							return null;
							}
						);
						
						fileSource.addFutureTasks(futureTask);
					}
				}
				
			}  catch (Exception e) {
				// Every failure in this branch, including a missing device ID, ends as status
				// 12037.
				e.printStackTrace();
				throw BaseStatusCode.getBaseStatusCode(12037);
			}
		}	else {
			// The caller's stream is wrapped directly and is not closed here; the reader owns it
			// from now on.
			BufferedReader bufferedReader = new ImportBufferedReader(new InputStreamReader(inputStream, logProperties.getEncoding()));
			bufferedReaders.add(bufferedReader);
			filePathMap.put(bufferedReader, localFilePath);
		}

		fileSource.setBufferedReaders(bufferedReaders);
		fileSource.setFilePathMap(filePathMap);
		return fileSource;
	}
	
	/**
	 * Method that will copy the given stream into the location specified
	 * @param inputStream
	 * @param path 
	 * @throws IOException
	 */
	private static void copyToLocalServer(InputStream inputStream, Path path) throws IOException {
		// createDirectory makes only the immediate parent, so the copy fails with an IOException
		// if a higher folder is missing.
		if(!Files.exists(path.getParent())) {
			Files.createDirectory(path.getParent());
		}

		// An existing file at the target is overwritten.
		Files.copy(inputStream, path, StandardCopyOption.REPLACE_EXISTING);
	}
	
	
	private static boolean isSupportedCompression(String filename) {
		if(Strings.isNullOrEmpty(filename)) {
			return false;
		}
		return (filename.endsWith(".zip") || filename.endsWith(".gz"));
	}
	

	/**
	 * Returns true if the gzip file is extracted and stored locally
	 * @param inputGZFile
	 * @param outputFile
	 * @return boolean
	 */
	 public static synchronized boolean extractGZIPFile(File inputGZFile, File outputFile) {

		GZIPInputStream in = null;
		try {
			in = new GZIPInputStream(new FileInputStream(inputGZFile));
			copyToLocalServer(in, outputFile.toPath());
			LOGGER.info("IMPLOG : Compressed Gzip File("+ outputFile.getAbsolutePath()+") Extracted to server folder");

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if(in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}
	
	/**
	 * This method returns the file name with invalid characters replaced
	 * @param fileName
	 * @return String
	 */
	public static String getValidFilename(String fileName) {
		if(fileName != null) {
			// Replaces each character that Windows forbids in file names, e.g. "a:b/c.txt" becomes
			// "a_b_c.txt"; null gives "File".
			return fileName.replaceAll("[\\\\/:*?\"<>|]","_");
		} 
		return "File";
	}
	
	/**
	 * This method checks if a File extension is allowed
	 * @param allowedExtensions 
	 * @param checkExtension
	 * @return Boolean
	 */
	public static boolean isAllowedExtension(List<?> allowedExtensions,String checkExtension) {
		return allowedExtensions.contains(checkExtension);
	}
	
	public static String getSharedSource(String filePath){
		filePath=filePath.contains("\\\\")?filePath.replaceAll("\\\\","\\"):filePath;
		// Colons become "$" and forward slashes become backslashes, so "C:/logs/app.log" becomes
		// "C$\logs\app.log" and the result here is "C$".
		filePath=filePath.replace(":", "$").replace("/", "\\");
		Matcher shareSourceMatcher = directoryPattern.matcher(filePath);
		return (shareSourceMatcher.find())?shareSourceMatcher.group("DIR"):null;
	}
	
	public static String getExtractedSharedPath(String filePath){
		filePath=filePath.contains("\\\\")?filePath.replaceAll("\\\\","\\"):filePath;
		filePath=filePath.replace(":", "$").replace("/", "\\");
		
		// A path with no separator has no shared part and gives an empty string; otherwise
		// "C$\logs\app.log" gives "logs\app.log".
		if(filePath.contains("\\")){
			Matcher shareSourceMatcher = sharePathPattern.matcher(filePath);
			return (shareSourceMatcher.find())?shareSourceMatcher.group("EXTRACTEDSHAREDPATH"):null;
		}
		return "";
		
	}
	
	public static String getFileName(String filePath){
		filePath=filePath.contains("\\\\")?filePath.replaceAll("\\\\","\\"):filePath;
		filePath=filePath.replace(":", "$").replace("/", "\\");
		
		Matcher fileNameMatcher = fileNamePattern.matcher(filePath);
		// Needs three or more segments: "C$\logs\app.log" gives "app.log", while "C$\app.log" does
		// not match and gives null.
		return (fileNameMatcher.find())?fileNameMatcher.group("FILENAME"):null;
	}
	
	
	public static String getFileReadPath(String filePath){
		filePath=filePath.contains("\\\\")?filePath.replaceAll("\\\\","\\"):filePath;
		filePath=filePath.replace(":", "$").replace("/", "\\");
		
		Matcher fileReadPathMatcher = fileNamePattern.matcher(filePath);
		// Joins the folder part and file name without the first segment, e.g. "C$\logs\app.log"
		// gives "logs\app.log".
		return (fileReadPathMatcher.find())?fileReadPathMatcher.group("EXTRACTEDSHAREDPATH")+"\\"+fileReadPathMatcher.group("FILENAME"):null;
	}
	
	/**
	 * returns latest file of a list of files
	 * @param files - array of files
	 * @return
	 */
	public static File getValidFileFromList(File [] files) {
		// Needs a non-empty array; the first file is kept when no name carries a readable number.
		File selectedFile = files[0] ;
		long timeFromName = 0l;
		
		for(File file:  files) {
			String array[]=FilenameUtils.getName(file.getName()).split("_"); //No I18N
			// The unbraced if controls the whole try, so only names with exactly one underscore
			// are parsed, e.g. "audit_1700.log" gives 1700 and the largest number wins.
			if(array.length==2)
			try{
				long temp_time = Long.valueOf(FilenameUtils.removeExtension(array[1])); //No I18N
				if(temp_time > timeFromName) {
					timeFromName = temp_time;
					selectedFile = file;
				}
			}catch(Exception e)
			{}
		}
		
		return selectedFile;
	}
	
	/**
	 * returns true if directory have Read and Write access
	 * @param locationToCheck
	 * @return
	 */
	public static boolean checkReadWritePermissionForLocation(File locationToCheck) {
		return Files.isWritable(locationToCheck.toPath()) && Files.isReadable(locationToCheck.toPath());
	}
	
	/**
	 * returns true is the given location is valid, else checks the parent dir
	 * @param fileToCheck
	 * @return
	 */
	public static boolean checkIfLocationIsValid(File fileToCheck) {
		// Walks up the parents until one exists, so "/data/new/x" is valid when "/data" exists;
		// reaching a file with no parent gives false.
		if(fileToCheck == null || fileToCheck.getParentFile() == null){
			return false;
		}else if(fileToCheck.getParentFile().exists()){
			return true;
		}else{
			return checkIfLocationIsValid(fileToCheck.getParentFile());
		}
	}
	
	public static String getAbsolutePathOfaFileObj(String fileLocation) {
		return new File(fileLocation).getAbsolutePath();
	}
	
	/**
	 * temporary directory is created to check the access
	 * @param dirLoc
	 */
	public static void createTestDir(String dirLoc) {
		String tempDir = dirLoc+ File.separator + "Temp_" + System.currentTimeMillis(); //No i18N
		File tempDirObj = new File(tempDir);
		try {
			// Only the final Temp folder is deleted afterwards; any failure is logged, not thrown,
			// so callers learn nothing from a return value.
			Files.createDirectories(tempDirObj.toPath());
			tempDirObj.delete();
			LOGGER.info("file creation test is successful");
		}catch(Exception e) {
			LOGGER.log(Level.WARNING, "File creation test failed for {0} due to {1}", new Object[]{dirLoc, e.toString()});
		}
	}
	
	/**
	 * given folder will be traversed and files which match the regular
	 * expression which was given log date which is older than retention period
	 * will be deleted.
	 *
	 * @param directoryPath
	 * @param regexString - regex to fetch date from file name
	 * @param retention
	 * @param dateGroup
	 * @return
	 */
	public static boolean deleteFilesFromDirectoryWithRegex(String directoryPath, String regexString, Integer retention, String dateFormat, Integer dateGroup) {
		try {
			boolean success = true;
			Date now = new Date();
			File filesInDirectory = new File(directoryPath);

			if (filesInDirectory.exists()) {
				// If the path names a plain file, listFiles gives null and the loop throws, which
				// the outer catch turns into false.
				File[] files = Objects.requireNonNull(filesInDirectory).listFiles();

				SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
				Pattern pattern = Pattern.compile(regexString);

				for (File flatFile : files) {
					Matcher matcher = pattern.matcher(flatFile.getName());

					if (matcher.find()) {
						try {
							String date = matcher.group(dateGroup);
							Date logDate = format.parse(date);

							long diff = now.getTime() - logDate.getTime();
							// Age is counted in whole days, truncated, and must exceed retention:
							// with retention 7, a file 8 days old is deleted, one 7 days and 23
							// hours old is kept.
							if (TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) > retention) {
								if (!flatFile.delete()) {
									success = false;
								} else {
									LOGGER.log(Level.INFO, "deleting Logger file {0}", flatFile.getName());
								}
							} else {
								LOGGER.log(Level.INFO, "Logger File Not Older, So not removing {0}", flatFile.getName());
							}
						} catch (Exception e) {
							// An unparsable date or a missing group marks the run as failed but
							// the remaining files are still checked.
							success = false;
						}
					}
				}
			} else {
				LOGGER.log(Level.INFO, "Folder to delete {0} not present, Hence Skipping", directoryPath);
				// A missing folder also counts as failure.
				success = false;
			}

			return success;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Method to compute the size of a file or directory
	 * @param   file   file / directory to compute size
	 * @return size of file / directory
	 */
	private static long sizeOf0(File file) {
		// Directories are summed recursively through sizeOfDirectory0; plain files add their
		// length.
		return file.isDirectory() ? sizeOfDirectory0(file) : file.length();
	}

	/**
	 * Method to compute the size of the directory given
	 * @param   directory to compute size
	 * @return size of directory
	 */
	public static long sizeOfDirectory(File directory) {
		return sizeOfDirectory0(directory);
	}

	/**
	 * Method to compute the size of the directory given
	 * @param   directory to compute size
	 * @return size of directory
	 */
	private static long sizeOfDirectory0(File directory) {
		if(directory.exists()){
			File[] files = directory.listFiles();
			// An unreadable directory or an I/O error gives null here and counts as zero bytes.
			if (files == null) {
				return 0L;
			}
			long size = 0;
			for (File file : files) {
				if(file.exists()){
					size += FileUtils.sizeOf0(file);
				}
			}
			return size;
		}
		return 0L;
	}

	public static BufferedWriter getBufferedFileWriter(String filePath) throws IOException, BaseStatusCode {
		// The path is resolved through SecurityFileUtil against the whitelisted paths, and the
		// writer opens in append mode; the caller must close it.
		File file = SecurityFileUtil.getFile(filePath, SecurityConstants.WHITELISTED_PATHS);
		if(!file.exists()) {
			file.createNewFile();
		}
		return new BufferedWriter(new FileWriter(file.getAbsolutePath(), true));
	}
	
	/**
	 * To append the current date to file name
	 * @param fileName
	 * @return
	 */
	public static String attachDateTimeTOFileName(String fileName) {
		String baseName = FileNameUtils.getBaseName(fileName);
		String extension = FileNameUtils.getExtension(fileName);
		// Only the date is added, e.g. "report.csv" becomes "report_<yyyy-MM-dd>.csv"; a name
		// without extension keeps a trailing dot, and any folder part is dropped.
		baseName = baseName + "_"+ getCurrentTimestampString(false);
		return baseName +"."+ extension;
	}
	
	/**
	 * Gives the current timestamp
	 * @return
	 */
	public static String getCurrentTimestampString(boolean includeTime) {
		SimpleDateFormat sdfDate;
		if(includeTime) {
			// Formats with the default time zone and locale; hyphens and an underscore keep the
			// text usable in file names.
			sdfDate = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		} else {
			sdfDate = new SimpleDateFormat("yyyy-MM-dd");
		}
		Date now = new Date();
		return sdfDate.format(now);
	}
	
	/**
	* To create the given path
	* 
	* */
	public static String createDir(String path) throws BaseStatusCode {
		try {
			File directory = SecurityFileUtil.getFile(path, SecurityConstants.WHITELISTED_PATHS);
			if (!directory.exists()) {
				// mkdir creates one level and its result is not checked, so the path is returned
				// whether or not the folder now exists; resolution errors become status 6665.
				directory.mkdir();
			}
			return directory.getAbsolutePath();
		} catch (IOException e) {
			LOGGER.log(Level.INFO, "Exception while fetching the file", e);
			throw BaseStatusCode.getBaseStatusCode(6665);
		}
	}

	
}
