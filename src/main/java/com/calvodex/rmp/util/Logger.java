/*
 * Wraps a java.util.logging logger and prefixes each message with the caller's simple class name,
 * method and line number. The caller is frame 1 of a fresh Exception's stack trace, because frame
 * 0 is the logging method itself; calling these methods through another helper therefore reports
 * the helper. Two shared instances wrap the general and gsuite writers, and the constructor is
 * private, so these two are the only instances.
 */
package com.calvodex.rmp.util;

import com.calvodex.rmp.common.LogWriter;

public class Logger {

    /**
     * Created when the class loads, so LogWriter's loggers must already be set up by then.
     */
    public static final Logger GENERAL_LOGGER = new Logger(LogWriter.general);
    public static final Logger GSUITE_LOGGER = new Logger(LogWriter.gsuite);

    private final java.util.logging.Logger loggerObject;

    private Logger(java.util.logging.Logger loggerObject) {
        this.loggerObject = loggerObject;
    }

    public void logExceptionStackTrace(Throwable exception) {
        String label = "";
        StackTraceElement stackTraceElement = new Exception().getStackTrace()[1];
        String[] temp = stackTraceElement.getClassName().split("\\.");
        // Keeps only the last dot-separated segment, so "a.b.Outer$Inner" becomes "Outer$Inner".
        String className = temp[temp.length - 1];
        String methodName = stackTraceElement.getMethodName();
        int lineNumber = stackTraceElement.getLineNumber();
        label = className + "." + methodName + "(" + lineNumber + ")";
        // Logs the full stack trace at severe, unlike logException, which logs only the exception
        // text and one frame.
        loggerObject.severe("Exception in " + label + ":\n" + LogWriter.getStackTrace(exception));
    }

    public void logExceptionStackTrace(Object label, Throwable exception) {
        // The caller label is computed only for an empty label; a null label prints as "null",
        // since String.valueOf gives "null", not "".
        if("".equalsIgnoreCase(String.valueOf(label))){
            StackTraceElement stackTraceElement = new Exception().getStackTrace()[1];
            String[] temp = stackTraceElement.getClassName().split("\\.");
            String className = temp[temp.length - 1];
            String methodName = stackTraceElement.getMethodName();
            int lineNumber = stackTraceElement.getLineNumber();
            label = className + "." + methodName + "(" + lineNumber + ")";
        }
        loggerObject.severe("Exception in " + label + ":\n" + LogWriter.getStackTrace(exception));
    }

    public void logException(Throwable exception) {
        String label = "";
        StackTraceElement stackTraceElement = new Exception().getStackTrace()[1];
        String[] temp = stackTraceElement.getClassName().split("\\.");
        String className = temp[temp.length - 1];
        String methodName = stackTraceElement.getMethodName();
        int lineNumber = stackTraceElement.getLineNumber();

        label = className + "." + methodName + "(" + lineNumber + ")";

        String rmpClassName = null;
        String rmpMethodName = null;
        int rmpLineNumber = 0;

        // Reports the first frame inside com.calvodex.rmp; if there is none, the suffix reads
        // "null.null(0)".
        for (StackTraceElement rmpStackTraceElement : exception.getStackTrace()) {
            // The prefix match picks the innermost frame from the application's own packages, so a
            // failure deep inside a library is still tied to the application line that led into
            // it.
            if (rmpStackTraceElement.getClassName().startsWith("com.calvodex.rmp.")) {
                String[] rmpParts = rmpStackTraceElement.getClassName().split("\\.");
                rmpClassName = rmpParts[rmpParts.length - 1];
                rmpMethodName = rmpStackTraceElement.getMethodName();
                rmpLineNumber = rmpStackTraceElement.getLineNumber();
                break;
            }
        }

        loggerObject.severe("Exception in " + label + ":\n" + exception + " at " + rmpClassName + "." + rmpMethodName + "(" + rmpLineNumber + ")");
    }

    public void logException(Object label, Throwable exception) {
        if("".equalsIgnoreCase(String.valueOf(label))){
            StackTraceElement stackTraceElement = new Exception().getStackTrace()[1];
            String[] temp = stackTraceElement.getClassName().split("\\.");
            String className = temp[temp.length - 1];
            String methodName = stackTraceElement.getMethodName();
            int lineNumber = stackTraceElement.getLineNumber();
            label = className + "." + methodName + "(" + lineNumber + ")";
        }

        String className = null;
        String methodName = null;
        int lineNumber = 0;

        // Same search as the single-argument version, so the suffix reads "null.null(0)" when no
        // frame matches.
        for (StackTraceElement stackTraceElement : exception.getStackTrace()) {
            if (stackTraceElement.getClassName().startsWith("com.calvodex.rmp.")) {
                String[] temp = stackTraceElement.getClassName().split("\\.");
                className = temp[temp.length - 1];
                methodName = stackTraceElement.getMethodName();
                lineNumber = stackTraceElement.getLineNumber();
                break;
            }
        }

        loggerObject.severe("Exception in " + label + ":\n" + exception + " at " + className + "." + methodName + "(" + lineNumber + ")");
    }

    public void logAPICall(String... message) {
        StackTraceElement stackTraceElement = new Exception().getStackTrace()[1];
        String[] temp = stackTraceElement.getClassName().split("\\.");
        String className = temp[temp.length - 1];
        String methodName = stackTraceElement.getMethodName();
        int lineNumber = stackTraceElement.getLineNumber();
        loggerObject.info("API Called: " + className + "." + methodName + "(" + lineNumber + ")" + (message.length > 0 ? ": " + String.join(", ", message) : ""));
    }

    public void logAPICompletion(String... message) {
        StackTraceElement stackTraceElement = new Exception().getStackTrace()[1];
        String[] temp = stackTraceElement.getClassName().split("\\.");
        String className = temp[temp.length - 1];
        String methodName = stackTraceElement.getMethodName();
        int lineNumber = stackTraceElement.getLineNumber();
        loggerObject.info("API Call Completed: " + className + "." + methodName + "(" + lineNumber + ")" + (message.length > 0 ? ": " + String.join(", ", message) : ""));
    }

    public void logInfo(String... message) {
        StackTraceElement stackTraceElement = new Exception().getStackTrace()[1];
        String[] temp = stackTraceElement.getClassName().split("\\.");
        String className = temp[temp.length - 1];
        String methodName = stackTraceElement.getMethodName();
        int lineNumber = stackTraceElement.getLineNumber();
        loggerObject.info(className + "." + methodName + "(" + lineNumber + ")" + (message.length > 0 ? ": " + String.join(", ", message) : ""));
    }

    public void logSevere(String... message) {
        StackTraceElement stackTraceElement = new Exception().getStackTrace()[1];
        String[] temp = stackTraceElement.getClassName().split("\\.");
        String className = temp[temp.length - 1];
        String methodName = stackTraceElement.getMethodName();
        int lineNumber = stackTraceElement.getLineNumber();
        loggerObject.severe(className + "." + methodName + "(" + lineNumber + ")" + (message.length > 0 ? ": " + String.join(", ", message) : ""));
    }

    public void logMessage(String level, String... message) {
        String msg = message.length > 0 ? String.join(", ", message) : "";
        // The match is exact and case-sensitive, so only "severe" logs at severe; "SEVERE" or any
        // other level logs at info, without a caller prefix.
        if (level.equals("severe")) {
            loggerObject.severe(msg);
        } else {
            loggerObject.info(msg);
        }
    }
}
