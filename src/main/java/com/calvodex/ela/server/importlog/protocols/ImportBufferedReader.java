/*
 * Extends BufferedReader so that each line read also reports how many characters its line
 * terminator took, letting the import compute exact file offsets. The constructors look up the
 * private nextChar, nChars and cb fields of BufferedReader by reflection. readImportLine calls the
 * normal readLine and then inspects the last character it consumed. When a carriage return sits at
 * the buffer boundary, it peeks one character further.
 */
package com.calvodex.ela.server.importlog.protocols;

import com.calvodex.ela.server.importlog.LogProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link ImportBufferedReader} tells how many line breakers follow each line (CRLF or CR or NL).
 * Based on this result the exact offsets are calculated.
 */
public class ImportBufferedReader extends BufferedReader {
    private static final Logger LOGGER = Logger.getLogger(ImportBufferedReader.class.getName());
    /**
     * Terminator lengths in characters: a lone LF or CR counts 1, and CR followed by LF counts 2.
     */
    private static final long LF = 1;
    private static final long CR = 1;
    private static final long CRLF = 2;
    private Field nextChar;
    private Field nChars;
    private Field cb;


    public ImportBufferedReader(Reader in, int sz) {
        super(in, sz);
        try {
            init();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

    }

    public ImportBufferedReader(Reader in) {
        super(in);
        try {
            init();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the superclass's read position, fill count and character buffer readable. If a lookup
     * fails, the constructors only print the stack trace.
     */
    private void init() throws NoSuchFieldException {
        nextChar = BufferedReader.class.getDeclaredField("nextChar");
        nChars = BufferedReader.class.getDeclaredField("nChars");
        cb = BufferedReader.class.getDeclaredField("cb");
        nChars.setAccessible(true);
        nextChar.setAccessible(true);
        cb.setAccessible(true);
    }

    /**
     * Read a line of text.
     *
     * @return An ImportLine holding the contents of the line, not including
     * any line-termination characters, and the length of the line terminator,
     * or null if the end of the stream has been reached
     * @throws IOException If an I/O error occurs
     */
    public ImportLine readImportLine(LogProperties logProperties) throws IOException, IllegalAccessException {

        // Holds the reader's lock so the reflected position and buffer stay consistent with the
        // line just read.
        synchronized (lock) {

            String line = super.readLine();

            if (line != null) {

                long offset = 0;

                int nextChar = (int) this.nextChar.get(this);

                int nChars = (int) this.nChars.get(this);

                char[] cb = (char[]) this.cb.get(this);

                // readLine leaves nextChar just past the terminator it consumed. For "abc\n" the
                // last consumed character is LF and the offset is 1, while a line ending at end of
                // stream has no terminator and keeps offset 0.
                if (cb[nextChar - 1] == '\n') {

                    offset = LF;

                } else if (cb[nextChar - 1] == '\r') {

                    char character ;

                    // readLine stops right after a CR, so an LF belonging to it is still unread.
                    // If that LF is already buffered it is read directly, giving 2 for "abc\r\n".
                    if(nextChar < cb.length && nextChar < nChars) {

                        character = cb[nextChar];

                    }else {

                        // At the buffer end, one more character is read through the superclass,
                        // which refills the buffer, and reset then rewinds so the character is not
                        // lost. The code takes it from index 0 of the refilled buffer, re-reading
                        // the field because the refill may replace the array.
                        super.mark((int) (logProperties.getAlreadyReadSize() + line.getBytes(logProperties.getEncoding()).length));

                        super.read();
                        character = ((char[]) this.cb.get(this))[0];

                        super.reset();

                        LOGGER.log(Level.FINE,"EOL character For nChar or Cb length Exceed case: {0}",character);
                    }
                    if (character == '\n') {

                        offset = CRLF;

                    } else {


                        offset = CR;
                    }
                } else {

                    LOGGER.log(Level.FINE, "Offset is {0} , Line is {1}", new Object[]{offset, line});
                }

                return new ImportLine(line, offset);

            }
        }


        return null;
    }

    /**
     * Builds an ImportLine from values supplied by the caller, without reading from the stream.
     */
    public ImportLine getImportLine(String line, long offSet) {
        return new ImportLine(line, offSet);
    }

    /**
     * Inner class, so each instance is tied to the reader that created it.
     */
    public class ImportLine {
        private String line;
        private long offSet;

        ImportLine(String line, long offSet) {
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
