/*
 * Reads import-file lines through one or more buffered readers and joins them into logical log
 * records for iteration. open() resumes from a saved line count or byte size, checks the saved
 * record marker against the file and reopens from the start when they differ, then reads the first
 * line into the look-ahead field next. LogIterator returns records built from next and the lines
 * after it, using the format's prefix and suffix patterns or a multi-line count. While reading it
 * updates lineCount, readSize and recordMarker, which callers read back to resume later. open()
 * must precede iteration, and close() ends it.
 */
package com.calvodex.itsf.common.logcollection.importlog.processor;

import com.adventnet.persistence.DataAccessException;
import com.google.code.regexp.NamedPattern;
import com.calvodex.itsf.common.logcollection.importlog.datasource.FileSource;
import com.calvodex.itsf.common.logcollection.importlog.file.ImportFileFetchAdapter;
import com.calvodex.itsf.common.logcollection.importlog.file.reader.ImportBufferedReader;
import com.calvodex.itsf.common.logcollection.importlog.file.reader.ImportBufferedReader.ImportLine;
import com.calvodex.itsf.common.logcollection.importlog.properties.DefaultImportLogProperties;
import com.calvodex.itsf.common.settings.logsourceconfig.util.ITSFFormatUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogBuilder implements Iterable<String> {

    private static final Logger LOGGER = Logger.getLogger(LogBuilder.class.getName());
    protected DefaultImportLogProperties logProperties;
    private final ArrayList<BufferedReader> bufferedReaderList;
    protected ImportBufferedReader bufferedReader = null;
    private boolean isOpen = false;
    private ImportLine next = null;
    private long totalFileSize;
    protected long totalProcessedSize;
    protected long lineCount = 0;
    private String recordMarker = null;
    /**
     * hasMoreBufferedReader advances this index on every call.
     */
    private int bufferedReaderListIndex = 0; // Only used if we have multiple buffered readers
    /**
     * In single-line mode, continuation lines stop being appended once a record passes this many
     * characters; the check comes after each append, so a record can exceed it by one line.
     */
    private static final Long MAX_CHAR_TO_READ = 10000l;
    private String headerLine = null;

    /**
     * Bytes consumed so far, counted per line as its encoded length plus its offset.
     */
    private Long readSize = 0l;
    public int logLength;

    /**
     * The first reader of the list is the starting source, so the list must not be empty.
     */
    public LogBuilder(DefaultImportLogProperties logProperties) {
        this.logProperties = logProperties;
        this.bufferedReaderList = logProperties.getBufferedReaderList();
        this.totalProcessedSize = 0;
        this.totalFileSize = logProperties.getTotalFileSize();
        this.bufferedReader = (ImportBufferedReader) bufferedReaderList.get(0);
    }

    public String getHeaderLine(){
        return this.headerLine;
    }

    public void setLogLength(int logLength) {
        this.logLength = logLength;
    }

    /**
     * Gives the next line to be currently read
     * <p>
     * When calling to iterate through the lines it ensures to give the next
     * line for the currently processing line
     */
    private class LogIterator implements Iterator<String> {
        /**
         * If the format lookup fails these stay null; null prefix and suffix make every line a
         * complete record, and a null multiLine selects single-line mode.
         */
        private String prefix = null;
        private String suffix = null;
        private Integer multiLine = null;
        private static final int READ_AHEAD_LIMIT = 1024 * 10;


        public LogIterator() {
            try {
                prefix = ITSFFormatUtil.getFormatLogPrefix(logProperties.getLogFormatId());
                suffix = ITSFFormatUtil.getFormatLogSuffix(logProperties.getLogFormatId());
                multiLine = ITSFFormatUtil.getMultiLineCount(logProperties.getLogFormatId());
            } catch (DataAccessException e) {
                LOGGER.log(Level.SEVERE, "IMPORT: Unable to find prefix/suffix from database. Exception:", e);
            }
        }

        @Override
        public String next() {
            // Builds on the look-ahead line, so hasNext must be true before calling.
            StringBuilder currentLogLine = new StringBuilder(next.getLine());
            try {
                // Single-line mode first appends lines until one ends the log, steps past it, then
                // absorbs following lines that do not match the prefix. With a prefix for lines
                // starting with "[" and no suffix, the lines "[a] err", "  detail", "[b] ok" give
                // "[a] err   detail" and leave "[b] ok" as next.
                if (multiLine == null || multiLine <= 1) {
                    while (isOpen && !isEndOfLog(next.getLine())) {
                        next = readNextLine();
                        currentLogLine.append(" " + next.getLine());
                    }

                    if (isOpen)
                        next = readNextLine();

                    while (isOpen && !isNewLogStart(next.getLine())) {
                        currentLogLine.append(" " + next.getLine());
                        next = readNextLine();

                        if (currentLogLine.length() > MAX_CHAR_TO_READ)
                            break;
                    }
                } else {
                    // Multi-line mode only reads ahead when the current line starts a record; the
                    // reader is marked so the look-ahead can be undone.
                    if (isNewLogStart(next.getLine())) {
                        int i = 1;
                        StringBuilder temp = new StringBuilder(currentLogLine.toString());
                        ImportLine tempNext = next;
                        // Reset works only while no more than READ_AHEAD_LIMIT characters have
                        // been read since this mark.
                        bufferedReader.mark(READ_AHEAD_LIMIT);
                        Long alreadyReadSize = logProperties.getAlreadyReadSize();
                        ImportLine line = next = readNextLine();
                        if (line != null) {
                            while (isOpen && !isEndOfLog(next.getLine()) && i < multiLine) {
                                currentLogLine.append(" " + next.getLine());
                                i++;
                            }
                            if (isEndOfLog(next.getLine()))
                                currentLogLine.append(" " + next.getLine());
                            else {
                                // The look-ahead did not reach an end line, so the reader,
                                // builder, look-ahead line and saved read size are restored and
                                // the record is only the first line.
                                bufferedReader.reset();
                                currentLogLine = temp;
                                next = tempNext;
                                logProperties.setAlreadyReadSize(alreadyReadSize);
                            }
                        }
                    }
                    
                    // Moves next past the record's last line so the following call starts on a new
                    // line.
                    if (isOpen)
                        next = readNextLine();
                }
            } catch (IOException | IllegalAccessException e) {
                // Iterator.next cannot throw checked exceptions, so read failures stop iteration
                // and are rethrown unchecked.
                isOpen = false;
                LOGGER.log(Level.SEVERE, "Exception occurred while reading log line", e);
                throw new RuntimeException("LogBuilder: Exception occurred, Stopping the current process");
            }
            // Counts characters of the joined record, including the added spaces; readNextLine
            // compares this total with totalFileSize.
            totalProcessedSize += currentLogLine.length();
            return currentLogLine.toString();
        }

        private boolean isNewLogStart(String nextLine) {

            if (prefix == null || nextLine == null) {
                return true;
            }

            // The prefix may use named groups, so it is converted to a standard regex and must
            // match the whole line.
            return nextLine.matches(NamedPattern.compile(prefix).standardPattern());
        }

        private boolean isEndOfLog(String nextLine) {
            if (suffix == null || nextLine == null) {
                return true;
            }

            // A plain ending with the suffix text is checked before trying the suffix as a
            // whole-line regex.
            if (nextLine.endsWith(suffix)) {
                return true;
            }

            return nextLine.matches(NamedPattern.compile(suffix).standardPattern());
        }

        @Override
        public boolean hasNext() {
            return next != null && next.getLine() != null && isOpen;
        }

        /**
         * lineCount grows on every call, including the one that finds the end of input; an empty
         * reader makes the code move on to the next reader in the list.
         */
        private ImportLine readNextLine() throws IOException, IllegalAccessException {
            lineCount++;
            ImportLine nextLine = bufferedReader.readImportLine();

            while(nextLine == null && hasMoreBufferedReader()) {
                nextLine = bufferedReader.readImportLine();
            }

            // At the end of input, stop reading and remember the last line as the record marker
            if (!(nextLine != null && totalProcessedSize <= totalFileSize)) {
                isOpen = false;
                // The last line returned becomes the marker that open compares against on the next
                // resume.
                recordMarker = next.getLine();
            } else {
                // The size added is that of the line just consumed (next), not the one just read,
                // so readSize trails the look-ahead by one line.
                readSize += next.getLine().getBytes(logProperties.getEncoding()).length + next.getOffSet();
            }
            return nextLine;
        }
        
        
    }

    public boolean open() throws Exception {
        Long alreadyReadCount = logProperties.getLineCount();
        Long alreadyReadSize = logProperties.getAlreadyReadSize();
        ImportLine prev = null;
        if(alreadyReadCount == null)
            alreadyReadCount = 0L;

        // The header line is restored only when resuming after a previous run.
        if(alreadyReadCount > 0){
            headerLine = logProperties.getHeaderLine();
        }

        if (alreadyReadSize == null) {
            alreadyReadSize = 0L;
            for (int i = 0; i < alreadyReadCount; i++) {
                lineCount++;
                next = bufferedReader.readImportLine();
                if (next != null && prev != null) {
                    alreadyReadSize += prev.getLine().getBytes(logProperties.getEncoding()).length + prev.getOffSet();
                }
                // Early end of input, or a last skipped line that differs from the marker once NUL
                // characters are removed, means the file changed, so reading restarts from the
                // top.
                if ((next == null && !hasMoreBufferedReader()) || (lineCount == alreadyReadCount && (logProperties.getRecordMarker() != null && !logProperties.getRecordMarker().equals(next.getLine().replaceAll("\0", ""))))) {
                    logProperties.setLineCount(0L);
                    resetBufferedReader();
                    break;
                }
                prev = next;
            }
            logProperties.setAlreadyReadSize(alreadyReadSize);
        } else {
            lineCount = alreadyReadCount;
            next = bufferedReader.readImportLine();
            LOGGER.log(Level.FINE,
                    "Import file recordmarker: {0} , linecount: {1}", new Object[] { logProperties.getRecordMarker(), alreadyReadCount });
            // With a saved size, the first line read must equal the marker, again without NUL
            // characters; otherwise the file counts as rotated and reading restarts with size
            // zero.
            if (next != null && (logProperties.getRecordMarker() == null || logProperties.getRecordMarker().equals(next.getLine().replaceAll("\0", "")))) {
                LOGGER.log(Level.FINE, "Import file nextline: {0}", new Object[] { next.getLine() });
                alreadyReadSize += next.getLine().getBytes(logProperties.getEncoding()).length + next.getOffSet();
            } else {
                logProperties.setLineCount(0L);
                logProperties.setFileRotated(true);
                alreadyReadSize = 0L;
                logProperties.setAlreadyReadSize(alreadyReadSize);
                resetBufferedReader();
            }
        }
        isOpen = true;

        // Primes the look-ahead line that the iterator returns first; the saved size is written
        // back only if such a line exists.
        next = bufferedReader.readImportLine();
        if (next != null) {
            logProperties.setAlreadyReadSize(alreadyReadSize);
        }

        // Skips readers that have no lines.
        while(next == null && hasMoreBufferedReader()) {
            next = bufferedReader.readImportLine();
        }

        readSize = logProperties.getAlreadyReadSize();
        // Processed size starts from the saved byte size so it stays comparable with the total
        // file size.
        totalProcessedSize = (readSize == null || readSize == 0) ? 0 : logProperties.getAlreadyReadSize();
        return isOpen;
    }

    /**
     * Closes the current reader and fetcher, fetches the file again and reads from the first
     * reader of the new source; bufferedReaderList still holds the readers from construction.
     */
    private void resetBufferedReader() throws Exception {
        bufferedReader.close();
        logProperties.getImportFileFetcher(false).close(false);
        LOGGER.log(Level.INFO, "IMPORT: Buffer is going to reset. Reading from first");
        ImportFileFetchAdapter importFileFetchAdapter = logProperties.getImportFileFetcher(true);
        FileSource fileSource = importFileFetchAdapter.fetchFile(logProperties);
        bufferedReader = (ImportBufferedReader) fileSource.getBufferedReaders().get(0);
        lineCount=0;
    }

    /**
     * Closes the current reader before switching; the index still grows when no reader is left.
     */
    private boolean hasMoreBufferedReader() throws IOException {

        bufferedReaderListIndex++;
        if(bufferedReaderListIndex < bufferedReaderList.size()) {
            bufferedReader.close();
            bufferedReader = (ImportBufferedReader) bufferedReaderList.get(bufferedReaderListIndex);
            return true;
        } else {
            return false;
        }
    }

    public void close() throws IOException {
        // Only closes the reader while open; processed size is then set to the total so progress
        // reads as complete.
        if (bufferedReader != null && isOpen) {
            bufferedReader.close();
        }
        isOpen = false;
        totalProcessedSize = totalFileSize;
    }

    /**
     * Each iterator reloads the format settings but shares this builder's reader and look-ahead
     * line, so iterators are not independent.
     */
    @Override
    public Iterator iterator() {
        return new LogIterator();
    }

    public long getTotalFileSize() {
        return totalFileSize;
    }

    public long getTotalProcessedSize() {
        return totalProcessedSize;
    }

    public boolean isOpen() {
        return this.isOpen;
    }

    public Long getAlreadyReadSize() {
        // The builder's own byte count, which may differ from the value stored in the properties.
        return this.readSize;
    }

    public long getLineCount() {
        return this.lineCount;
    }

    public String getRecordMarker() {
        // Null until the end of input has been reached.
        return this.recordMarker;
    }
    public DefaultImportLogProperties getLogProps(){
        return this.logProperties ;
    }
}
