/*
 * Reads queued IIS log files and feeds each one to its FileParser, asking IISUtil after each parse
 * for the audit's current file name so that file rotation is followed. Rotation type 1 parses the
 * file once. Type 2 loops, switching the ImportFile name and reloading the already-read line count
 * whenever that name changes. It reads over SMB when the import protocol bean has a username, and
 * through java.io.File otherwise. Failures are mapped to audit status codes, and the audit is then
 * removed from IISLogManager's live list.
 */
package com.calvodex.ela.server.application.webserver.iis.processor;

import com.hierynomus.mssmb2.SMBApiException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.application.webserver.iis.IISLogCollector;
import com.calvodex.ela.server.application.webserver.iis.IISLogManager;
import com.calvodex.ela.server.application.webserver.iis.IISLogProperties;
import com.calvodex.ela.server.application.webserver.iis.IISUtil;
import com.calvodex.ela.server.common.io.file.parser.FileParser;
import com.calvodex.ela.server.common.io.file.pattern.DynamicPattern;
import com.calvodex.ela.server.common.smb.SMBObject;
import com.calvodex.ela.server.importlog.ImportFile;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolBean;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolUtils;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.executors.processor.ConcurrentQueueProcessor;
import com.calvodex.itsf.common.executors.queue.ConcurrentQueue;

import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.common.Strings;

public class IISLogProcessor extends ConcurrentQueueProcessor<IISLogProperties> {

    private static final Logger LOGGER = Logger.getLogger(IISLogProcessor.class.getName());

    public IISLogProcessor(ConcurrentQueue<IISLogProperties> queue) {
        super(queue);
    }

    @Override
    public void process(IISLogProperties logProperty) {

        LOGGER.log(Level.INFO, "Processing : {0}, from {1}", new Object[]{logProperty.getCompleteFilePath(), logProperty.getAttachedDeviceName()});
        FileParser fileParser = logProperty.getFileParser();
        // The parser's result handler must be an IISLogCollector. These reads sit outside the try,
        // so a failure here skips the status handling and the live-list removal.
        IISLogCollector collector = (IISLogCollector) fileParser.getResultHandlerInterface();
        Long rotationType = collector.getRotationType();

        Long alreadyReadCount = logProperty.getLineCount();            //Previous Line count
        ArrayList<DynamicPattern> dynamicPatterns = logProperty.getDynamicPatternDetails().getDynamicPatterns();
        String filePath = logProperty.getCompleteFilePath();
        Long maxFileSize = logProperty.getSize();
        Long auditId = collector.getAuditId();

            String deviceName = logProperty.getAttachedDeviceName();
            String deviceIp;
            try {
                // An unresolvable device name is kept as-is in place of an address.
                deviceIp = InetAddress.getByName(deviceName).getHostAddress();
            } catch (UnknownHostException e) {
                deviceIp = deviceName;
            }
           
            try {
                
                //ImportFile object is used to switch to the new file name
                ImportFile importFile = new ImportFile(logProperty.getCompleteFilePath(), 0);
                
                // rotationType is a boxed Long, so a null value throws NullPointerException here
                // and ends in the generic handler with status 12197. Any value other than 1 or 2
                // parses nothing.
                if (rotationType == 1L) {

                    fileParser.parseFile(logProperty, alreadyReadCount, dynamicPatterns);
                 
                } else if (rotationType == 2L) {

                    // prevFile holds the name last parsed, and is compared with IISUtil's current
                    // name for this audit after every parse.
                    String prevFile = logProperty.getFileName();

                    ImportProtocolUtils.isIpAddressLocal(deviceIp);

                    if(!Strings.isNullOrEmpty(logProperty.getImportProtocolBean().getUsername()))
                    {
                        /**
                         * Read the remote file over SMB with the configured credentials.
                         */
                        boolean isNotChanged = true;
                        ImportProtocolBean importProtocolBean = logProperty.getImportProtocolBean();
                        // The credential is built for the device from the bean's own username and
                        // password.
                        HostCredential credential = HostCredentialHandler.getCustomCredential(deviceName, importProtocolBean.getUsername(), importProtocolBean.getPassword());

                        Long fileSize = 0L;
                        String pathOfFile = logProperty.getCompleteFilePath();
                        SMBObject smbObject = new SMBObject(credential);
                        // A size of 0 skips parsing entirely, and the loop ends after one pass.
                        fileSize = smbObject.getFileSize(pathOfFile);

                        // The loop repeats only after a file switch, so the new file is parsed
                        // from its stored line count. It stops once the name stops changing or
                        // IISUtil returns null.
                        do {
                            if (fileSize > 0L) {
            
                                fileParser.parseFile(logProperty, alreadyReadCount, dynamicPatterns);
                                                                
                                // The name comes from IISUtil by audit id, not from the file just
                                // read.
                                String fileName = IISUtil.getFileName(auditId);
                                if (fileName != null && !prevFile.equals(fileName)) {

                                    isNotChanged = false;       //File changed, reset the loop flag

                                    //Set PrevFile Name
                                    prevFile = fileName;
                                    
                                    //if the filename changes, change importFile
                                    importFile.setFilename(fileName);
                                    
                                    //change the property file name for the current setup as well
                                    logProperty.setImportFile(importFile);

                                    // The line count for the new file is loaded from IISUtil for
                                    // this audit and stored on the property, so the next parse
                                    // starts there.
                                    alreadyReadCount = IISUtil.getAlreadyReadCount(auditId);
                                    logProperty.setLineCount(alreadyReadCount);
                                    
                                    pathOfFile = logProperty.getCompleteFilePath();
                                    // The new path is read only after setImportFile, and its size
                                    // decides whether the next pass parses.
                                    fileSize = smbObject.getFileSize(pathOfFile);
                                }
                                else {
                                    isNotChanged = true;
                                }
                            }
                            else {
                                isNotChanged = true;
                            }
                        } while (isNotChanged == false);
                        // The connection is closed only after the loop ends normally.
                        smbObject.close();

                    }
                    else
                    {

                        boolean isNotChanged = true;

                        do {
                            // File.length() is 0 for a missing file. For example, with a recorded
                            // size of 500, a length of 800 takes this branch, while 500 or less
                            // takes the else branch.
                            if (new File(filePath).length() > maxFileSize) {

                                // Only this path passes the dynamic patterns and checks for a
                                // rotated file name.
                                fileParser.parseFile(logProperty, alreadyReadCount, dynamicPatterns);

                                String fileName = IISUtil.getFileName(auditId);
                                if (fileName != null && !prevFile.equals(fileName)) {

                                    isNotChanged = false;       //File changed, reset the loop flag
                                    prevFile = fileName;

                                    //if the filename changes, change propertyFile
                                    importFile.setFilename(fileName);
                                    
                                    
                                    //change the property file name for the current initial setup
                                    logProperty.setImportFile(importFile);
                   
                                    // filePath is refreshed so that the next size check measures
                                    // the switched file.
                                    filePath = logProperty.getCompleteFilePath();

                                    alreadyReadCount = IISUtil.getAlreadyReadCount(auditId);
                                    //reset the linecount associated with the importfile as well
                                    logProperty.setLineCount(alreadyReadCount);

                                }
                                else {
                                    isNotChanged = true;
                                }
                            } else {
                                // When the file has not grown past the recorded size, it is parsed
                                // once without dynamic patterns and the loop ends.
                                fileParser.parseFile(logProperty, alreadyReadCount, null);
                                isNotChanged = true;
                            }
                        } while (isNotChanged == false);
                    }
                }                 
                        
            }
            catch(BaseStatusCode statusCodeException) {

                // Codes 12033, 5000 and 7426 are stored unchanged, and any other code becomes
                // 12197. For example, 5000 is stored as 5000, and 9999 is stored as 12197.
                if (statusCodeException.getOrgStatusCode() == 12033L) {
                    IISUtil.setAuditStatus(auditId, 12033L, true);
                } else if (statusCodeException.getOrgStatusCode() == 5000L) {
                    IISUtil.setAuditStatus(auditId, 5000L, true);
                } else if (statusCodeException.getOrgStatusCode() == 7426L) {
                    IISUtil.setAuditStatus(auditId, 7426L, true);
                } else {
                    IISUtil.setAuditStatus(auditId, 12197L, true);
                }
                statusCodeException.printStackTrace();
            }
            catch (SMBApiException e) 
            {
                
                // For either listed SMB status, that value is written first. 12163 is then always
                // written after the stack trace, so every SMBApiException ends with a 12163 call.
                if(e.getStatus().getValue() == 3221225676L)
                {
                    IISUtil.setAuditStatus(auditId, 3221225676L, true);
                }
                
                else if(e.getStatus().getValue() == 3221225581L)
                {
                    IISUtil.setAuditStatus(auditId, 3221225581L, true);
                }
                e.printStackTrace();
                IISUtil.setAuditStatus(auditId , 12163L , true );
            }
            catch (ConnectException ex) {
                // A refused connection records 12163 without printing a stack trace.
                IISUtil.setAuditStatus(auditId , 12163L , true );
            } 
            catch (Exception e) {
                e.printStackTrace();
                IISUtil.setAuditStatus(auditId, 12197L, true);
            }            
       

        // This runs after the try, whether it finished or one of the handlers above caught an
        // exception. The audit id comes from the same parser and collector chain used earlier.
        IISLogManager.removeFromLiveList(((IISLogCollector) logProperty.getFileParser().getResultHandlerInterface()).getAuditId());
    }
}
