package com.calvodex.ela.server.common.io.file.parser;

/**
 * Where the reading of one log file stopped: its last line, the lines read and the bytes read.
 */
public class FileDetailsBean {

    private final String fileName;
    private String lastLine;
    private Long lineCount;
    private Long fileSize;

    public FileDetailsBean(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getLastLine() {
        return lastLine;
    }

    public void setLastLine(String lastLine) {
        this.lastLine = lastLine;
    }

    public Long getLineCount() {
        return lineCount;
    }

    public void setLineCount(Long lineCount) {
        this.lineCount = lineCount;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }
}
