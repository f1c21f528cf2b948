/*
 * Defines the callbacks a FileParser calls while it reads log files: a hook once before any file,
 * a hook per file before its lines, a pre-extract hook and a result hook for each kept line, a
 * close hook over all file summaries, and a stop check. The defaults return null or true, so an
 * implementer must write only the two per-line methods.
 */
package com.calvodex.ela.server.common.io.file.parser;

import com.calvodex.ela.server.importlog.LogBuilder;
import com.calvodex.ela.server.importlog.LogProperties;
import com.calvodex.ela.server.importlog.parser.field.extractor.BaseFieldExtractor;
import com.calvodex.ela.server.importlog.parser.field.extractor.LogFieldExtractor;

import java.util.ArrayList;
import java.util.Map;

public interface ExtractedResultListener {

    default Object initialProcessor(LogProperties logProperties) throws Exception {
        return null;
    }

    default Object forEachFileBean(LogProperties personalProps) throws Exception {
        return null;
    }

    /**
     * Builds a LogFieldExtractor for the format id, seeded with the builder's header line, or with
     * no header when the builder is null.
     */
    static BaseFieldExtractor getFieldExtractor(Long formatId, LogBuilder builder) throws Exception {
        String headerLine = builder != null ? builder.getHeaderLine() : null;
        BaseFieldExtractor fieldExtractor = new LogFieldExtractor(formatId, headerLine);

        return fieldExtractor;
    }

    void setPreExtractDetails(Map<String, Object> extractedFields, LogBuilder builder, LogProperties logProperties);


    void processResult(Map<String, Object> extractedFields, LogBuilder builder, LogProperties logProperties, int lineCount);

    default boolean closeProcessor(ArrayList<FileDetailsBean> fileDetailsBeans, LogProperties personalProps) throws Exception {
        return true;
    }

    default boolean continueExecution() {
        return true;
    }
}
