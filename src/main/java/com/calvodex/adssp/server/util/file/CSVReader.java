package com.calvodex.adssp.server.util.file;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * Read CSV strings. Strings are in separated byComma, but there are a bunch
 * of exceptions and allowances for multiline strings etc. This class supports
 * multiline strings if you initialize with allowMultiLineFields = true. Also
 * Strings with embedded double quotes and separators.
 */
public class CSVReader {
    private BufferedReader r;
    private final char separator, quote;
    final private boolean allowMultiLineFields;
    
    /**
     * Character categories returned by categorise().
     */
    final static private int EOL        = 0;
    final static private int ORDINARY   = 1;
    final static private int QUOTE      = 2;
    final static private int SEPARATOR  = 3;
    final static private int WHITESPACE = 4;

    /**
     * Parser states for get(). Each call starts in SEEKING_START and leaves the unparsed tail of
     * the current line in line.
     */
    final static private int SEEKING_START   = 0;
    final static private int IN_PLAIN        = 1;
    final static private int IN_QUOTED       = 2;
    final static private int AFTER_END_QUOTE = 3;
    final static private int SKIPPING_TAIL   = 4;


    /**
     * Reads csv text.
     *
     * @param r Reader to read from, will be wrapped in a BufferedReader
     * @param separator to separate fields, separated by commas.
     * @param quote to surround fields, normally a double quote.
     * @param allowMultiLineFields true if double quoted fields are allowed
     * to span line boundaries.  Not all CSV files support this.
     */
    public CSVReader( Reader r, char separator, char quote, boolean allowMultiLineFields )
    {
        if ( r instanceof BufferedReader )
            {
            this.r = (BufferedReader) r;
            }
        else
            {
            this.r = new BufferedReader( r );
            }
        if ( this.r == null ) throw new IllegalArgumentException( "invalid Reader" );

        this.separator = separator;
        this.quote = quote;
        this.allowMultiLineFields = allowMultiLineFields;
    }

    /**
     * Reads csv text, separator = ',', quote = '"', allowMultiLines = false.
     * Disallows multiline strings.
     */
    public CSVReader( Reader r )
    {
        this( r, ',', '"', false );
    }

    private String line = null;
    private int lineCount = 0;
    /**
     * Set once the end of the current line has produced its last field. The next get() then
     * returns null and clears line, so a new line is read.
     */
    private boolean allFieldsDone = true; // only create a new line if this is false

    /**
     * Appended in place of the LF when a quoted field spans lines.
     */
    static String lineSeparator;

    static
    {
        // normally \n, can be \r\n
        lineSeparator = System.getProperty( "line.separator" );
        if ( lineSeparator == null )
            {
            lineSeparator = "\r012";
            }
    }

    /** classify char */
    private int categorise( char c )
    {
        // The literal cases are matched before the quote and separator tests. A space or CR
        // therefore never acts as separator, while a tab can.
        switch ( c )
            {
            case ' ':
            case '\r':
            case 255:
                return WHITESPACE;
            case '\n':
                return EOL;
            default:
                if ( c == quote )
                    {
                    // usually '"'
                    return QUOTE;
                    }
                else if ( c == separator )
                    {
                    return SEPARATOR;
                    }
                else if ( '!' <= c && c <= '~' )
                    {
                    // Printable ASCII other than space, once quote and separator are ruled out.
                    return ORDINARY;
                    }
                else if ( '\0' <= c && c <= ' ' )
                    {
                    // Control characters.
                    return WHITESPACE;
                    }
                else if ( Character.isWhitespace( c ) )
                    {
                    return WHITESPACE;
                    }
                else
                    {
                    // Non-ASCII letters and symbols count as field content.
                    return ORDINARY;
                    }
            } // end switch
    }

    /**
     * Get the next line of text, if/when required
     *
     * @exception EOFException if no more lines to read
     * @exception IOException if error reading.
     */
    private void getLineIfNeeded() throws EOFException, IOException, IllegalArgumentException
    {
        // Reads only when the previous line was fully consumed; otherwise parsing resumes on the
        // stored tail.
        if ( line == null )
            {
            // close() sets r to null, so reading after close fails here.
            if ( r == null )
                {
                throw new IllegalArgumentException( "adssp.admin.policies.import_ans.invalid_csv");
                }
            // A fresh line has not yet delivered its end-of-line field.
            allFieldsDone = false;
            // readLine strips the terminator. The LF appended below guarantees every line ends in
            // an EOL character that closes its last field.
            line = r.readLine();
            // End of input is signalled by EOFException, never by get() returning null.
            if ( line == null ) throw new EOFException();
            // append trailing terminator to line. Simplifies parsing
            line += '\n';
            lineCount++;
            }
    }
    
    /**
     * Collects fields until get() returns null at line end or returns an empty field. "a,b" gives
     * [a, b]. "a,,b" gives [a] and leaves "b" for the next call. A blank line, or one ending in a
     * separator such as "a,", gives one extra empty vector on the following call. At end of input
     * this throws EOFException.
     */
    public Vector getAllFieldsInLine() throws EOFException, IOException
    {
        Vector fields=new Vector();
        
        while (true)
        {
            String field=get();
            // The identity check matches the "" literals that get() returns for empty fields. A
            // plain field never trims to empty, because it starts with a non-whitespace character.
            if ((field == null) || (field == "")) //check whether the field is null or empty string
                break;
            fields.add(field);
        }
        return fields;
    } 
    /**
     * Get next field from a line, decoding the CSV format and returning a clean string.
     *
     * @return String decoded from next field, "" if was only white space.
     * @exception EOFException when no more fields to read.
     * @exception IOException if stream error.
     *
     */
    public String get() throws EOFException, IOException
    {
        // Only an initial capacity; the builder grows as needed.
        StringBuilder field = new StringBuilder( allowMultiLineFields ? 512 : 64 );
        int state = SEEKING_START;
        while ( true )
            {
            getLineIfNeeded();
            char c;
            // consume line one char at a time.
            char_loop:
            for ( int i = 0; i < line.length(); i++ )
                {
                c = line.charAt( i );
                int category = categorise( c );
                switch ( state )
                    {
                    case SEEKING_START:
                        switch ( category )
                            {
                            case EOL:
                                if ( allFieldsDone )
                                    {
                                    line = null;
                                    // Second visit to this line's EOL: reports the end of the line
                                    // and forces a new read.
                                    return null; // no more fields on this line
                                    }
                                allFieldsDone = true;
                                // Keeps the LF, so the next call sees it and returns null.
                                line = line.substring( i );
                                return ""; // if first char of a line.

                            case SEPARATOR:
                                // field just ends, skip the separator
                                line = line.substring( i + 1 );
                                return "";

                            case WHITESPACE:
                                // skip over initial whitespace looking for start of next field.
                                break;

                            case QUOTE:
                                // a leading quote is kept as part of a plain field
                                field.append( c );
                                // Quote characters stay in the value and do not protect
                                // separators. The field "x,y" written with quotes yields "x and y"
                                // with a quote still attached to each part.
                                state = IN_PLAIN;
                                break;

                            case ORDINARY:
                                field.append( c );
                                state = IN_PLAIN;
                                break;
                            } // end switch
                        break;// SEEKING START

                    case IN_PLAIN:
                        // we are in an unquoted String like: xxxx
                        switch ( category )
                            {
                            case EOL:
                                // Leaves the LF for the next call, which then returns null.
                                line = line.substring( i );
                                allFieldsDone = true;
                                return field.toString().trim(); // return field without separator

                            case SEPARATOR:
                                // field just ends, skip the separator
                                line = line.substring( i + 1 );
                                return field.toString().trim();

                            case WHITESPACE:
                                // Each whitespace character becomes one space, so "a\tb" gives "a
                                // b". Trailing spaces are removed by trim().
                                field.append( ' ' );
                                break;

                            case QUOTE:
                                // illegal. mid-field double  quote
                                // can do nothing unreasonable
                                // e.g. xx"xx  or x"x"x
                                // let it in, anyway
                                field.append( c );
                                break;

                            case ORDINARY:
                                field.append( c );
                                break;

                            } // end switch
                        break;// PLAIN
                  
                    case IN_QUOTED:
                        // we are in a quoted string like: "xxx
                        // we are concatenating subsequent lines together.
                        switch ( category )
                            {
                            case EOL:
                                if ( allowMultiLineFields )
                                    {
                                    // not really end of line. Concatenate a couple of lines together
                                    // using the line separator in place of the LF.
                                    field.append( lineSeparator );
                                    line = null;
                                    break char_loop;
                                    }
                                else
                                    {
                                    allFieldsDone = true;
                                    line = null;
                                    throw new IOException( "Malformed CSV stream. Missing quote (\") after field on line " + lineCount );
                                    }

                            case SEPARATOR:
                                // add the separator as part of the field
                                field.append(c);
                                break;

                            case WHITESPACE:
                                field.append( ' ' );
                                break;
                            case QUOTE:
                                state = AFTER_END_QUOTE;
                                break;

                            case ORDINARY:
                                field.append( c );
                                break;
                            } // end switch
                        break;// IN_QUOTED
                  
                    case AFTER_END_QUOTE:
                        // we are in a quoted string like "xxx"
                        // or in a string like "xxx""xxx"
                        // we get here after the first close quote.
                        // if next char is separator, we are done
                        // otherwise, we expect just whitespace and the EOL.
                        // the next set of "" is treated as part of the quoted field
                        switch ( category )
                            {
                            case EOL:
                                // field just ends
                                line = line.substring( i );
                                allFieldsDone = true;
                                return field.toString().trim();

                            case QUOTE:
                                field.append( c );
                                state = IN_QUOTED;
                                break;

                            case SEPARATOR:
                                // field just ends, skip the separator
                                line = line.substring( i + 1 );
                                return field.toString().trim();

                            case WHITESPACE:
                                state = SKIPPING_TAIL;
                                break;

                            case ORDINARY:
                                line = null;
                                throw new IOException("Malformed CSV stream, missing separator after fieldon line " + lineCount );
                            } // end switch
                        break;
                  
                    case SKIPPING_TAIL:
                        switch ( category )
                            {
                            case EOL:
                                // field just ends
                                line = line.substring( i );
                                allFieldsDone = true;
                                return field.toString().trim();

                            case SEPARATOR:
                                // field just ends, skip the separator
                                line = line.substring( i+1 );
                                return field.toString().trim();

                            case WHITESPACE:
                                break;

                            case QUOTE:
                            case ORDINARY:
                                line = null;
                                throw new IOException( "Malformed CSV stream, missing separator after field on line " + lineCount );
                            } // end switch
                        break;
                    }// end switch
                } // end for (loop over chars)
            } // end while (loop over lines)
    }

    /** Close the underlying reader */
    public void close() throws IOException{
        // Closing twice does nothing more. Later reads fail in getLineIfNeeded.
        if ( r != null )
            {
            r.close();
            r = null;
            }
    }
    

}// end CSVReader
