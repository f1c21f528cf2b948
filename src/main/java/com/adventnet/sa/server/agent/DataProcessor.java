/*
 * Processes one collector zip archive on a worker thread. It opens the archive, setting the
 * password when the archive is encrypted, and rejects it unless every entry has an accepted name
 * and at least one raw-log entry is present. It then keeps input streams on the raw-log and
 * metadata entries. For archives whose path contains "logdata_", each length-prefixed raw record
 * is handed to the record store and counted, and the metadata JSON is used to write per-host
 * last-message times into HostDetails. The streams are opened by unlockZipFile and processFile,
 * then read and closed by indexData, so that order must hold; run's finally block deletes the
 * archive file.
 */
package com.adventnet.sa.server.agent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.lc.RecordStore;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ela.server.logflowrate.LogCountHolder;
import com.calvodex.ela.server.security.constants.SecurityConstants;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DataProcessor reads the data collected by the agent from its zip file and
 * sends the raw log records to be indexed.
 *
 */
public class DataProcessor implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(DataProcessor.class.getName());
    /**
     * Shared by every processor instance; it goes up once per raw record read, even when the store
     * rejects that record.
     */
    private static LogCountHolder logCountHolder = LogCountHolder.getAgentHolder();
    private static ArrayList<String> whiteListedPaths = new ArrayList<>();
    /**
     * Built per instance from the server.home property and ending in a separator, so that
     * getDirName's result can be appended directly.
     */
    private String dataFolder = System.getProperty("server.home") + File.separator + "data" + File.separator;
    private String zipName = null;
    private String password = null;
    /**
     * Collects a one-line summary (zip name, then record count) that run logs and then empties.
     */
    private StringBuffer logBuffer = new StringBuffer();
    /**
     * Host id to last message time, filled from the metadata JSON; a later entry for the same id
     * replaces the earlier one.
     */
    private Map<Long, Long> hostLastMessageTimes = new HashMap<>();
    /**
     * Both streams are set by processFile, stay null when no entry matches, and are closed by
     * indexData.
     */
    private DataInputStream rawLogIS = null;
    private DataInputStream metaDataIS = null;
    /**
     * Assigned in unlockZipFile and read again in run's finally block to find the file to delete.
     */
    private ZipFile zipFile = null;

    static {
        // Runs once per class load; if the canonical path can't be resolved, the list stays empty
        // and only a stack trace is printed.
        try {
            whiteListedPaths.add(Paths.get(System.getProperty("server.home") + File.separator + "data" + File.separator).toFile().getCanonicalPath());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * @param zipName
     */
    public DataProcessor(String zipName) {
        this.zipName = zipName;
    }

    /**
     * @param zipName
     * @param password
     *
     * password can't be null if the zip is encrypted
     */
    public DataProcessor(String zipName, String password) {
        this.zipName = zipName;
        this.password = password;
    }

    @Override
    public void run() {
        try {
            // A false result means a disallowed entry or no raw log. Nothing is indexed then, but
            // the archive is still deleted in finally.
            boolean unzipStatus = unlockZipFile();
            if (unzipStatus) {
                // Only archives whose path contains "logdata_" are indexed. indexData and
                // indexLogData repeat the same test on the same name.
                int matchIndex = zipName.indexOf("logdata_");
                if (matchIndex != -1) {
                    indexData(zipName);
                }
            }
            // Emptying the buffer keeps the summary from growing if this instance is run again.
            LOGGER.info(logBuffer.toString());
            logBuffer.delete(0, logBuffer.length());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            deleteZip(zipFile.getFile());
        }
    }

    /**
     * Opens the zip and gets the metadata and rawlog in to the input streams
     *
     * @return true if the zip contains only valid files and a rawlog
     * @throws ZipException
     * @throws IOException
     */
    private boolean unlockZipFile() throws ZipException, IOException, BaseStatusCode {

        // Names in this list are accepted exactly; any name starting with rawlogs or metadata is
        // also accepted, so "rawlogs_2" passes while "notes.txt" rejects the whole archive.
        List<String> validFiles = Arrays.asList("aggregate", "rawlogs", "terminaltrend", "mssqltrend", "printservertrend", "oracletrend", "metadata");
        logBuffer.append("ZipName : ").append(zipName);
        LOGGER.info("Processing : " + zipName);

        zipFile = new ZipFile(zipName);
        if (zipFile.isEncrypted()) {
            if (password == null) {
                // The status code thrown here is caught in run, so an encrypted archive without a
                // password is skipped and deleted.
                throw BaseStatusCode.getBaseStatusCode(12294);
            }
            zipFile.setPassword(this.password.toCharArray());
        }
        List< FileHeader> fileHeaderList = zipFile.getFileHeaders();
        boolean containsRawlog = false;
        for (FileHeader header : fileHeaderList) {
            // The empty branch lets accepted names fall through to the raw-log test; the first
            // unaccepted name ends the scan with false.
            if (validFiles.indexOf(header.getFileName()) != -1
                    || header.getFileName().startsWith("rawlogs")
                    || header.getFileName().startsWith("metadata")) {
            } else {
                LOGGER.log(Level.INFO, "Invalid file: {0}", header.getFileName());
                return false;
            }
            // Only accepted entries reach this test, so any of them whose name contains rawlogs
            // counts as the raw data.
            if (header.getFileName().contains("rawlogs")) {
                containsRawlog = true;
            }
        }
        if (containsRawlog == false) {
            LOGGER.log(Level.INFO, "Does not contain rawlog, skipped : {0}", zipName);
            return false;
        }
        // Streams are opened only after the whole header list has passed validation.
        processFile();
        return true;
    }

    //Gets the metadata and rawlog file and saves the input stream as an instance 
    private void processFile() {
        try {
            List< FileHeader> fileHeaders = zipFile.getFileHeaders();
            for (FileHeader fileHeader : fileHeaders) {
                // Names are tested for rawlogs first, so a name holding both words feeds rawLogIS.
                // With several matches, the field keeps the stream of the last one.
                if (fileHeader.getFileName().matches("(.*)(rawlogs)(.*)")) {
                    this.rawLogIS = new DataInputStream(zipFile.getInputStream(fileHeader));
                    LOGGER.log(Level.INFO, "Got data : {0}", fileHeader.getFileName());
                } else if (fileHeader.getFileName().matches("(.*)(metadata)(.*)")) {
                    this.metaDataIS = new DataInputStream(zipFile.getInputStream(fileHeader));
                    LOGGER.log(Level.INFO, "Got MetaData : {0}", fileHeader.getFileName());
                }
            }
        } catch (Exception e) {
            // An exception here leaves the stream fields as they were, while unlockZipFile still
            // returns true.
            e.printStackTrace();
        }

    }

    /**
     * Send the log data to the record store to be indexed.
     *
     * @param fileName
     * @throws Exception
     */
    private void indexData(String fileName) throws Exception {
        try {
            int matchIndex = fileName.indexOf("logdata_");
            if (matchIndex != -1) {
                LOGGER.info("Indexing: Remote collector data");
                // Raw records are read before the metadata, and the metadata step runs only when a
                // metadata entry was found.
                indexLogData(fileName);
                if (this.metaDataIS != null) {
                    LOGGER.info("Going to update last message time...");
                    updateLastMessageTime();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed whatever happened above, so the data of an archive can be
            // read only once per processor.
            if (rawLogIS != null) {
                try {
                    rawLogIS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (metaDataIS != null) {
                try {
                    metaDataIS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the record one by one and store it to be indexed
     *
     * @param fileName
     */
    private void indexLogData(String fileName) {
        try {
            byte[] data;
            int length;
            int logCount = 0;
            int matchIndex;
            matchIndex = fileName.indexOf("logdata_");
            // Each record starts with a two-byte big-endian length that includes those two bytes.
            // A 300-byte record starts 0x01 0x2C and is followed by 298 more bytes. The prefix is
            // copied into data, so the store receives the whole record.
            byte logLength[] = new byte[2];
            while (true) {
                try {
                    // End of stream at a record boundary is the normal way the loop ends.
                    rawLogIS.readFully(logLength, 0, 2);
                } catch (EOFException e) {
                    LOGGER.info("Read completed");
                    break;
                }
                length = getLogLength(logLength);
                data = new byte[length];
                data[0] = logLength[0];
                data[1] = logLength[1];
                try {
                    // A record cut short by the end of the stream is dropped and the loop stops;
                    // the count covers only complete records.
                    rawLogIS.readFully(data, 2, length - 2);
                } catch (EOFException e) {
                    LOGGER.info("Read completed");
                    break;
                }
                try {
                    if (matchIndex != -1) {
                        RecordStore.getInstance().storeRecord(data);
                    }
                } catch (Exception e) {
                    LOGGER.info("Unable To Read Log");
                    e.printStackTrace();
                }
                logCount++;
                logCountHolder.increment();
            }
            logBuffer.append("  , LogCount : ").append(logCount);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //Combines 2 bytes (big-endian) into an integer
    private int getLogLength(byte[] data) {
        // Masking with 0xFF turns negative bytes into 128..255. For {0x01, (byte) 0xF4} that gives
        // 256 + 244 = 500; the result is always within 0..65535.
        int length = (0xFF & data[0]) << 8 | (0xFF & data[1]);
        return length;
    }

    //Update last message time of each host in the host details table
    private void updateLastMessageTime() {
        int byteRead = 0;
        try {
            byte[] dataLength = new byte[2];
            int length = 0;
            // Metadata is a single length-prefixed block whose length counts only the payload,
            // unlike raw records. Only end of stream (-1) is checked, not how many bytes were
            // read.
            if ((byteRead = this.metaDataIS.read(dataLength, 0, 2)) != -1) {
                length = getLogLength(dataLength);
                byte[] data = new byte[length];
                if ((byteRead = this.metaDataIS.read(data, 0, length)) != -1) {
                    // Decoded with the platform default charset.
                    String metadata = new String(data);
                    JSONObject metadataJson = new JSONObject(metadata);
                    // Expected shape: {"LASTMSGTIME":[{"5":1000},...]}, where each element holds
                    // one key (host id as text) and a long value; {"5":1000} stores 5 -> 1000.
                    // Only the first key of each element is read. A missing array stores nothing,
                    // so the database is left alone.
                    JSONArray lastMsgTimeArr = metadataJson.optJSONArray("LASTMSGTIME");
                    if (lastMsgTimeArr != null) {
                        for (int i = 0; i < lastMsgTimeArr.length(); i++) {
                            JSONObject lastMsgTimeObj = lastMsgTimeArr.getJSONObject(i);
                            String key = (String) lastMsgTimeObj.keys().next();
                            Long value = lastMsgTimeObj.getLong(key);
                            // A non-numeric key throws NumberFormatException, which this method
                            // does not catch; indexData catches and prints it.
                            long Id = Long.parseLong(key);
                            hostLastMessageTimes.put(Id, value);
                        }
                    }
                }
            }
            // The database is touched only when at least one host time was read.
            if (hostLastMessageTimes.size() > 0) {
                SelectQuery query = new SelectQueryImpl(new Table("HostDetails"));
                query.addSelectColumn(new Column("HostDetails", "*"));
                // One query loads the HostDetails rows for all collected ids; each row is then
                // looked up in memory from that result.
                query.setCriteria(new Criteria(new Column("HostDetails", "HOST_ID"), hostLastMessageTimes.keySet().toArray(), 8));
                DataObject doo = DataAccess.get(query);
                for (Map.Entry<Long, Long> e : hostLastMessageTimes.entrySet()) {
                    Row r = doo.getRow("HostDetails", new Criteria(new Column("HostDetails", "HOST_ID"), e.getKey(), 0));
                    if (e.getValue() != null && r != null) {
                        // The time is written as its decimal text.
                        r.set("LAST_MSG_TIME", String.valueOf(e.getValue()));
                    }
                    doo.updateRow(r);
                }
                // All changed rows are written back in one update call.
                DataAccess.update(doo);
            }
        } catch (DataAccessException dae) {
            dae.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Deletes each entry directly inside the folder named after the zip under dataFolder, then the
     * folder itself. The path is resolved through SecurityFileUtil.getFile together with a
     * whitelist constant.
     */
    private void deleteFiles() throws BaseStatusCode, IOException {
        File dir = com.calvodex.ads.fw.common.security.SecurityFileUtil.getFile(dataFolder + getDirName(), SecurityConstants.WHITELISTED_PATHS);
        File files[] = dir.listFiles();
        for (File f : files) {
            f.delete();
        }
        dir.delete();
    }

    /**
     * Returns unzipped directory name
     *
     * @return name
     */
    private String getDirName() {
        String name = new File(zipName).getName();
        // "/in/logdata_7.zip" gives "logdata_7"; a name without ".zip" makes substring throw
        // StringIndexOutOfBoundsException.
        name = name.substring(0, name.lastIndexOf(".zip"));
        return name;
    }

    private void deleteZip(File fileName) {
        boolean bol = false;
        try {
            // File.delete returns false instead of throwing when the file can't be removed.
            bol = fileName.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
