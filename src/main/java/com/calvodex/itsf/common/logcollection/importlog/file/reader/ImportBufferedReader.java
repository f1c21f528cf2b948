/*
 * Extends BufferedReader so that each line comes back with the length of its terminator, found by
 * reading the superclass's private nextChar index and cb buffer through reflection after each
 * read. The constructors look up those two fields once, and both reading methods read them
 * afterwards, so those lookups must have succeeded first. readLimitedImportLine also keeps a
 * character count that runs across calls, which caps how much one reader returns in total.
 */
package com.calvodex.itsf.common.logcollection.importlog.file.reader;

import com.calvodex.itsf.common.logcollection.importlog.constants.ImportConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads lines from a file together with the length of their line terminator, read from the
 * internal buffer of {@link BufferedReader} through reflection.
 */
public class ImportBufferedReader extends BufferedReader {
    private static final Logger LOGGER = Logger.getLogger(ImportBufferedReader.class.getName());
    /**
     * Terminator lengths reported as the offset: one character for a lone LF, and two when the
     * line ended at a CR, which is taken to be a CRLF pair.
     */
    private static final long LF = 1L;
    private static final long CRLF = 2L;
    private java.lang.reflect.Field nextChar;
    private java.lang.reflect.Field cb;
    /**
     * Characters consumed by readLimitedImportLine over the reader's whole life; it is never
     * reset, so the limit applies to the stream as a whole rather than to one line.
     */
    private long charCount = 0L;

    public ImportBufferedReader(Reader in, int sz) {
        super(in, sz);
        try {
            init();
        } catch (NoSuchFieldException e) {
            // A missing field is only logged, so construction completes with the reflective fields
            // left null.
            LOGGER.log(Level.SEVERE, "Exception occurred", e);
        }
    }

    public ImportBufferedReader(Reader in) {
        super(in);
        try {
            init();
        } catch (NoSuchFieldException e) {
            LOGGER.log(Level.SEVERE, "Exception occurred", e);
        }
    }

    private void init() throws NoSuchFieldException {
        // Both fields are private to BufferedReader, so setAccessible is needed before get can
        // read them on this instance.
        nextChar = BufferedReader.class.getDeclaredField("nextChar");
        cb = BufferedReader.class.getDeclaredField("cb");
        nextChar.setAccessible(true);
        cb.setAccessible(true);
    }

    public ImportLine readImportLine() throws IOException, IllegalAccessException {
        // Holding the same lock as readLine means the buffer and index read next still belong to
        // the line just returned.
        synchronized (lock) {
            String line = super.readLine();
            if (line != null) {
                long offset = 0L;
                final int nextChar = (int) this.nextChar.get(this);
                final char[] cb = (char[]) this.cb.get(this);
                // After readLine, nextChar sits just past the last consumed character, so
                // cb[nextChar - 1] is the terminator: for "ab\r\n" it is '\r' and the offset is 2,
                // and a final line without a terminator leaves the offset at 0.
                if (cb[nextChar - 1] == '\n') {
                    offset = LF;
                } else if (cb[nextChar - 1] == '\r') {
                    offset = CRLF;
                }
                return new ImportLine(line, offset);
            }
            return null;
        }
    }

    public String readLimitedImportLine() throws IOException, IllegalAccessException {
        int val = -1;
        StringBuilder line = new StringBuilder();
        // Once the running count would pass READ_AHEAD_LIMIT, no further lines are returned even
        // if the stream has more.
        if (charCount + 1L > ImportConstants.READ_AHEAD_LIMIT) {
            return null;
        }
        while ((val = read()) > -1) {
            charCount = charCount + 1L;
            // read() has already moved nextChar past val, so cb[nextChar - 1] is val and
            // cb[nextChar - 2] is the character before it; the nextChar >= 2 check keeps that
            // index inside the buffer.
            final int nextChar = (int) this.nextChar.get(this);
            final char[] cb = (char[]) this.cb.get(this);
            // skip the LF of a CRLF pair, the line already ended at the CR
            if (val == '\n' && nextChar >= 2 && cb[nextChar - 2] == '\r') {
                continue;
            }
            // The character that reaches the limit ends the line without being appended, just as
            // CR and LF do.
            if (val == '\r' || val == '\n' || charCount + 1L >= ImportConstants.READ_AHEAD_LIMIT) {
                break;
            }
            line.append((char) val);
        }
        String result = line.toString();
        // null signals only end of stream with nothing read; a blank line comes back as an empty
        // string.
        if(result.isEmpty() && val == -1){
            return null;
        }
        return result;
    }

    /**
     * ImportLine is an inner class, so callers need this reader instance to create one.
     */
    public ImportLine getImportLine(String line, long offSet) {
        return new ImportLine(line, offSet);
    }

    public class ImportLine {
        private String line;
        private long offSet;

        public ImportLine(String line, long offSet) {
            this.offSet = offSet;
            this.line = line;
        }

        public String getLine() {
            return line;
        }

        public long getOffSet() {
            return offSet;
        }
    }
}
