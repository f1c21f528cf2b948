/*
 * Holds the output and error text of one command and its exit status; both texts are fixed when
 * the object is built, while the status can still be changed through its setter.
 */
package com.calvodex.ads.fw.agent.installation;

/**
 * What a command printed and how it ended.
 */
public class ProcessResponse {

    private final String outputstream;
    private final String errorstream;
    private int processStatus;

    public ProcessResponse(String outputstream, String errorstream, int processStatus) {
        // Null texts are stored as empty strings, so neither getter returns null.
        this.outputstream = outputstream == null ? "" : outputstream;
        this.errorstream = errorstream == null ? "" : errorstream;
        this.processStatus = processStatus;
    }

    public String getOutputstream() {
        return outputstream;
    }

    public String getErrorstream() {
        return errorstream;
    }

    /**
     * The exit code (0 for success).
     */
    public int getProcessStatus() {
        return processStatus;
    }

    public void setProcessStatus(int processStatus) {
        this.processStatus = processStatus;
    }

    @Override
    public String toString() {
        return "ProcessResponse[status=" + processStatus + "]";
    }
}
