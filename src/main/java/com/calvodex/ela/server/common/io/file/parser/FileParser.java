/*
 * Parses one log file, and optionally its sibling files picked out by dynamic file-name patterns,
 * and hands each extracted line to an ExtractedResultListener. parseFile calls initialProcessor
 * first, then processLog for each file, then closeProcessor with one FileDetailsBean per processed
 * file. processLog opens a LogBuilder, runs each line through a field extractor and passes the
 * fields to the listener's setPreExtractDetails and processResult. One LogProperties and one
 * ImportFile object are reused for all files, so their line count and read size are reset before
 * each extra file. continueExecution is checked before the sibling listing and before every line,
 * so the listener can stop the parse at either point.
 */
package com.calvodex.ela.server.common.io.file.parser;

import com.adventnet.sa.server.lc.Log;
import com.calvodex.ela.server.common.io.file.pattern.DynamicPattern;
import com.calvodex.ela.server.common.io.file.pattern.PatternUtils;
import com.calvodex.ela.server.importlog.ImportFile;
import com.calvodex.ela.server.importlog.ImportUtils;
import com.calvodex.ela.server.importlog.LogBuilder;
import com.calvodex.ela.server.importlog.LogProperties;
import com.calvodex.ela.server.importlog.parser.field.extractor.BaseFieldExtractor;
import com.calvodex.ela.server.importlog.protocols.ImportFileNameBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FileParser {
    private final ExtractedResultListener resultHandlerInterface;

    public FileParser(ExtractedResultListener resultHandlerInterface) throws Exception{
        this.resultHandlerInterface=resultHandlerInterface;
    }

    /**
     * The first file resumes after skipLine, with the line count and read size already held in
     * logProperties. Every sibling file starts from line zero. The returned list holds the first
     * file's bean first, then siblings in listing order.
     */
    public ArrayList<FileDetailsBean> parseFile(LogProperties logProperties, Long skipLine, ArrayList<DynamicPattern> dynamicPatterns) throws Exception {
        resultHandlerInterface.initialProcessor(logProperties);
        ArrayList<FileDetailsBean> fileDetailsBeans = new ArrayList<>();

        ImportFile importFile = new ImportFile(logProperties.getCompleteFilePath(), logProperties.getFileSourceType());
        importFile.setFilename(logProperties.getFileName());
        logProperties.setImportFile(importFile);
        fileDetailsBeans.add(processLog(logProperties, skipLine));

        if(resultHandlerInterface.continueExecution() && dynamicPatterns != null && dynamicPatterns.size()>0) {
            List<ImportFileNameBean> newFileNameBeanList = PatternUtils.getNewFileList(dynamicPatterns, logProperties);
            for (ImportFileNameBean fileNameBean : newFileNameBeanList) {
                // The sibling listing can include the file that was just processed, so it is
                // skipped by name to avoid reading it twice.
                if (fileNameBean.getFileName().equals(logProperties.getFileName())) {
                    continue;
                }
                importFile.setFilename(fileNameBean.getFileName());
                logProperties.setImportFile(importFile);
                // Clears the resume state from the previous file so that the sibling is read from
                // its start and its line numbers begin at one.
                logProperties.setLineCount(0l);
                logProperties.setAlreadyReadSize(null);
                fileDetailsBeans.add(processLog(logProperties, 0L));
            }
        }
        resultHandlerInterface.closeProcessor(fileDetailsBeans, logProperties);


        return fileDetailsBeans;
    }



    /**
     * Reads one file and returns its last line, final line count and read size. The count starts
     * from the builder's own line count and grows by one for every line read, whether or not the
     * line is kept. If no line is read, the last line stays as the record marker from the
     * properties.
     */
    private FileDetailsBean processLog(LogProperties personalProps, Long skipLine) throws Exception {
        String lastLine = personalProps.getRecordMarker();
        int scannedLines =0;
        FileDetailsBean fileDetailsBean = new FileDetailsBean(personalProps.getFileName());
        boolean isOpen;
        Long lineCount;

        personalProps.setSourceId(-1L);

        LogBuilder builder = new LogBuilder(personalProps);
        isOpen = builder.open();
        lineCount = builder.getLineCount();
        Iterator<?> iterator = builder.iterator();
        BaseFieldExtractor baseFieldExtractor = ExtractedResultListener.getFieldExtractor(personalProps.getLogFormatId(), builder);
        baseFieldExtractor.setTimeZone(personalProps.getTimeZone());

        // The per-file hook runs after the builder is open and the extractor is built, but before
        // any line is read.
        resultHandlerInterface.forEachFileBean(personalProps);

        if(baseFieldExtractor != null) {
            while (resultHandlerInterface.continueExecution() && isOpen && iterator.hasNext()) {
                String line = iterator.next().toString();
                // lineCount is the absolute line position across resumed reads, while scannedLines
                // counts only the lines read in this call. For example, resuming at 100 and
                // reading 3 lines gives 103 and 3.
                lineCount++;
                scannedLines++;
                lastLine = line;

                if (line == null) {
                    continue;
                }

                // A fresh map per line keeps fields from one line out of the next. The pre-extract
                // hook may add fields first.
                Map<String, Object> extractedFields = new Log();
                resultHandlerInterface.setPreExtractDetails(extractedFields, builder, personalProps);
                // Records the size after the pre-extract hook, so that fields added by the
                // listener are not counted as extracted ones in the skip test below.
                int beforeExtractSize = extractedFields.size();


                baseFieldExtractor.extractFields(extractedFields, line);

                // Skip lines that yielded no fields and carry no content, or that the extractor flagged
                if (extractedFields.size() == beforeExtractSize && !ImportUtils.hasAlphanumericCharacter(lastLine) || (extractedFields.containsKey("SKIP_THIS_LOG") && extractedFields.get("SKIP_THIS_LOG").equals("1") )) {
                    continue;
                }

                // Set after extraction, so the raw text replaces any RAWLOG value the extractor
                // produced.
                extractedFields.put("RAWLOG", lastLine);


                // The properties carry the count up to and including this line when the listener
                // receives it.
                personalProps.setLineCount(lineCount);
                resultHandlerInterface.processResult(extractedFields, builder, personalProps,scannedLines);

            }
            // Copies the extractor's header line back into the properties once all lines have been
            // read.
            personalProps.setHeaderLine(baseFieldExtractor.getHeaderLine());
        }

        fileDetailsBean.setLastLine(lastLine);
        fileDetailsBean.setLineCount(lineCount);
        fileDetailsBean.setFileSize(personalProps.getAlreadyReadSize());

        // The builder is closed only after the bean has read the final read size from the
        // properties.
        builder.close();

        return fileDetailsBean;}
    public ExtractedResultListener getResultHandlerInterface() {
        return resultHandlerInterface;
    }
}
