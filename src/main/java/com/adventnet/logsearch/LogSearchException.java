package com.adventnet.logsearch;

/**
 * A failure of the log index or of a search over it.
 */
public class LogSearchException extends Exception {

    private static final long serialVersionUID = 1L;

    public LogSearchException(String message) {
        super(message);
    }

    public LogSearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
