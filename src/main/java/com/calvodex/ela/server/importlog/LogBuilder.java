/*
 * Reads one import source, which may hold several readers, and hands out log records through an
 * iterator. open() resolves a protocol handler, downloads the file source, takes the first reader
 * and settles the format id. For incremental imports it then skips lines read by an earlier scan,
 * or rewinds to the start when the saved record marker no longer matches. LogIterator joins
 * physical lines into records using the format's prefix and suffix patterns and its multi-line
 * count. readNextLine moves across readers, decrypts "_enc" files and advances the byte offset
 * kept in LogProperties. The shared state is the lookahead line next, isOpen, lineCount and the
 * reader index, so call open before iterator() and close afterwards.
 */
package com.calvodex.ela.server.importlog;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.sa.server.imp.AbstractEncryptionHandler;
import com.adventnet.sa.server.imp.Encryption256Bit;
import com.adventnet.sa.server.imp.EncryptionAPI;
import com.google.code.regexp.NamedPattern;
import com.google.common.base.Strings;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.archive.util.ArchiveUtil;
import com.calvodex.ela.server.common.io.file.FileUtils;
import com.calvodex.ela.server.importlog.datasource.FileSource;
import com.calvodex.ela.server.importlog.datasource.FormatUtil;
import com.calvodex.ela.server.importlog.protocols.BaseProtocolHandler;
import com.calvodex.ela.server.importlog.protocols.ImportBufferedReader;
import com.calvodex.ela.server.importlog.protocols.ImportBufferedReader.ImportLine;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public class LogBuilder implements Iterable {
    private static final Logger LOGGER = Logger.getLogger(LogBuilder.class.getName());
    /**
     * When true, open always re-detects the format, and a detected format that differs from the
     * configured one is adopted instead of rejected.
     */
    private boolean isCustomFieldExtraction = false;
    private BaseProtocolHandler protocolHandler = null;
    private LogProperties logProperties;
    private FileSource fileSource;
    private ArrayList<BufferedReader> bufferedReaderList;
    private BufferedReader bufferedReader = null;
    private boolean isOpen = false;
    /**
     * Lookahead line. hasNext tests it and LogIterator.next starts each record from it.
     */
    private ImportLine next = null;
    /**
     * Size reported by the protocol handler. close copies it into totalProcessedSize.
     */
    private long totalFileSize = 0L;
    protected long totalProcessedSize = 0;
    protected long lineCount = 0;
    /**
     * Set only when plain-text reading reaches the end, to the last line returned.
     */
    private String recordMarker = null;
    /**
     * Position in bufferedReaderList. hasMoreBufferedReader advances it.
     */
    private int bufferedReaderListIndex = 0;
    /**
     * Read from the READ_AHEAD_LIMIT system property when the class loads. If the property is
     * missing, Long.valueOf throws and the class fails to initialise. It caps how long a joined
     * record may grow in LogIterator.next.
     */
    private static final Long MAX_CHAR_TO_READ = Long.valueOf(System.getProperty("READ_AHEAD_LIMIT"));
    private String headerLine = null;

    public void setIsCustomFieldExtraction(boolean isCustomFieldExtraction) {
        this.isCustomFieldExtraction = isCustomFieldExtraction;
    }

    public LogBuilder(LogProperties logProperties) throws IOException, DataAccessException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, BaseStatusCode {
        // Only stores the properties. All I/O happens in open.
        this.logProperties = logProperties;
    }

    /**
     * Decides the format id for a reader, in this order. An archive by both name and content gets
     * the archive format. A detection result of -4 makes a new format from this reader, and -4
     * itself is returned. A configured id below zero takes the detected one. On a mismatch, a
     * user-defined configured format wins, and custom extraction takes the detected one. Otherwise
     * the detected id is stored as supported and status 12033 is thrown. For example, configured 5
     * and detected 7, not user-defined and not custom, throws with supportedFormatId 7.
     */
    private Long automaticLogSourceType(BufferedReader bufferedReader) throws IOException, DataAccessException, BaseStatusCode, ClassNotFoundException, NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        FormatUtil formatIdentifier = new FormatUtil(bufferedReader, fileSource);
        // A name ending in gz or zip alone is not enough: the file must also pass
        // ArchiveUtil.isArchiveFile.
        if ((logProperties.getFileName().endsWith("gz") || logProperties.getFileName().endsWith("zip")) && ArchiveUtil.isArchiveFile(logProperties.getCompleteFilePath())) {
            logProperties.setLogFormatId(FormatUtil.getFormatId("eventlog_archive")); //No I18N
            return logProperties.getLogFormatId();
        } else {
            long formatId = formatIdentifier.getFormatId();
            LOGGER.info("IMPLOG : Header Format id for file " + logProperties.getCompleteFilePath() + " is " + formatId); //No I18N
            if (formatId == -4L) { // Header Not Found create new format
                logProperties.setLogFormatId(FormatUtil.createNewFormat(logProperties, bufferedReader));
                return formatId;
            } else if (logProperties.getLogFormatId() < 0L) {
                logProperties.setLogFormatId(formatId);
            } else if (formatId != logProperties.getLogFormatId()) { // Check the match for configured format.
                if (FormatUtil.isUserDefined(logProperties.getLogFormatId())) {
                    formatId = logProperties.getLogFormatId();
                } else if (!this.isCustomFieldExtraction) {
                    logProperties.setSupportedFormatId(formatId);
                    throw BaseStatusCode.getBaseStatusCode(12033);
                } else {
                    logProperties.setLogFormatId(formatId);
                }
            }
            return formatId;
        }
    }

    public String getHeaderLine() {
        return this.headerLine;
    }

    public boolean open() throws Exception {
        try {
            // Restarts at the first reader, so open can be called again on the same builder.
            bufferedReaderListIndex = 0;
            protocolHandler = ImportProtocolUtils.resolveProtocolHandler(logProperties);
            if(protocolHandler == null)
                throw BaseStatusCode.getBaseStatusCode(5000);
            fileSource = protocolHandler.downloadFile(FileUtils.location);
            if (fileSource == null) {
                throw BaseStatusCode.getBaseStatusCode(5000);
            } else {
                bufferedReaderList = fileSource.getBufferedReaders();
                if (bufferedReaderList == null || bufferedReaderList.size() == 0) throw BaseStatusCode.getBaseStatusCode(5000);
                totalProcessedSize = 0;
                totalFileSize = protocolHandler.getFileSize();
                bufferedReader = bufferedReaderList.get(bufferedReaderListIndex);

                String filePath = (String)fileSource.getFilePathMap().get(bufferedReader);
                // Detection runs when no format is configured, on a first scan, or under custom
                // extraction. Otherwise the stored id is used. This local value decides which
                // reading path follows.
                Long logFormatId = logProperties.getLogFormatId() <= 0L || logProperties.isFirstScan() || this.isCustomFieldExtraction ? this.automaticLogSourceType((BufferedReader)fileSource.getBufferedReaders().get(bufferedReaderListIndex)) : logProperties.getLogFormatId();
                Boolean isAnotherIterator = ImportUtils.isAnotherIterator(logFormatId);

                // A negative report id resets the stored format to -1 and detects again. Only
                // logProperties is updated, and the local logFormatId keeps its earlier value.
                if(logProperties.getReportId() < 0L) {
                    ImportUtils.importMigrationIssueHandling();
                    logProperties.setLogFormatId(-1L);
                    automaticLogSourceType((BufferedReader)fileSource.getBufferedReaders().get(bufferedReaderListIndex));
                }

                // Encrypted files skip the resume logic: the first line is read and decrypted
                // directly and passed to getImportLine with 1L.
                if(!Strings.isNullOrEmpty(filePath) && filePath.endsWith("_enc")) {
                    AbstractEncryptionHandler encryptionBaseObj = (AbstractEncryptionHandler)(filePath.endsWith("_256_enc") ? Encryption256Bit.getInstance(filePath) : EncryptionAPI.getInstance(filePath));
                    String encryptedLine = encryptionBaseObj.readEncryptedLine(bufferedReader);
                    this.next = ((ImportBufferedReader)this.bufferedReader).getImportLine(encryptionBaseObj.decryptLog(encryptedLine, false), 1L);
                    this.isOpen = true;
                } else {
                    // For formats read by another iterator, open only marks the builder open. next
                    // stays null, so this class's iterator reports no elements.
                    if(!isAnotherIterator){
                        Long alreadyReadCount = this.logProperties.getLineCount();
                        // This local shadows the field and holds the saved byte offset from the
                        // earlier scan, not the file size.
                        Long totalFileSize = this.logProperties.getAlreadyReadSize();

                        try {

                            if(alreadyReadCount == null) {
                                alreadyReadCount = 0L;
                            }

                            //////Start: Fetch line Count and next scan start from details//////
                            if(alreadyReadCount > 0L){
                                //header of the log is required only if we do partial read and proceed further
                                headerLine = logProperties.getHeaderLine();
                            }

                            // With no saved offset, the first alreadyReadCount lines are read
                            // again and the offset is rebuilt from each line's encoded length plus
                            // its offset, one line behind. For example, "ab", "cde" and "f", each
                            // with offset 1, give 0, then 3, then 7. The total is 7, the start of
                            // the third line.
                            if(totalFileSize == null) {
                                totalFileSize = 0L;
                                ImportLine prev = null;
                                for(int i=0; i<alreadyReadCount; i++) {
                                    lineCount++;
                                    next = ((ImportBufferedReader)bufferedReader).readImportLine(logProperties);

                                    if (next != null && prev != null) {
                                        totalFileSize = totalFileSize + prev.getLine().getBytes( this.logProperties.getEncoding() ).length + prev.getOffSet() ;
                                    }

                                    // && binds before ||, so this fires in two cases. Either the
                                    // reader runs dry and hasMoreBufferedReader finds no further
                                    // reader (which also advances the reader), or the last counted
                                    // line, with NUL characters removed, differs from the saved
                                    // marker. Both mean the earlier position is gone, so the count
                                    // is cleared and reading restarts from the top.
                                    if (next == null && !hasMoreBufferedReader() || lineCount == alreadyReadCount && this.logProperties.getRecordMarker() != null && !this.logProperties.getRecordMarker().equals(next.getLine().
                                            replaceAll("\0",""))) { //NO I18N
                                        this.logProperties.setLineCount(0L);
                                        resetBufferedReader();
                                        break;
                                    }
                                    prev=next;
                                }
                                this.logProperties.setAlreadyReadSize(totalFileSize); // SEEK - After Reading the "previous no.of lines"
                            }
                            else
                            {
                                // With a saved offset, the saved count is trusted and only one
                                // line is read. That line must equal the stored record marker.
                                lineCount = alreadyReadCount;
                                next = ((ImportBufferedReader)bufferedReader).readImportLine(logProperties); // Check for Line
                                if(next!=null)
                                {
                                    LOGGER.log(Level.FINE, "Last Line: {0}" , next.getLine());
                                    LOGGER.log(Level.FINE, "Record Marker: {0}" ,this.logProperties.getRecordMarker());
                                    if(this.logProperties.getRecordMarker() != null && next.getLine()!= null) {
                                        LOGGER.log(Level.FINE, "Last Line equals record marker: {0}" ,Boolean.valueOf(this.logProperties.getRecordMarker().equals(next.getLine().replaceAll("\0", "")))); //NO I18N
                                    }
                                }
                                // A missing line or a marker mismatch marks the file as rotated,
                                // zeroes the saved offset and rewinds. A match adds that line's
                                // encoded size, so the offset points past it.
                                if (next == null || (this.logProperties.getRecordMarker() != null && !this.logProperties.getRecordMarker().equals(next.getLine().replaceAll("\0", "")))) {
                                    this.logProperties.setLineCount(0L);
                                    this.logProperties.setFileRotated(true);
                                    totalFileSize = 0L;
                                    this.logProperties.setAlreadyReadSize(totalFileSize);
                                    resetBufferedReader();
                                } else{
                                    totalFileSize= totalFileSize +
                                            next.getLine().
                                                    getBytes( this.logProperties.getEncoding() ).length + next.getOffSet() ;
                                }
                            }
                            isOpen = true;
                        } catch (DataAccessException e) {
                            e.printStackTrace();
                            isOpen = false;
                        }
                        ///////End: Fetch line Count and next scan start from details//////
                        next = ((ImportBufferedReader)bufferedReader).readImportLine(logProperties);

                        // Code to show from where the iterator is going to work
                        if(next != null)
                        {
                            // Saves the resume point for the next scan: the byte offset where this
                            // line starts, and this line as the new marker.
                            this.logProperties.setAlreadyReadSize(totalFileSize);
                            this.logProperties.setRecordMarker(next.getLine());
                        }
                        // If the current reader is empty, later readers are tried until one yields
                        // a line or none are left.
                        while (next == null && hasMoreBufferedReader()) {
                            next = ((ImportBufferedReader)bufferedReader).readImportLine(logProperties);
                        }
                    }
                    else{
                        isOpen = true;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // IOException maps to status 6663, and the reflection, database and JSON failures
            // below map to 5000.
            throw BaseStatusCode.getBaseStatusCode(6663);
        } catch (InstantiationException | InvocationTargetException | NoSuchMethodException | DataAccessException | ClassNotFoundException | IllegalAccessException | JSONException e) {
            e.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(5000);
        }
        return isOpen;
    }

    /*
        Retries from beginning of the file.
    */
    private void resetBufferedReader() throws Exception {
        try {
            if (!this.logProperties.isLocalImport()) { // Handling Local Import
                try {
                    if (this.bufferedReader != null) {
                        this.bufferedReader.close();
                        LOGGER.log(Level.INFO, "resetBufferedReader bufferedReader closed");
                    }
                } catch (IOException e) {
                    LOGGER.log(Level.INFO, "resetBufferedReader Exception : Unable to close the file");
                    e.printStackTrace();
                }

                try {
                    if (this.protocolHandler != null) {
                        this.protocolHandler.close();
                        LOGGER.log(Level.FINE, "resetBufferedReader protocolHandler closed");
                    }
                } catch (BaseStatusCode e) {
                    LOGGER.log(Level.INFO, "resetBufferedReader Exception : Unable to close the file");
                    e.printStackTrace();
                }
            }

            LOGGER.log(Level.INFO, "Buffer going to reset. Reading from the first");
            this.protocolHandler = ImportProtocolUtils.resolveProtocolHandler(logProperties);
            if(this.protocolHandler == null)
                throw BaseStatusCode.getBaseStatusCode(5000);
            this.fileSource = protocolHandler.downloadFile(FileUtils.location);

            if(fileSource == null) {
                throw BaseStatusCode.getBaseStatusCode(5000);
            }
            this.bufferedReaderList = fileSource.getBufferedReaders();

            if (bufferedReaderList == null || bufferedReaderList.size() == 0) throw BaseStatusCode.getBaseStatusCode(5000);
            this.bufferedReader = this.bufferedReaderList.get(0);
            this.lineCount = 0L;
        } catch (InstantiationException | InvocationTargetException | NoSuchMethodException | DataAccessException | ClassNotFoundException | IllegalAccessException | JSONException e) {
            e.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(5000);
        }
    }

    /**
     * Rewinds through resetBufferedReader and returns the fresh first reader.
     */
    protected BufferedReader getBufferedReader(String formatName) throws Exception {
        this.resetBufferedReader();
        return this.bufferedReader;
    }

    /**
     * The index moves forward even when no reader is left, and the size check keeps later calls
     * false. On a switch, the old reader is closed and format detection runs on the new one, which
     * can throw 12033 on a mismatch.
     */
    private boolean hasMoreBufferedReader() throws IOException, NoSuchMethodException, DataAccessException, BaseStatusCode, InstantiationException, IllegalAccessException, InvocationTargetException, ClassNotFoundException {
        ++bufferedReaderListIndex;
        if (bufferedReaderListIndex < bufferedReaderList.size()) {
            this.bufferedReader.close();
            this.bufferedReader = this.bufferedReaderList.get(bufferedReaderListIndex);
            this.automaticLogSourceType(this.bufferedReader); // find the format for next file.
            return true;
        }
        return false;
    }

    /**
     * The reader is closed only while open, and the handler is closed either way. Setting
     * totalProcessedSize to totalFileSize makes progress read as complete after close.
     */
    public void close() throws IOException {
        try {
            if (bufferedReader != null && isOpen)
                bufferedReader.close();
        } catch (IOException e) {
            LOGGER.info("Exception : Unable to close the file");
            e.printStackTrace();
        }
        try {
            if (protocolHandler != null)
                protocolHandler.close();
        } catch (BaseStatusCode e) {
            LOGGER.info("Exception : Unable to close the file");
            e.printStackTrace();
        }
        isOpen = false;
        totalProcessedSize = totalFileSize;
    }

    @Override
    public Iterator iterator() {
        return new LogIterator();
    }

    /**
     * Prefix, suffix and multi-line count are fixed when the iterator is built, so the format id
     * must be settled by open first.
     */
    private class LogIterator implements Iterator<String> {
        private String prefix = null;
        private String suffix = null;
        private Integer multiLine = null;
        /**
         * Mark limit in characters. A reset fails if the lookahead reads past it.
         */
        private static final int READ_AHEAD_LIMIT = 10240;

        public LogIterator() {
            try {
                prefix = FormatUtil.getFormatLogPrefix(logProperties.getLogFormatId());
                suffix = FormatUtil.getFormatLogSuffix(logProperties.getLogFormatId());
                multiLine = FormatUtil.getMultiLineCount(logProperties.getLogFormatId());
            } catch (DataAccessException e) {
                // If the lookup fails, all three stay null, so every physical line becomes a
                // record of its own: both pattern tests return true and the single-line path is
                // taken.
                LOGGER.info("IMPLOG : Unable to find prefix/suffix from database");
                e.printStackTrace();
            }
        }

        @Override
        public String next() {
            StringBuilder currentLogLine = new StringBuilder(LogBuilder.this.next.getLine());

            if (this.multiLine == null || this.multiLine <= 1) {
                while (LogBuilder.this.isOpen && !this.isEndOfLog(LogBuilder.this.next.getLine())) {
                    currentLogLine.append(" ").append((LogBuilder.this.next = this.readNextLine()).getLine());
                }

                if (LogBuilder.this.isOpen) {
                    LogBuilder.this.next = this.readNextLine();
                }
                try {

                    while(LogBuilder.this.isOpen && !this.isNewLogStart(LogBuilder.this.next.getLine())) {
                        currentLogLine.append(" ").append(LogBuilder.this.next.getLine());
                        LogBuilder.this.next = this.readNextLine();
                        // Stops joining once the record exceeds MAX_CHAR_TO_READ. The line already
                        // read stays in next and starts the following record.
                        if (currentLogLine.length() > MAX_CHAR_TO_READ) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Any failure while joining is printed, and the part gathered so far is
                    // returned.
                    e.printStackTrace();
                }
            } else if (this.isNewLogStart(LogBuilder.this.next.getLine())) {
                StringBuilder temp = new StringBuilder(currentLogLine.toString());
                ImportLine tempNext = LogBuilder.this.next;

                try {
                    LogBuilder.this.bufferedReader.mark(READ_AHEAD_LIMIT);
                    Long alreadyReadSize = LogBuilder.this.logProperties.getAlreadyReadSize();
                    int i = 1;
                    if((LogBuilder.this.next = this.readNextLine()) != null) {
                        while (LogBuilder.this.isOpen && !this.isEndOfLog(LogBuilder.this.next.getLine()) && i < this.multiLine) {
                            currentLogLine.append(" ").append(LogBuilder.this.next.getLine());
                            ++i;
                        }

                        if (this.isEndOfLog(LogBuilder.this.next.getLine())) {
                            currentLogLine.append(" ").append(LogBuilder.this.next.getLine());
                        }else{
                            LogBuilder.this.bufferedReader.reset();
                            currentLogLine = temp;
                            LogBuilder.this.next = tempNext;
                            LogBuilder.this.logProperties.setAlreadyReadSize(alreadyReadSize);

                        }
                }

                    if (LogBuilder.this.isOpen) {
                        LogBuilder.this.next = this.readNextLine();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (LogBuilder.this.isOpen){
                LogBuilder.this.next = this.readNextLine();
            }

            // Counts characters of the joined record, including the added spaces, not bytes.
            LogBuilder.this.totalProcessedSize+=currentLogLine.length();
            return currentLogLine.toString();
        }

        private boolean isNewLogStart(String nextLine) {
            // A null prefix or null line counts as a record start. The prefix is compiled as a
            // named-group pattern on each call and must match the whole line.
            return this.prefix == null || nextLine == null ? true : nextLine.matches(NamedPattern.compile(this.prefix).standardPattern());
        }

        private boolean isEndOfLog(String nextLine) {
            // The suffix counts as a match either as a literal line ending or as a regex matching
            // the whole line.
            return this.suffix == null || nextLine == null ? true : nextLine.endsWith(this.suffix) || nextLine.matches(NamedPattern.compile(this.suffix).standardPattern());
        }

        @Override
        public boolean hasNext() {
            // Also false once readNextLine has closed the builder, even if a line is still held.
            return LogBuilder.this.next != null && LogBuilder.this.next.getLine() != null && LogBuilder.this.isOpen;
        }

        /**
         * lineCount grows before every read attempt, including one that finds nothing. The plain
         * path adds the encoded length and offset of the line being replaced to alreadyReadSize,
         * so the saved offset always marks where the returned line starts. For example, a previous
         * "abc" in UTF-8 with offset 1 adds 4.
         */
        private ImportLine readNextLine() {
            String encryptedLine;
            ImportLine nextLine = null;
            ++LogBuilder.this.lineCount;

            try {
                String filePath = (String)LogBuilder.this.fileSource.getFilePathMap().get(LogBuilder.this.bufferedReader);
                if(!Strings.isNullOrEmpty(filePath) && filePath.endsWith("_enc")) {
                    // Files ending "_256_enc" use the 256-bit handler, and other "_enc" files use
                    // EncryptionAPI.
                    AbstractEncryptionHandler encryptionBaseObj = (AbstractEncryptionHandler)(filePath.endsWith("_256_enc") ? Encryption256Bit.getInstance(filePath) : EncryptionAPI.getInstance(filePath));
                    encryptedLine = encryptionBaseObj.readEncryptedLine(LogBuilder.this.bufferedReader);
                    if(encryptedLine != null) {
                        nextLine = ((ImportBufferedReader)LogBuilder.this.bufferedReader).getImportLine(encryptionBaseObj.decryptLog(encryptedLine, false), 1L);
                    }
                    // The encrypted path crosses readers the same way as the plain path, but it
                    // changes neither alreadyReadSize nor isOpen.
                    while( nextLine == null && LogBuilder.this.hasMoreBufferedReader() ) {
                        encryptedLine = encryptionBaseObj.readEncryptedLine(LogBuilder.this.bufferedReader);
                        if(encryptedLine != null) {
                            nextLine = ((ImportBufferedReader)LogBuilder.this.bufferedReader).getImportLine(encryptionBaseObj.decryptLog(encryptedLine, false), 1L);
                        }
                    }
                } else{
                    nextLine = ((ImportBufferedReader)LogBuilder.this.bufferedReader).readImportLine(logProperties);
                    while (nextLine == null && LogBuilder.this.hasMoreBufferedReader()) {
                        nextLine = ((ImportBufferedReader)LogBuilder.this.bufferedReader).readImportLine(logProperties);
                    }

                    if(nextLine == null) {
                        // End of all readers: the builder closes, and the last line returned
                        // becomes the record marker.
                        LogBuilder.this.isOpen = false;
                        LogBuilder.this.recordMarker = LogBuilder.this.next.getLine();
                        LOGGER.log(Level.FINE, "DEBUG : File Reading completed,Next scan from : logProperties AlreadyReadSize " +
                                " {0} , record Marker {1}", new Object[]{logProperties.getAlreadyReadSize(), logProperties.getRecordMarker()});
                    }else {
                        LogBuilder.this.logProperties.setAlreadyReadSize(LogBuilder.this.logProperties.getAlreadyReadSize() + LogBuilder.this.next.getLine().getBytes( LogBuilder.this.logProperties.getEncoding() ).length + LogBuilder.this.next.getOffSet()) ;
                    }
                }
            } catch (IOException e) {
                // A read error closes the builder. The other failures below are only printed and
                // return null while isOpen stays as it was.
                LogBuilder.this.isOpen = false;
                e.printStackTrace();
            } catch (InstantiationException | InvocationTargetException | IllegalAccessException | NoSuchMethodException | ClassNotFoundException | DataAccessException | BaseStatusCode e) {
                e.printStackTrace();
            }
            return nextLine;
        }
    }

    public long getTotalFileSize() {
        return totalFileSize;
    }

    public void setTotalFileSize(long totalFileSize) {
        this.totalFileSize = totalFileSize;
    }

    public long getTotalProcessedSize() {
        return this.totalProcessedSize;
    }

    public void setTotalProcessedSize(long totalProcessedSize) {
        this.totalProcessedSize = totalProcessedSize;
    }

    public LogProperties getLogProps() {
        return logProperties;
    }

    public boolean isOpen() {
        return this.isOpen;
    }

    /**
     * Counts read attempts, including the resume lines skipped in open.
     */
    public long getLineCount() {
        return this.lineCount;
    }

    public String getRecordMarker()
    {
        return this.recordMarker;
    }
    /**
     * The current lookahead line, or null once reading has found no more.
     */
    public ImportLine getNext()
    {
        return this.next;
    }
}
