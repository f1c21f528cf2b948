package com.calvodex.dsp.framework.utils.commandline;

import java.io.IOException;
import java.util.logging.Logger;

public abstract class IOHandler {
    
    /**
     * Reads a character from the console.
     *
     * @return the integer read
     * @throws IOException upon IO error
     */
    public abstract int read() throws IOException;

    /**
     * Reads a complete line of input from the console.
     *
     * @return a line of text from the console
     * @throws IOException upon IO error
     */
    public abstract String readLine() throws IOException;

    /**
     * Reads a complete line of input from the console, using the provided prompt.
     *
     * @param prompt The prompt to issue to the console.
     * @return A line of text from the console
     * @throws IOException upon IO error
     */
    public abstract String readLine(String prompt) throws IOException;

    /**
     * Reads a complete line of input from the console, using the provided prompt and the given mask.
     *
     * @param prompt The prompt to issue to the console.
     * @param mask the character echoed in place of the typed input
     * @return a total line of text from the console
     * @throws IOException upon IO error
     */
    public abstract String readLine(String prompt, Character mask) throws IOException;

    /**
     * Writes the text to the output.
     *
     * @param output
     */
    public abstract void print(final CharSequence output);

    /**
     * Writes the text to the output followed by a newline.
     *
     * @param output
     */
    public abstract void println(final CharSequence output);
    
    /**
     * Logs the object to the Logger
     *
     * @param logger
     * @param output
     */
    public abstract void print(final Logger logger, final CharSequence output);

    /**
     * Logs the object to the Logger
     *
     * @param logger
     * @param output
     */
    public abstract void println(final Logger logger,final CharSequence output);

    /**
     * Prints a newline.
     */
    public abstract void println();

    /**
     * Flushes the terminal output stream.
     */
    public abstract void flush();

    //
    // Console Operations (perform an operation to the terminal/console)
    //
    /**
     * Gets the current prompt.
     *
     * @return the current prompt.
     *
     * @see #setPrompt
     * @throws IOException
     */
    public abstract String getPrompt() throws IOException;

    /**
     * Sets the current prompt.
     *
     * @param prompt
     * @throws IOException
     * @see #getPrompt
     *
     */
    public abstract void setPrompt(final String prompt) throws IOException;

    /**
     * Clears the console screen
     *
     * @throws IOException upon IO error.
     */
    public abstract void clearScreen() throws IOException;
    
    /**
     * Add a completer to the console reader.
     *
     * @param completer a completer to be added
     */
    public abstract void addCompleter(Object completer);

    /**
     * Removes all the completers from the reader
     *
     */
    public abstract void clearCompleters();

    public abstract void printProgress(String text, int target, int progress);
}
