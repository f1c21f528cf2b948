/*
 * Runs a two-step file upload for remote log collectors. uploadRequest admits or rejects each file
 * a collector announces, recording its details per collector in uploadRegList within a total-size
 * budget. upload then accepts a multipart file only if a matching record exists, removes that
 * record, checks the name, size and (unless disabled) SHA-256, writes the file to the data folder
 * and queues it on DataQueueHandler with the collector's zip password. computeMaxUploadLimit sets
 * the per-collector budget from free disk space and the number of remote collectors; it runs at
 * class load and can be rerun through its public entry point.
 */
package com.calvodex.ela.server.logcollection.logcollector.request;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.sa.server.agent.DataQueueHandler;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ela.server.security.constants.SecurityConstants;
import com.calvodex.itsf.common.security.EnDecryptionHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FileExistsException;
import org.apache.commons.io.FileSystemUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LCUploadManager {
    private static final Logger LOGGER = Logger.getLogger(LCUploadManager.class.getName());
    /**
     * Default of 100 * 1024 * 1024 = 104857600, kept until computeMaxUploadLimit finds at least
     * one remote collector.
     */
    private static Long maxUploadLimit = 104857600L;
    private static Long token = 0L;
    /**
     * Outer key is the collector ID; inner key is the announced file NAME, mapped to the file
     * detail JSON from the request, which carries SIZE, NAME, SHA256 and the COLLECTOR_ID stamped
     * by uploadRequest.
     */
    private static ConcurrentMap<Long, Map<String, JSONObject>> uploadRegList = new ConcurrentHashMap<Long, Map<String, JSONObject>>();

    /**
     * Read once at class load; only the exact value "true" turns off the SHA-256 comparison in
     * upload.
     */
    private static boolean skipCheckSumCalc = "true".equals(System.getProperty("SkipChecksum", "false"));

    /**
     * If server.dir is unset, string concatenation makes this path begin with "null".
     */
    private static String dataFolder = 
			System.getProperty("server.dir") + File.separator + "data" + File.separator;

    private static String agentTempFolder = System.getProperty("server.dir") + File.separator + "server" + File.separator + "agent" + File.separator+"temp";

    static {
        computeMaxUploadLimit();
    }

    /**
     * Worked example: with 200000 units of free space and 4 remote collectors, the limit becomes 5
     * * 200000 / (4 * 100) = 2500, in the same units freeSpace returns.
     */
    public static void computeMaxUploadLimit() {
        try {
            long FreeDiskSpace = FileSystemUtils.freeSpace(System.getProperty("server.dir"));
            // Counts ELALogCollectors rows matched on TYPE_ID against the remote native collector
            // type.
            long numberOfCollectors = DBUtil.getCountLong("ELALogCollectors", new Criteria(Column.getColumn("ELALogCollectors", "TYPE_ID"), LCCommonDataProvider.getRemoteNativeCollectorTypeID(), 0));

            // With zero collectors the previous limit is kept, which also avoids dividing by zero.
            if (numberOfCollectors != 0) {
                // each remote collector may use up to 5% of the free disk space
                maxUploadLimit = (5 * FreeDiskSpace) / (numberOfCollectors * 100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Each file in FILE_LIST is checked against the sizes already recorded for this collector, and
     * putIfAbsent adds admitted files, so later files in the same request see earlier ones. The
     * check uses the total before adding the current file, so one file can push past the limit:
     * with limit 100, 90 recorded and a file of SIZE 50, 90 < 100 admits it and the total becomes
     * 140, rejecting the next new file. FILE_LIST must be a JSON array or the cast throws out of
     * this method.
     */
    public static void uploadRequest(JSONObject reqJsonObject, ResponseBuilder resBuilder, Long colID) throws JSONException {
    	Map<String, JSONObject> uploadReqMap = uploadRegList.computeIfAbsent(colID, k -> new HashMap<>());
        JSONObject result = new JSONObject();
        JSONArray fileList = (JSONArray) reqJsonObject.get("FILE_LIST");
        JSONArray allowedFiles = new JSONArray();
        JSONArray rejectedFiles = new JSONArray();
        int index = 0;
        while (index < fileList.length()) {
            JSONObject fileDetail = (JSONObject) fileList.get(index);
            // Stamps the owner into the stored detail; upload later requires this value to equal
            // the uploading collector's ID.
            fileDetail.put("COLLECTOR_ID", colID);
            // A NAME already recorded is always admitted, even over the limit, and putIfAbsent
            // keeps its first detail. A missing NAME becomes a null key, which HashMap accepts.
            if (!checkUploadReqAllowed(uploadReqMap) && !uploadReqMap.containsKey(fileDetail.optString("NAME", null))) {
                JSONObject fileToken = new JSONObject();
                fileToken.put("FILENAME", fileDetail.get("NAME"));
                rejectedFiles.put(fileToken);
            } else {
                uploadReqMap.putIfAbsent(fileDetail.optString("NAME", null), fileDetail);
                JSONObject fileToken = new JSONObject();
                fileToken.put("FILENAME", fileDetail.get("NAME"));
                // Every admitted file receives the current value of the static token.
                fileToken.put("TOKEN", token);
                allowedFiles.put(fileToken);
            }
            index++;
        }
        result.put("ALLOWED_FILES", allowedFiles);
        result.put("WAITING_FILES", rejectedFiles);
        // An empty FILE_LIST has no rejected files and is reported as PERMITTED.
        if (rejectedFiles.length() == 0) {
            result.put("REQ_STATUS", "PERMITTED");
        } else if (rejectedFiles.length() > 0 && allowedFiles.length() > 0) {
            result.put("REQ_STATUS", "PARTIALLY_PERMITTED");
        } else {
            result.put("REQ_STATUS", "REJECTED");
        }
        resBuilder.addKeyPair("UPLOAD_REQ_STATUS", result);
    }
    
    /**
     * computeIfAbsent leaves an empty map for an unknown collector, so lookups and removals never
     * meet a null inner map.
     */
    private static void removeUploadEntry(Long colId, String fileName) {
       Map<String, JSONObject> collectorFileMap = uploadRegList.computeIfAbsent(colId, k -> new HashMap<>());
       collectorFileMap.remove(fileName);
    }

    private static JSONObject checkUploadAllowed(Long colId, String fileName) {
        Map<String, JSONObject> collectorFileMap = uploadRegList.computeIfAbsent(colId, k -> new HashMap<>());
        return collectorFileMap.get(fileName);
    }

    /**
     * The parameter is the collector's inner map, not the static field it shares a name with.
     * Entries without SIZE count as 0, and the comparison is strict, so a total equal to the limit
     * is rejected.
     */
    private static boolean checkUploadReqAllowed(Map<String, JSONObject> uploadRegList) {
        long totalSize = uploadRegList.values().stream()
                .mapToLong(value -> value.optLong("SIZE", 0L))
                .sum();
        if (totalSize < maxUploadLimit) {
            return true;
        }
        return false;
    }

    /**
     * The "request" parameter must decrypt with key to a JSON array whose elements each hold a
     * FILE_LIST object; a null decryption throws status 12294 and a malformed array throws, and
     * either failure lands in the outer catch, leaving UPLOAD_STATUS empty.
     */
    public static void upload(HttpServletRequest request, ResponseBuilder resBuilder, Long colID, String key) throws JSONException {
        JSONObject uploadStatus = new JSONObject();
        String param = null;
        LCDetails details = null;
        String hostName = null;
        String name = null;
        try {
            SecurityRequestWrapper securedRequest = SecurityRequestWrapper.getInstance(request);
            SecurityUtil.parseAndValidateMultipartRequest(securedRequest);
            List<UploadedFileItem> fileItems = securedRequest.getMultipartFiles();
            param = securedRequest.getParameter("request");

            JSONArray jArray = null;
            JSONObject reqJsonObject = null;
            JSONObject fileList = null;
            param = EnDecryptionHandler.decrypt(param, key);
            if (param == null) {
            	LOGGER.info("Unable to decrypt request");
                throw BaseStatusCode.getBaseStatusCode(12294);
            }
            jArray = new JSONArray(param);
            for (int index = 0; index < jArray.length(); index++) {
                reqJsonObject = (JSONObject) jArray.get(index);
                fileList = reqJsonObject.getJSONObject("FILE_LIST");
            }
            for (UploadedFileItem fileIteam : fileItems) {
                FileItem item = fileIteam.getDiskFileItem();
                if (!item.isFormField()) {
                    try {
                        // File.getName keeps only the last path component of the client-supplied
                        // name, so any directory part is dropped before lookup and save.
                        File uploadFile = new File(item.getName());
                        name = uploadFile.getName();
                        JSONObject fileDetails = checkUploadAllowed(colID, name);

                        // A missing COLLECTOR_ID makes getLong throw, which the inner catch logs
                        // for this file only.
                        if (fileDetails != null && colID.equals(fileDetails.getLong("COLLECTOR_ID"))) {
                            // The record is removed before the name and size checks, so a
                            // mismatched attempt uses it up and the collector must announce the
                            // file again.
                            removeUploadEntry(colID, name);
                            // The name matches case-insensitively, but the size must equal the
                            // announced SIZE exactly.
                            if (name.equalsIgnoreCase(fileDetails.optString("NAME", null)) && fileDetails.getLong("SIZE") == item.getSize()) {
                                details = ITSFLogCollectorUtil.getCollectorDetails(colID);
                                String parentName = dataFolder + File.separator;
                                // When the collector details are null or the data folder is not
                                // whitelisted, nothing is written and no status entry is added for
                                // this file.
                                if (details != null && SecurityFileUtil.isFilePathMatched(parentName,SecurityConstants.WHITELISTED_PATHS)) {
                                    hostName = details.getDeviceInfo().getName();                              
                                    String password = details.getZipPassword();
                                    File savedFile = new File(dataFolder + File.separator, name);
                                    // A FileExistsException raised here is handled by the catch
                                    // below.
                                    item.write(savedFile);
                                    LOGGER.finer("Processing agent file in : "+ savedFile.getAbsolutePath());
                                    String fileName = savedFile.getAbsolutePath();
                                    if (skipCheckSumCalc) {                                
                                        DataQueueHandler.getInstance().addTask(fileName, password);
                                        uploadStatus.put(name, "SUCCESS");
                                    } else {                                                                  
                                        String checkSum = fileDetails.optString("SHA256", null);
                                        // The helper returns lowercase hex, hence the
                                        // case-insensitive compare; a missing SHA256 gives null,
                                        // which never matches, so the file is deleted as
                                        // CHECKSUM_FAILED.
                                        String sha256checksum = checksumSHA256(fileName);
                                        if(sha256checksum.equalsIgnoreCase(checkSum)) {                      
                                            DataQueueHandler.getInstance().addTask(fileName, password);
                                            uploadStatus.put(name, "SUCCESS");
                                            LOGGER.info("Saved agent file to : "+ fileName);
                                        } else {
                                        	uploadStatus.put(name, "CHECKSUM_FAILED");
                                        	LOGGER.info("Checksum NOT matched, going to delete zip.");
                                        	LOGGER.info("About to delete zip file : "+fileName);
                                        	// The record is already gone, so a retry must start
                                        	// again with uploadRequest.
                                        	boolean status = deleteZip(fileName);                                        	                                    	

                                        	if(status){
                                        		LOGGER.info(fileName +", deleted successfully");
                                        	} else {
                                        		LOGGER.info("unable to delete file. " + fileName);
                                        	}
                                        }	
                                    }
                                } else {
                                    LOGGER.log(Level.WARNING, "LogCollectorDetails is null for colID: " + colID);
                                }
								
                            } else {
                                uploadStatus.put(name, "NOTPERMITTED");
                            }
                        } else {
                            uploadStatus.put(name, "NOTPERMITTED");
                        }
                    } catch(RejectedExecutionException e) {
                        LOGGER.log(Level.WARNING, "ExecutorService is shutting down, upload status failed for "+item.getName());
                    } catch(FileExistsException ex) {
                        // Counted as SUCCESS only if the message names this file's path under the
                        // data folder; the existing file is not queued again here, and other
                        // messages leave no status entry.
                        if(ex.getMessage().contains(dataFolder + name)) {
                            LOGGER.log(Level.WARNING, "File already exists in the destination for {0}. Setting upload status to SUCCESS", new Object[]{dataFolder + name});
                            uploadStatus.put(name, "SUCCESS");
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING, "Exception while processing agent zip file for {0} and colId: {1}: {2}", new Object[]{hostName, colID, e.getMessage()});
                        e.printStackTrace();
                    }
                }
            }
            SecurityUtil.cleanUpAfterOfflineMultipartParsing(request);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to process upload request for {0} and colID: {1}: {2}", new Object[]{hostName, colID, e.getMessage()});
            e.printStackTrace();
        }
        // Added even when empty, so the response always has the key.
        resBuilder.addKeyPair("UPLOAD_STATUS", uploadStatus);
    }
    
    /**
     * Hashes the file in 8192-byte chunks. A read error is printed and the digest of the bytes
     * read so far is returned. Each byte becomes two lowercase hex digits by adding 0x100 and
     * dropping the leading character: 0x0a gives 10 + 256 = 266, "10a", then "0a".
     */
    private static String checksumSHA256(String fileName) throws Exception {
        StringBuffer sb = new StringBuffer();
        FileInputStream fis = new FileInputStream(fileName);
        if (fis != null) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
			try {
	            byte[] dataBytes = new byte[8192];

	            int nread = 0;

	            while ((nread = fis.read(dataBytes)) != -1) {
	                md.update(dataBytes, 0, nread);
	            }	
			} catch (IOException e) {e.printStackTrace();}
			finally{
				try{
					fis.close();
				} catch (IOException e) {e.printStackTrace();}
			}
			byte[] mdbytes = md.digest();
			
			for (int i = 0; i < mdbytes.length; i++) {
			    sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
			}
        }
		return sb.toString();
    }

    /**
     * Files.createFile fails if zipFile already exists. Every non-directory under sourceDir, at
     * any depth, is stored with its path relative to sourceDir; an IOException on one file is
     * printed and the walk continues with the next.
     */
    public static void zip(String sourceDir, String zipFile) throws IOException {
    	Path zipFilePath= Files.createFile(Paths.get(zipFile));
    	try(ZipOutputStream zipOutputStream = new ZipOutputStream(Files.newOutputStream(zipFilePath))) {
   			Path sourceDirPath = Paths.get(sourceDir);
                Files.walk(sourceDirPath)
                    .filter(path -> !Files.isDirectory(path))
                    .forEach(path -> {
                        ZipEntry zipEntry = new ZipEntry(sourceDirPath.relativize(path).toString());
                        try {
                            zipOutputStream.putNextEntry(zipEntry);
                            Files.copy(path, zipOutputStream);
                            zipOutputStream.closeEntry();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    });
    		}
    }

    /**
     * Returns true only when Files.delete succeeds; a missing file or any other IOException is
     * printed and gives false.
     */
    private static boolean deleteZip(String fileName) {
    	boolean  deleted = false;
    	try{
    		Files.delete(Paths.get(fileName));
    		deleted = true;
    	}catch(IOException e){
    		deleted = false;
    		e.printStackTrace();
    	}

    	return deleted;
    }
}
