package com.calvodex.ela.server.application.webserver.iis;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.io.file.parser.FileParser;
import com.calvodex.ela.server.importlog.ImportFile;
import com.calvodex.ela.server.importlog.LogProperties;

/**
 * Properties of one IIS site log file to collect, with the parser that reads it.
 */
public class IISLogProperties extends LogProperties {

    private FileParser fileParser;

    public IISLogProperties(ImportFile importFile) throws BaseStatusCode {
        super(importFile);
    }

    public FileParser getFileParser() {
        return fileParser;
    }

    public void setFileParser(FileParser fileParser) {
        this.fileParser = fileParser;
    }
}
