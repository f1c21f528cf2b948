/*
 * Scans one file on a file-server share against a set of data policies and records any violations
 * it finds. The constructor starts and then suspends five stopwatches, so each later phase can
 * resume and suspend its own watch and build up time. run() may impersonate for the domain;
 * otherwise it calls doDataSearch. For full scans, doDataSearch reads the path and size, builds a
 * policy broker and an entity analyzer, runs the incremental and size checks, and streams the
 * content through Tika into the broker. Its finally block then analyses the findings and either
 * sends violated files to classification or labels them "-" and queues them as incidents. Fields
 * such as policyBrokerObject, fileSize, fileMimeType and filePathObj are filled in step by step
 * across these calls, so the order of the calls matters.
 */
package com.calvodex.fap.common.server.datasearch;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.datarepository.DRQuery;
import com.calvodex.dataengine.controller.view.DEParams;
import com.calvodex.dsp.riskanalysis.RAConstants;
import com.calvodex.dsp.riskanalysis.analyzer.RAEntityAnalyzer;
import com.calvodex.dsp.riskanalysis.analyzer.RAEntityFindings;
import com.calvodex.dsp.riskanalysis.analyzer.RAShareFileAnalyzer;
import com.calvodex.dsp.riskanalysis.classification.functions.fileattributes.FileClassificationManagerImpl;
import com.calvodex.dsp.riskanalysis.classification.functions.repository.FileScanRepository;
import com.calvodex.dsp.riskanalysis.classification.functions.repository.FileScanResourceRepoImpl;
import com.calvodex.dsp.riskanalysis.classification.objects.FiletoClassifyInfo;
import com.calvodex.dsp.riskanalysis.component.eventprocess.RAEventProcessing;
import com.calvodex.dsp.riskanalysis.datasearch.ExecutionThreadHandler;
import com.calvodex.dsp.riskanalysis.scan.RATika;
import com.calvodex.dsp.riskanalysis.scan.validator.FileScanValidator;
import com.calvodex.dsp.riskanalysis.schedule.RAExecutionHandler;
import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.common.server.datasearch.tika.DspTikaLinkContentHandler;
import com.calvodex.fap.common.server.datasearch.tika.FapTikaContentHandler;
import com.calvodex.fap.common.server.dlp.DLPScheduleUtil;
import com.calvodex.fap.common.server.dlp.ExclusionSatisfiedException;
import com.calvodex.fap.common.server.dlp.FilePolicyBroker;
import com.calvodex.fap.common.server.dlp.Policy;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.tika.Tika;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.microsoft.OfficeParserConfig;
import org.apache.tika.parser.ocr.TesseractOCRConfig;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.WriteOutContentHandler;
import org.json.JSONArray;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FileSearchTask implements SearchTask {

    private static Logger logger = Logger.getLogger("RAScanLogger");
    private String filename;
    /**
     * Starts as null, is set to "" by the constructor, and is later overwritten by detection in
     * parse and then in initiateTikaProcess. An empty or undetected type is never a key of
     * CLASSIFICATION_SUPPORTING_TYPES.
     */
    private String fileMimeType = null;
    private HashMap<String, Object> entityDetails;
    private ArrayList<Policy> policies;
    private Long domainId;
    private Long threadId;
    private RAExecutionHandler taskExectionHandler = null;
    /**
     * Passed unchanged to every analyzer built here, so the analyzers share this map across the
     * task.
     */
    private HashMap<Long, HashMap<String, Long>> policyViolationStats = null;
    /**
     * Only RAConstants.ScanType.FULL_SCAN takes the full path in doDataSearch; any other value
     * goes to doSpecialDataSearch.
     */
    private int scanType = 0;

    /**
     * Each watch times one phase. This one covers the path and size lookup, MIME detection and
     * opening the stream; parsingWatch covers parser.parse; the other three are handed to the
     * broker and the analyzer, which time their own phases.
     */
    private StopWatch networkIOAndParsingWatch = new StopWatch();
    private StopWatch parsingWatch = new StopWatch();
    private StopWatch patternMatchWatch = new StopWatch();
    private StopWatch dataStoreExecWatch = new StopWatch();
    private StopWatch entityAnalysisWatch = new StopWatch();

    /**
     * Only the keys are checked here. For example, a violated file detected as
     * "application/msword" is sent to classification, while "text/plain" is not a key, so its
     * incidents are labelled "-" and queued directly.
     */
    private static final Map<String, String> CLASSIFICATION_SUPPORTING_TYPES = Collections
            .unmodifiableMap(new HashMap<String, String>() {
                {
                    put("application/pdf", "pdf-document");
                    put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "excel-document");
                    put("application/vnd.openxmlformats-officedocument.spreadsheetml.template", "excel-document");
                    put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "word-document");
                    put("application/vnd.ms-excel", "excel-document");
                    put("application/vnd.ms-excel.sheet.macroenabled.12", "excel-document");
                    put("application/vnd.ms-excel.template.macroenabled.12", "excel-document");
                    put("application/vnd.ms-excel.addin.macroenabled.12", "excel-document");
                    put("application/vnd.ms-excel.sheet.binary.macroenabled.12", "excel-document");
                    put("application/msword", "word-document");
                }
            });

    /**
     * Takes the policies from the execution handler, so every task built from one handler shares
     * the same policy list.
     */
    public FileSearchTask(String fileName, HashMap<String, Object> entityDetails, Long domainId, RAExecutionHandler executionHandler, HashMap<Long, HashMap<String, Long>> policyViolationStats, int scanType) {
        this.filename = fileName;
        this.domainId = domainId;
        this.policies = executionHandler.getPolicies();
        this.taskExectionHandler = executionHandler;
        this.policyViolationStats = policyViolationStats;
        this.entityDetails = entityDetails;
        this.scanType = scanType;
        this.fileMimeType = "";
        // A commons-lang3 StopWatch must be running before suspend() and suspended before
        // resume(). Starting and then suspending each watch leaves it at zero and ready for the
        // first resume in whichever phase comes first.
        networkIOAndParsingWatch.start();
        networkIOAndParsingWatch.suspend();
        parsingWatch.start();
        parsingWatch.suspend();
        patternMatchWatch.start();
        patternMatchWatch.suspend();
        dataStoreExecWatch.start();
        dataStoreExecWatch.suspend();
        entityAnalysisWatch.start();
        entityAnalysisWatch.suspend();
    }

    @Override
    public String getFileName() {
        return this.filename;
    }

    @Override
    public ArrayList<Policy> getPolicies() {
        return this.policies;
    }

    /**
     * Returns the domain id, not a file or task id.
     */
    @Override
    public Long getId() {
        return this.domainId;
    }

    @Override
    public boolean isFileServer() {
        return true;
    }

    @Override
    public RAExecutionHandler getTaskExecutionHandler() {
        return this.taskExectionHandler;
    }

    @Override
    public void run() {
        try {
            // resume() throws IllegalStateException when the watch is not suspended. The catch
            // keeps that from stopping the scan.
            try {
                networkIOAndParsingWatch.resume();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The thread id, paired with domainId, decides whether this worker thread must
            // impersonate before it touches the share.
            this.threadId = Thread.currentThread().getId();

            // When impersonation is needed, the task is passed to
            // ADHandler.impersonateForFileSearch rather than calling doDataSearch here. The
            // thread-to-domain mapping is recorded only after that call returns.
            if (ExecutionThreadHandler.getHandler().needImpersonateForThread(this.threadId, this.domainId)) {
                logger.log(Level.INFO, "Impersonating for thread - " + this.threadId + " domain - " + this.domainId);
                ADHandler.impersonateForFileSearch(this.domainId, this);
                ExecutionThreadHandler.getHandler().addThreadDomainMapping(this.threadId, this.domainId);
            } else {
                doDataSearch();
            }
            // Reached only when no exception escaped, so a completed entity clears any earlier
            // unreachable state on the handler.
            taskExectionHandler.setIsUnReachableFlag(false);
        } catch (Exception e) {
            // Only a message containing the "8007203a" marker sets the unreachable flag.
            // Exceptions with any other non-null message end here with no log entry, and
            // null-message exceptions are logged as errors.
            if(e.getMessage() != null) {
                if(e.getMessage().contains("8007203a")) {
                    taskExectionHandler.setIsUnReachableFlag(true);
                    logger.log(Level.SEVERE, "Share unreachable while accessing the entity: " + getFileName());
                }
            }
            else {
                logger.log(Level.SEVERE, "Error for the entity: " + getFileName());
                logger.log(Level.INFO, "Exception while processing FileSearchTask", e);
            }
        }
    }

    /**
     * Returns true, meaning scan the file, on a rescan or when the schedule's last read time is
     * zero. Otherwise it uses the later of the modification and creation times. Example: modified
     * 1000, created 1500, last read 1200 gives 1500 ≥ 1200, so true. Any exception also gives
     * true, so the file is scanned rather than skipped. filePathObj must already be set by
     * constructFileObject.
     */
    private boolean isPassedIncrementalCheck() {
        try {
            if (this.taskExectionHandler.isRescan()) {
                return true;
            }
            if (this.taskExectionHandler.scheduleLastReadTime() == 0) {
                return true;
            }
            BasicFileAttributes fileAttr = Files.readAttributes(filePathObj, BasicFileAttributes.class);
            Long actualLastModified = fileAttr.lastModifiedTime().toMillis();
            if (fileAttr.creationTime().toMillis() > actualLastModified) {
                actualLastModified = fileAttr.creationTime().toMillis();
            }
            if (actualLastModified >= this.taskExectionHandler.scheduleLastReadTime()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Per-file state filled in by doDataSearch or doSpecialDataSearch. policyBrokerObject is
     * cleared at the end of each search.
     */
    private FilePolicyBroker policyBrokerObject = null;
    private File file = null;
    private Long fileSize = null;
    private String fileOwner = null;
    private RAShareFileAnalyzer fileAnalyzer = null;
    private Path filePathObj;
    private int dataSource = RAConstants.DataSource.FILE_SERVER_SHARE;

    /**
     * Non-full scans leave early. For full scans, the flags below are declared before the try so
     * that the finally block can report them whatever path was taken.
     */
    public void doDataSearch() {
        if(this.scanType != RAConstants.ScanType.FULL_SCAN) {
            doSpecialDataSearch();
            return;
        }
        boolean isFileNeedsSearch = false;
        boolean isSkippedBasedOnSize = false;
        try {
            // Files.size throws NoSuchFileException, an IOException, for a missing path, so a
            // vanished file reaches the IOException branch.
            constructFileObject();
            // Stops I/O timing after the size lookup; initiateTikaProcess resumes it around
            // detection and opening the stream.
            networkIOAndParsingWatch.suspend();
            constructPolicyBrokerObject();
            constructEntityAnalyzerObject();
            // Registers the entity as started before any check. The finally block sends
            // entityExecutionFinished only when this registration took effect.
            this.taskExectionHandler.entityExecutionStarted(RAConstants.DataSource.FILE_SERVER_SHARE, this.policyBrokerObject, this.entityDetails);
            isFileNeedsSearch = isPassedIncrementalCheck();
            // Zero-byte files and files that fail the incremental check are not parsed, but they
            // still pass through the finally block with isSkippedBasedOnSize left false.
            if (isFileNeedsSearch && fileSize > 0) {
                isSkippedBasedOnSize = parse();
            }
        } catch (FileNotFoundException e) {
            logger.log(Level.INFO, "FileNotFoundException for " + this.filename);
            policyBrokerObject = null;
            return;
        } catch (IOException e) {
            logger.log(Level.INFO, "IOException for " + this.filename);
            policyBrokerObject = null;
            return;
        } catch (TikaException e) {
            logger.log(Level.INFO, "TikaException for " + this.filename+" , Exception - "+e);
            return;
        } catch (OutOfMemoryError e) {
            logger.log(Level.INFO, "Throwable for " + this.filename+" Size:"+fileSize +" , Exception - ", e);
            updateLargeFile();
            return;
        } catch (Throwable e) {
            logger.log(Level.INFO, "Throwable for " + this.filename +" , Exception - "+e);
            return;
        } finally {
            // Runs after every outcome, including the returns in the catch blocks.
            if (taskExectionHandler.getIsEntityExecutionStarted()) {
                if (policyBrokerObject != null) {
                    // The analyzer can still be null if constructEntityAnalyzerObject failed after
                    // the broker was built. The rebuilt one gets the datastore and analysis
                    // watches but no network I/O watch.
                    if (fileAnalyzer == null) {
                        fileAnalyzer = (RAShareFileAnalyzer) RAEntityAnalyzer.getEntityAnalyzer(this.policyBrokerObject, this.policyViolationStats);
                        fileAnalyzer.setDataStoreExecWatch(dataStoreExecWatch);
                        fileAnalyzer.setEntityAnalysisWatch(entityAnalysisWatch);
                    }

                    int noOfViolations = 0;
                    RAEntityFindings response = null;
                    // Files skipped by the incremental check are not analysed but are still timed
                    // and reported finished, with isFileNeedsSearch false.
                    if(isFileNeedsSearch) {
                        response = fileAnalyzer.processEntity();

                        // Adds up violations across all policies. For example, two policies with 3
                        // and 2 violations give 5.
                        if (response != null && response.policyStats != null) {
                            for (RAEntityFindings.PolicyStats stats : response.policyStats) {
                                noOfViolations += stats.noOfViolations;
                            }
                        }
                        Boolean isViolatedFile = false;
                        if (noOfViolations > 0) {
                            isViolatedFile = true;
                            if (taskExectionHandler != null) {
                                taskExectionHandler.updateViolationCount(RAConstants.DataSource.FILE_SERVER_SHARE, noOfViolations);
                            }
                            // Supported types go to the classification manager. Every other type
                            // has its incident rows labelled "-" and queued on the incident cacher
                            // directly.
                            if (this.fileMimeType != null && CLASSIFICATION_SUPPORTING_TYPES.containsKey(this.fileMimeType)) {
                                sendClassificationRequest(response);
                            }
                            else {
                                try {
                                    updateDERecord(response, "-");
                                    RAEventProcessing.getInstance().getIncidentCacher().addEvent(response.getDEIncidentArray());
                                } catch (Exception exe) {
                                    logger.log(Level.INFO, "Exception while dumping the data of file : " + this.filename);
                                    exe.printStackTrace();
                                }
                            }
                        }
                    }
                    // getTime() on a suspended watch returns the time built up over all of its
                    // resume and suspend spans.
                    taskExectionHandler.updateModuleTimingForAnEntity(networkIOAndParsingWatch.getTime(), parsingWatch.getTime(), patternMatchWatch.getTime(), dataStoreExecWatch.getTime(), entityAnalysisWatch.getTime());
                    long totalParseTimeInMilli = networkIOAndParsingWatch.getTime() + parsingWatch.getTime();
                    // toMinutes truncates, so only runs of five minutes or more are logged.
                    // 299,999 ms gives 4 and is not logged; 300,000 ms gives 5 and is logged.
                    long totalParseTimeInMin = TimeUnit.MILLISECONDS.toMinutes(totalParseTimeInMilli);
                    if (totalParseTimeInMin > 4) {
                        logger.log(Level.INFO, "File Total Parse Time log FileName : " + this.filename + ", timeTaken in mills: " + totalParseTimeInMilli + ", timeTaken in min: " + totalParseTimeInMin + ", fileSize in bytes: " + fileSize);
                    }
                }
                taskExectionHandler.entityExecutionFinished(RAConstants.DataSource.FILE_SERVER_SHARE, filename,
                        isFileNeedsSearch, isSkippedBasedOnSize, fileSize);
                // Clears the broker so this task object keeps no per-file state after reporting.
                policyBrokerObject = null;
            }
        }
    }

    private Integer bufferArraySize = 0x80000;

    /**
     * Stores the path, the broker's file type, the size and an interim flag as one
     * RAOOMErrorTracker row. It needs policyBrokerObject to be set; any failure is logged and not
     * rethrown.
     */
    public void updateLargeFile(){
        try{
            DataObject dObjOOM = new WritableDataObject();
            Row rowOOM = new Row("RAOOMErrorTracker");
            rowOOM.set("LOCATION", filename);
            rowOOM.set("FILE_TYPE",policyBrokerObject.getFileType());
            rowOOM.set("FILE_SIZE", fileSize);
            rowOOM.set("IN_INTERIM_TABLE",true);
            dObjOOM.addRow(rowOOM);
            CommonUtil.getPersistence().add(dObjOOM);
        }catch(Exception e){
            logger.log(Level.SEVERE,"Error while updating OOM data:");
            e.printStackTrace();
        }
    }

    /**
     * Sets filePathObj, which isPassedIncrementalCheck reads, and fileSize, which the size checks
     * read, then reports the size to the handler.
     */
    private void constructFileObject() throws Exception {
        this.filePathObj = Paths.get(this.filename);
        fileSize = Files.size(filePathObj);
        this.taskExectionHandler.updateEntitySize(RAConstants.DataSource.FILE_SERVER_SHARE, this.fileSize);
    }

    private void constructPolicyBrokerObject() throws Exception {
        // fileOwner is passed as null; nothing in this class assigns it.
        this.policyBrokerObject = FilePolicyBroker.getInstance(this.filename, policies, this.dataSource, fileOwner);
        this.policyBrokerObject.setPatternMatchWatch(patternMatchWatch);
        // The broker's network I/O watch is parsingWatch, the same watch that initiateTikaProcess
        // resumes around parser.parse.
        this.policyBrokerObject.setNetworkIOWatch(parsingWatch);
        this.policyBrokerObject.setDomainId(this.domainId);
        this.policyBrokerObject.setSize(fileSize);
        // Called only after the watches, domain and size are set on the broker.
        this.policyBrokerObject.performExecutionStartActions();
    }

    /**
     * Needs policyBrokerObject, so it must run after constructPolicyBrokerObject.
     */
    private void constructEntityAnalyzerObject() throws Exception {
        this.fileAnalyzer = (RAShareFileAnalyzer) RAEntityAnalyzer.getEntityAnalyzer(this.policyBrokerObject, this.policyViolationStats);
        this.fileAnalyzer.setNetworkIOWatch(networkIOAndParsingWatch);
        this.fileAnalyzer.setDataStoreExecWatch(dataStoreExecWatch);
        this.fileAnalyzer.setEntityAnalysisWatch(entityAnalysisWatch);
    }

    /**
     * Each incident is itself a JSONArray. put(index, value) writes the label at the
     * CLASSIFICATION_LABEL position and pads shorter arrays with nulls. The findings are changed
     * in place, so the array later passed to addEvent carries the label.
     */
    public void updateDERecord(RAEntityFindings findings, String labelName) throws Exception{
        JSONArray array = findings.getDEIncidentArray();
        for (int i = 0; i < array.length(); i++) {
            JSONArray eachData = (JSONArray) array.get(i);
            eachData.put(RAConstants.RaIncidents.CLASSIFICATION_LABEL, labelName);

        }
    }

    /**
     * Does nothing when there are no findings. Failures in classification are printed, and the
     * incidents are not queued by the "-" route instead.
     */
    private void sendClassificationRequest(RAEntityFindings response) {
        if (response != null && response.policyStats != null) {
            FileScanRepository fileScanRepository = FileScanResourceRepoImpl.getInstance();
            try {
                FiletoClassifyInfo fileClassifyInfo = new FiletoClassifyInfo();
                fileClassifyInfo.setDomainId(this.domainId);
                fileClassifyInfo.setPolicyBroker(policyBrokerObject);
                fileClassifyInfo.setFileTypeSource(fileScanRepository.getFileScanSourceByName("FILE_SHARE"));
                fileClassifyInfo.setFileName(policyBrokerObject.getFullEntityName());
                fileClassifyInfo.setRaEntityFindings(response);
                fileClassifyInfo.setMimeType(this.fileMimeType);

                FileClassificationManagerImpl classificationImpl = new FileClassificationManagerImpl(fileClassifyInfo);
                classificationImpl.classifyFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Detection here runs on the File and overwrites the type that parse set through
     * RATika.detect.
     */
    private void initiateTikaProcess() throws Exception {
        Tika tika = new Tika();
        Metadata metadata = new Metadata();
        // The I/O watch covers only detection and opening the stream; the parse itself is timed by
        // parsingWatch.
        networkIOAndParsingWatch.resume();
        file = new File(filename);
        this.fileMimeType = tika.detect(file);
        InputStream stream = TikaInputStream.get(file, metadata);
        networkIOAndParsingWatch.suspend();
        DefaultHandler contentHandler;
        // Both handlers receive the broker, which is how the parsed text reaches pattern matching.
        // The link handler is chosen only when link parsing is on in the schedule settings.
        if(DLPScheduleUtil.getIsParseLinks()) {
            contentHandler = new DspTikaLinkContentHandler(this.filename, this.policyBrokerObject);
        } else {
            contentHandler = new FapTikaContentHandler(this.filename, this.policyBrokerObject);
        }
        // A write limit of -1 removes the character cap, so the whole document body is passed to
        // the content handler.
        WriteOutContentHandler handler = new WriteOutContentHandler(contentHandler,-1);
        //Instantiate the parser
        try {
            ParseContext context = new ParseContext();
            //Disabling OCR parsing
            TesseractOCRConfig tesseractConfig = new TesseractOCRConfig();
            // Turns off Tesseract OCR, so images inside the file add no text.
            tesseractConfig.setSkipOcr(true);
            context.set(TesseractOCRConfig.class, tesseractConfig);
            Parser parser = tika.getParser();

            // These branches choose Office extraction options by MIME type. Only the final else
            // puts the Parser into the context, which Tika uses to parse embedded documents.
            if (fileMimeType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
                OfficeParserConfig officeParser = new OfficeParserConfig();
                officeParser.setUseSAXDocxExtractor(true);
                context.set(org.apache.tika.parser.microsoft.OfficeParserConfig.class, officeParser);
            }
            else if (fileMimeType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
                OfficeParserConfig officeParser = new OfficeParserConfig();
                officeParser.setUseSAXPptxExtractor(true);
                context.set(org.apache.tika.parser.microsoft.OfficeParserConfig.class, officeParser);
            }
            else if(fileMimeType.equalsIgnoreCase("application/vnd.ms-word.document.macroenabled.12")  || fileMimeType.equalsIgnoreCase("application/vnd.ms-excel.sheet.macroenabled.12")) {
                //Parse macro data
                OfficeParserConfig officeParser = new OfficeParserConfig();
                officeParser.setExtractMacros(true);
                context.set(org.apache.tika.parser.microsoft.OfficeParserConfig.class, officeParser);
            }
            else
            context.set(Parser.class, parser);

            // Resumed as late as possible so that parsingWatch times only parser.parse; the
            // finally block suspends it.
            parsingWatch.resume();
            parser.parse(stream, new BodyContentHandler(handler), metadata, context);
        } catch (SAXException e) {
            contentHandler.endDocument();
        } catch (Exception ex) {
            contentHandler.endDocument();
            throw ex;
        } catch (Throwable ex) {
            contentHandler.endDocument();
            throw ex;
        } finally {
            // The stream is closed on every path once it has been opened.
            stream.close();
            parsingWatch.suspend();
        }
    }


    /**
     * A reduced path. It sends no entity start or finish notices, does no incremental check, gives
     * no watches to the broker and reports no timing. parse is called even for zero-byte files.
     */
    public void doSpecialDataSearch() {
        // This local shadows the fileAnalyzer field, which stays untouched here.
        RAShareFileAnalyzer fileAnalyzer = null;
        try {
            int dataSource = RAConstants.DataSource.FILE_SERVER_SHARE;
            filePathObj = Paths.get(this.filename);
            fileSize = Files.size(filePathObj);
            // Suspends the I/O watch that run() resumed, matching the full-scan path.
            networkIOAndParsingWatch.suspend();
            policyBrokerObject = FilePolicyBroker.getInstance(this.filename, policies, dataSource, fileOwner);
            policyBrokerObject.setDomainId(this.domainId);
            policyBrokerObject.setSize(fileSize);
            fileAnalyzer = (RAShareFileAnalyzer) RAEntityAnalyzer.getEntityAnalyzer(this.policyBrokerObject, this.policyViolationStats);
            parse();
        } catch (FileNotFoundException e) {
            logger.log(Level.INFO, "In SpecialDataSearch FileNotFoundException for " + this.filename);

        } catch (IOException e) {
            logger.log(Level.INFO, "In SpecialDataSearch IOException for " + this.filename);

        } catch (TikaException e) {
            logger.log(Level.INFO, "In SpecialDataSearch TikaException for " + this.filename + " , Exception - " + e);

        } catch (OutOfMemoryError e) {
            logger.log(Level.INFO, "Throwable for " + this.filename + " Size:" + fileSize + " , Exception - ", e);
            updateLargeFile();

        } catch (Throwable e) {
            logger.log(Level.INFO, "In SpecialDataSearch Throwable for " + this.filename + " , Exception - " + e);

        } finally {
            // Findings are analysed whenever a broker exists, even after a parse failure.
            // Incidents are routed exactly as in doDataSearch.
            if (policyBrokerObject != null) {
                if (fileAnalyzer == null) {
                    fileAnalyzer = (RAShareFileAnalyzer) RAEntityAnalyzer.getEntityAnalyzer(this.policyBrokerObject, this.policyViolationStats);
                }

                int noOfViolations = 0;
                RAEntityFindings response = fileAnalyzer.processEntity();

                if (response != null && response.policyStats != null) {
                    for (RAEntityFindings.PolicyStats stats : response.policyStats) {
                        noOfViolations += stats.noOfViolations;
                    }
                }
                Boolean isViolatedFile = false;
                if (noOfViolations > 0) {
                    isViolatedFile = true;
                    if (this.fileMimeType != null && CLASSIFICATION_SUPPORTING_TYPES.containsKey(this.fileMimeType)) {
                        sendClassificationRequest(response);
                    }
                    else {
                        try {
                            updateDERecord(response, "-");
                            RAEventProcessing.getInstance().getIncidentCacher().addEvent(response.getDEIncidentArray());
                        } catch (Exception exe) {
                            logger.log(Level.INFO, "Exception while dumping the data of file : " + this.filename);
                            exe.printStackTrace();
                        }
                    }
                }
            }
        }
        // Clears the broker after the finally block, so it is null for the next use of this
        // object.
        this.policyBrokerObject = null;
    }

    /**
     * Splits the path at the last backslash. "C:\dir\a.txt" gives location "C:\dir\" and name
     * "a.txt"; a path with no backslash gives an empty location and the whole path as the name.
     */
    private long getScannedTimeFromRepo(String filePath) {
        long scannedTime = 0L;
        try {
            String location = filePath.substring(0, filePath.lastIndexOf("\\") + 1);
            String fileName = filePath.substring(filePath.lastIndexOf("\\") + 1, filePath.length());
            DEParams deParams = new DEParams();
            String locationQuery = DRQuery.buildSingleQueryClauseStr("LOCATION", location, 1, false, true);
            String fileNameQuery = DRQuery.buildSingleQueryClauseStr("FILE_NAME", fileName, 1, false, true);
            // Both clauses must match, so only incidents for this exact location and file name are
            // searched.
            deParams.viw.query.search_text = locationQuery + " AND " + fileNameQuery;
            String searchQuery=deParams.viw.query.search_text;
            DRQuery drQuery = DRQuery.build(searchQuery, null, "RAIncidents");
            deParams.viw.query.obj = drQuery;
            // Sorting TIME_GENERATED descending with a page size of 1 returns only the newest
            // incident.
            deParams.viw.query.sort_col_list.add("TIME_GENERATED");
            deParams.viw.query.sort_col_order.add("DESC");
            deParams.viw.rtable.page_size=1;
            deParams.viw.rtable.row_from=1;
            // The widest possible time range, so no incident is excluded by date.
            deParams.viw.range_from=Long.MIN_VALUE;
            deParams.viw.range_to=Long.MAX_VALUE;
            ArrayList<HashMap<String, Object>> columnNamesMapList = new ArrayList<>();
            HashMap<String, Object> columnMap = new HashMap<>();
            columnMap.put("COLUMNALIAS", "TIME_GENERATED");
            columnNamesMapList.add(columnMap);
            HashMap<String, Object> deResult=(HashMap<String, Object>)DE.reportViewActions().getQueryResult(deParams,columnNamesMapList);
            Integer count=((ArrayList) deResult.get("reportList")).size();
            // Returns 0 when there is no matching incident or when any step throws.
            if(count > 0) {
                scannedTime = Long.parseLong((String) (((HashMap) ((ArrayList) deResult.get("reportList")).get(0)).get("TIME_GENERATED")));
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return scannedTime;
    }

    public String getFileMimeType(){
        return this.fileMimeType;
    }

    /**
     * Unboxes fileSize, so it needs constructFileObject or doSpecialDataSearch to have set it
     * first.
     */
    public long getFileSize() {
        return this.fileSize;
    }

    /**
     * Returns true when the file was not parsed. This happens when it is over the size limit, when
     * RATika declines it, or when an exclusion was met. It returns false after a completed Tika
     * parse; other exceptions go to the caller.
     */
    public boolean parse() throws Exception {
        boolean isSkipped = false;
        try {
            if (FileScanValidator.maxFileSizeCheck(this.fileSize)) {
                // Sets the MIME type before RATika is built with this task, which reads it back
                // through the getters.
                this.fileMimeType = RATika.detect(filename); //to set mimetype
                RATika raTika = new RATika(this);
                if(raTika.parse()) {
                    initiateTikaProcess();
                }
                else {
                    logger.log(Level.FINE, "File Parsing skipped for(due RaTika.parse return false) : " + this.filename + " , size: " + this.fileSize + " , mimeType: " + this.fileMimeType);
                    isSkipped = true;
                }
            }
            else {
                isSkipped = true;
                logger.log(Level.INFO, "File size exceeds maximum limit for checking mimetype, skipping mimetype check and file parsing. : " + filename + ", size: " + fileSize);
            }
        }
        catch (ExclusionSatisfiedException ex) {
            isSkipped = true;
            logger.log(Level.INFO, "ExclusionSatisfiedException for: " + this.filename + " , size: " + this.fileSize + " , mimeType: " + this.fileMimeType + " , Exception: " +ex.getMessage());
        }
        catch (Exception ex) {
            throw ex;
        }
        return isSkipped;
    }
}
