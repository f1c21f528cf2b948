package com.calvodex.itsf.common.discovery;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.database.DatabaseBulkUploadHandler;
import com.calvodex.itsf.common.database.actions.DataBaseReqestProcessor;
import com.calvodex.itsf.common.discovery.windows.ldap.ADQueryBase;
import com.calvodex.itsf.common.executors.processor.CommonQueueProcessor;
import com.calvodex.itsf.common.executors.queue.CommonQueueImpl;
import com.calvodex.itsf.common.executors.queue.ConcurrentQueue;
import com.calvodex.itsf.common.settings.domainconfig.workgroups.handlers.WorkgroupHandler;

import java.io.BufferedReader;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry points that build DiscoveryParameters and run a discovery either inline or on a
 * DiscoveryThread.
 */
public class DiscoveryHandler {

    private static final Logger LOGGER = Logger.getLogger(DiscoveryHandler.class.getName());


    /**
     * for start the domain discovery
     * @param isThreaded if the option is true , tries to run the discovery in backgroud
     * @throws Exception if any error occurs
     */
    public static void startDomainDiscovery( final boolean isThreaded ) throws Exception {
        final DiscoveryParameters parameters = new DiscoveryParameters();
        startDomainDiscovery(parameters, isThreaded);
    }

    /**
     * for start the domain discovery with given discovery parameters
     * @param parameters dicovery param instance
     * @param isThreaded if the option is true , tries to run the discovery in backgroud
     * @throws Exception if any error occurs
     */
    public static void startDomainDiscovery( final DiscoveryParameters parameters ,final boolean isThreaded) throws Exception{
        final Discovery dynamicClass = DiscoveryClassFactory.getInstance().getDiscoverClass(DiscoveryClassFactory.WINDOWS_DOMAINS, parameters);
        // A null trace action means a threaded run does not wait for the pre-activity, and an
        // inline run skips the status holder.
        checkAndCallDiscovery(dynamicClass, null,isThreaded);
    }

    /**
     * for start the workgroup discovery
     * @param isThreaded if the option is true , tries to run the discovery in backgroud
     * @throws Exception if any error occurs
     */
    public static void startWorkGroupDiscovery( final boolean isThreaded) throws Exception{
        final DiscoveryParameters parameters = new DiscoveryParameters();
        startWorkGroupDiscovery(parameters,isThreaded);
    }

    /**
     * for start the workgroup discovery with given discovery parameters
     * @param parameters dicovery param instance
     * @param isThreaded if the option is true , tries to run the discovery in backgroud
     * @throws Exception if any error occurs
     */
    public static void startWorkGroupDiscovery(final DiscoveryParameters parameters,final boolean isThreaded) throws Exception{
        final Discovery dynamicClass = DiscoveryClassFactory.getInstance().getDiscoverClass(DiscoveryClassFactory.WINDOWS_WORKGROUPS, parameters);
        checkAndCallDiscovery(dynamicClass,null,isThreaded);
    }

    /**
     * for start the windows object discovery
     * @param domainID domain id
     * @param isThreaded if the option is true , tries to run the discovery in backgroud
     * @param flushOldEntries if set as true , old entries in db will be flushed
     * @param criteria discovery criteria
     * @param type either DOMAIN (1) / WORKGROUP (2)
     * @throws Exception
     */
    public static void startWindowsObjectDiscovery( final String domainID, final boolean isThreaded , final boolean flushOldEntries , final int criteria , final int type) throws Exception{
        // The domainID string is resolved to domain or workgroup details before dispatch. Type 1
        // means domain, 2 means workgroup, and anything else raises status 7427.
        switch( type ){
            case 1 :
                startWindowsDomainDiscovery(ADSDomainHandler.getDomainDetails(domainID) , isThreaded , flushOldEntries , criteria );
                break;
            case 2 :
                startWindowsWorkgroupDiscovery(WorkgroupHandler.getWorkgroupDetails(domainID) , isThreaded, flushOldEntries , criteria );
                break;
            default :
                throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * for start the windows object discovery for given domain details
     * @param domainDetails domain details as JSONObject
     * @param isThreaded if the option is true , tries to run the discovery in backgroud
     * @param flushOldEntries if set as true , old entries in db will be flushed
     * @param criteria discovery criteria
     * @param type either DOMAIN (1) / WORKGROUP (2)
     * @throws Exception
     */
    public static void startWindowsObjectDiscovery( final JSONObject domainDetails, final boolean isThreaded , final boolean flushOldEntries , final int criteria , final int type) throws Exception{
        switch( type ){
            case 1 :
                startWindowsDomainDiscovery(domainDetails , isThreaded , flushOldEntries , criteria );
                break;
            case 2 :
                startWindowsWorkgroupDiscovery(domainDetails , isThreaded, flushOldEntries , criteria );
                break;
            default :
                throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * for start the windows object discovery for given domain details
     * @param domainDetails domain details as JSONObject
     * @param isThreaded if the option is true , tries to run the discovery in backgroud
     * @param flushOldEntries if set as true , old entries in db will be flushed
     * @param criteria discovery criteria
     * @param type either DOMAIN (1) / WORKGROUP (2)
     * @param uploadedFileStream buffered reader for uploaded file
     * @throws Exception
     */
    public static void startWindowsObjectDiscovery( final JSONObject domainDetails, final boolean isThreaded , final boolean flushOldEntries , final int criteria , final int type, final BufferedReader uploadedFileStream) throws Exception{
        final DiscoveryParameters parameters;
        switch( type ){
            case 1 :
                // On this domain path the file reader and bulk upload queue are attached only when
                // a file is given. startWindowsDomainDiscovery always attaches the upload queue.
                parameters = getCommonDomainDiscoveryParams(domainDetails, flushOldEntries, criteria);
                if( uploadedFileStream != null ){
                    parameters.setUploadedFileReader(uploadedFileStream);
                    /*
                    * set the instance of common queue track the objects that are successfully processed
                    * from the file
                    * and assign call back to process it
                     */
                    includeDBDependentProcess(parameters);
                }
                // Parameters are passed on as the trace action, so a threaded caller blocks until
                // the pre-activity completes.
                startWindowsCommonObjectDiscovery(parameters, isThreaded);
                break;
            case 2 :
                // The workgroup path passes the reader to the overload that attaches upload
                // handling only for a non-null reader.
                startWindowsWorkgroupDiscovery(domainDetails , isThreaded, flushOldEntries , criteria ,uploadedFileStream );
                break;
            default :
                throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * to start windows custom discovery with given parameters
     * @param parameters discovery parameters
     * @param isThreaded if set true , tries to run discovery process in background
     * @throws Exception
     */
    public static void startWindowsCustomDiscovery(final DiscoveryParameters parameters, final boolean isThreaded) throws Exception{
        final Discovery dynamicClass = DiscoveryClassFactory.getInstance().getDiscoverClass(DiscoveryClassFactory.WINDOWS_OBJECTS, parameters);
        // The caller supplies complete parameters; none of the table or query setup below is
        // applied here.
        checkAndCallDiscovery(dynamicClass, parameters,isThreaded);
    }

    /**
     * to start the windows domain discovery
     * @param domainDetails domain details as JSONObject
     * @param isThreaded if the option is true , tries to run the discovery in backgroud
     * @param flushOldEntries if set as true , old entries in db will be flushed
     * @param criteria discovery criteria
     * @throws Exception
     */
    private static void startWindowsDomainDiscovery(final JSONObject domainDetails , final boolean isThreaded , final boolean flushOldEntries , final int criteria ) throws Exception{
        /**
         * getting common obj for domain discovery
         */
        final DiscoveryParameters parameters = getCommonDomainDiscoveryParams(domainDetails, flushOldEntries, criteria);
        // set the instance of common queue track the objects that are successfully processed and assign call back to process it
        includeDBDependentProcess(parameters);
        startWindowsCommonObjectDiscovery(parameters, isThreaded);
    }

    /**
     * call controller of discovery class for start discovery process with given discovery parameters
     * @param parameters discovery parameters
     * @param isThreaded if set true , try run the process in a background job
     * @throws Exception
     */
    private static void startWindowsCommonObjectDiscovery(final DiscoveryParameters parameters , final boolean isThreaded) throws Exception {
        final Discovery dynamicClass = DiscoveryClassFactory.getInstance().getDiscoverClass(DiscoveryClassFactory.WINDOWS_OBJECTS, parameters);
        checkAndCallDiscovery(dynamicClass, parameters,isThreaded);
    }

    /**
     * will return common discovery params which used in domain discovery
     * @param domainDetails instance of domain details
     * @param flushOldEntries detrmine whether old data's need to be flush or not
     * @param criteria discovery criteria
     * @return common discovery params which used in domain discovery
     * @throws DataAccessException
     * @throws JSONException
     * @throws BaseStatusCode
     */
    public static DiscoveryParameters getCommonDomainDiscoveryParams(final JSONObject domainDetails , final boolean flushOldEntries , final int criteria ) throws DataAccessException, JSONException, BaseStatusCode {
        /**
         * getting common obj for domain discovery
         */
        final DiscoveryParameters parameters = new DiscoveryParameters();
        // getLong and getString throw JSONException if DOMAIN_ID or DOMAIN_NAME is missing. The
        // domain ID doubles as the unique criteria value.
        final Long domainID = domainDetails.getLong("DOMAIN_ID");
        parameters.setDomainName(domainDetails.getString("DOMAIN_NAME"));
        parameters.setDomainID(domainID);
        parameters.setUniqueCriteriavalue(domainID);
        // criteria selects the attribute group, the target table and the LDAP query, and is stored
        // unchanged as the discovery unique option. An unknown value throws 7427 before any
        // attributes are initialised.
        switch( criteria ){
            // computers: 1 servers, 2 workstations, 3 all computers
            case 1 :
            case 2 :
            case 3 :
                DataBaseReqestProcessor.initializeWindowsAttributes("WINDOWS_COMPUTERS", domainDetails, parameters);
                parameters.setDiscoveryUniqueOption(criteria);
                parameters.setflushOldData(flushOldEntries);
                parameters.setTableName("ELADomainComputerDetails");
                // This inner switch has no default because the outer cases allow only 1 to 3 here.
                switch( criteria ){
                    case 3 :
                        parameters.setLdapQuery(ADQueryBase.getAllComputers());
                        break;
                    case 1 :
                        parameters.setLdapQuery(ADQueryBase.getWindowsServers());
                        break;
                    case 2 :
                        parameters.setLdapQuery(ADQueryBase.getWorkstations());
                        break;
                }
                break;
            // 5 OUs, 6 containers, 7 OUs and containers
            case 6 :
            case 5 :
            case 7 :
                DataBaseReqestProcessor.initializeWindowsAttributes("WINDOWS_CONTAINERS", domainDetails, parameters);
                parameters.setDiscoveryUniqueOption(criteria);
                parameters.setflushOldData(flushOldEntries);
                parameters.setTableName("ELAOuContainerGeneralDetails");
                switch( criteria ){
                    case 5 :
                        parameters.setLdapQuery(ADQueryBase.getAllOUs());
                        break;
                    case 6 :
                        parameters.setLdapQuery(ADQueryBase.getAllContainers());
                        break;
                    case 7 :
                        parameters.setLdapQuery(ADQueryBase.getAllOUsAndContainers());
                        break;
                }
                break;
            // users
            case 101 :
            // 101 and 201 use the same table and query and differ only in the unique option
            // stored.
            case 201 :
                DataBaseReqestProcessor.initializeWindowsAttributes("WINDOWS_DOMAIN_USERS", domainDetails, parameters);
                parameters.setDiscoveryUniqueOption(criteria);
                parameters.setflushOldData(flushOldEntries);
                parameters.setTableName("ELADomainUserDetails");
                parameters.setLdapQuery(ADQueryBase.getAllUsers());
                break;
            // groups
            case 102 :
                DataBaseReqestProcessor.initializeWindowsAttributes("WINDOWS_DOMAIN_GROUPS", domainDetails, parameters);
                parameters.setDiscoveryUniqueOption(criteria);
                parameters.setflushOldData(flushOldEntries);
                parameters.setTableName("ELADomainGroupDetails");
                parameters.setLdapQuery(ADQueryBase.getAllGroups());
                break;
            default :
                throw BaseStatusCode.getBaseStatusCode(7427);
        }
        return parameters;
    }

    /**
     * for start windows workgroup discovery
     * @param workgroupdetails workgroup details as JSONObject
     * @param isThreaded if the option is true , tries to run the discovery in backgroud
     * @param flushOldEntries if set as true , old entries in db will be flushed
     * @param criteria discovery criteria
     * @throws Exception
     */
    private static void startWindowsWorkgroupDiscovery(final JSONObject workgroupdetails , final boolean isThreaded , final boolean flushOldEntries , final int criteria ) throws Exception{
        // In workgroup parameters the domain name field holds the workgroup name, rows are keyed
        // by WORKGROUP_ID, and setDomainID is never called.
        final DiscoveryParameters parameters = new DiscoveryParameters();
        final Long workGroupID = workgroupdetails.getLong("WORKGROUP_ID");
        parameters.setWorkGroupID(workGroupID);
        parameters.setDomainName(workgroupdetails.getString("WORKGROUP_NAME"));
        DataBaseReqestProcessor.initializeWindowsAttributes("WINDOWS_WORKGROUP_COMPUTERS", workgroupdetails, parameters);
        parameters.setDiscoveryUniqueOption(criteria);
        parameters.setflushOldData(flushOldEntries);
        parameters.setDiscoveryType(2);
        parameters.setTableName("ELAWorkgroupComputerDetails");
        parameters.setUniqueCriteriaColumnName("WORKGROUP_ID");
        //for workgroup fetch specified workgroup's Computer list
        parameters.setUniqueCriteriavalue(workGroupID);
        /*
         * set the instance of common queue track the objects that are successfully processed from the file
         * and assign call back to process it
         */
        includeDBDependentProcess(parameters);
        // The upload queue is always attached on this path, whether or not a file is involved.
        startWindowsCommonObjectDiscovery(parameters, isThreaded);
    }

    /**
     * for start windows workgroup discovery
     * @param workgroupdetails workgroup details as JSONObject
     * @param isThreaded if the option is true , tries to run the discovery in backgroud
     * @param flushOldEntries if set as true , old entries in db will be flushed
     * @param criteria discovery criteria
     * @param uploadedFileReader buffered reader for uploaded file
     * @throws Exception
     */
    private static void startWindowsWorkgroupDiscovery(final JSONObject workgroupdetails , final boolean isThreaded , final boolean flushOldEntries , final int criteria , final BufferedReader uploadedFileReader) throws Exception{
        // Unlike the overload without a reader, the flush flag and the upload queue are set only
        // when a file is given; otherwise flushOldData keeps its default.
        final DiscoveryParameters parameters = new DiscoveryParameters();
        final Long workGroupID = workgroupdetails.getLong("WORKGROUP_ID");
        parameters.setWorkGroupID(workGroupID);
        parameters.setDomainName(workgroupdetails.getString("WORKGROUP_NAME"));
        DataBaseReqestProcessor.initializeWindowsAttributes("WINDOWS_WORKGROUP_COMPUTERS", workgroupdetails, parameters);
        parameters.setDiscoveryUniqueOption(criteria);
        parameters.setDiscoveryType(2);
        parameters.setTableName("ELAWorkgroupComputerDetails");
        parameters.setUniqueCriteriaColumnName("WORKGROUP_ID");
        //for workgroup fetch specified workgroup's Computer list
        parameters.setUniqueCriteriavalue(workGroupID);
        if( uploadedFileReader != null ){
            parameters.setUploadedFileReader(uploadedFileReader);
            parameters.setflushOldData(flushOldEntries);
            /*
             * set the instance of common queue track the objects that are successfully processed
             * from the file
             * and assign call back to process it
             */
            includeDBDependentProcess(parameters);
        }
        startWindowsCommonObjectDiscovery(parameters, isThreaded);
    }


    /**
     * include db dependent process
     * @param parameters object holds the instance of various parameters of discovery task.
     */
    public static void includeDBDependentProcess(final DiscoveryParameters parameters){
        /*
         * set the instance of common queue track the objects that are successfully processed
         * from the file
         * and assign call back to process it
         */
        final ConcurrentQueue<String> queue =  new CommonQueueImpl<>();
        // Captures getTableName and getColumnOrder at this moment, so it must run after the table
        // name and attributes are set on the parameters.
        final CommonQueueProcessor<String> uploader = DatabaseBulkUploadHandler.createNewBulkUploader( queue , parameters.getTableName() , parameters.getColumnOrder() );
        // The file-processor callback and the bulk uploader share the same queue; entries the
        // callback queues are the ones the uploader sees.
        parameters.setFileProcessor( new DiscoveryFileProcessorCallBack( queue ));
        parameters.setDependentDBProcessor(uploader);
    }

    /**
     * Starts a MySQL discovery process using the specified parameters.
     *
     * <p>This method triggers a discovery process for MySQL, optionally running it in a separate thread
     * if {@code isThreaded} is set to {@code true}.</p>
     *
     * @param isThreaded whether the discovery should be executed in a separate thread
     * @param parameters the discovery parameters to be used for the discovery process
     * @return the initialized {@code Discovery} instance used for the process
     * @throws Exception if an error occurs during initialization or execution of the discovery process
     */
    public static Discovery startMySQLDiscovery(final boolean isThreaded, final DiscoveryParameters parameters) throws Exception {
        // The instance is returned so the caller can later stop it or check whether it completed.
        final Discovery dynamicClass = DiscoveryClassFactory.getInstance().getDiscoverClass(DiscoveryClassFactory.MYSQL_DISCOVERY , parameters );
        checkAndCallDiscovery(dynamicClass, null,isThreaded);
        return dynamicClass;
    }

    /**
     * for start sql servers discovery
     * @throws Exception if any error occurs
     */
    public static void startSQLServerDiscovery() throws Exception{
        // Runs with null parameters and always in the background, so the caller neither waits nor
        // gets status tracking.
        final Discovery dynamicClass = DiscoveryClassFactory.getInstance().getDiscoverClass(DiscoveryClassFactory.SQLSERVERS_DISCOVERY , null );
        checkAndCallDiscovery(dynamicClass, null,true);
    }


    /**
     * for check and call the discovery process
     * @param instance discovery instance
     * @param traceAction discovery initializer details , Such as status update to be handled, and dependent activity needs to trigger before discovery process
     * @param isThreaded if true, tries to run the process in background job
     * @throws Exception
     */
    private static void checkAndCallDiscovery(Discovery instance , DiscoveryParameters traceAction, final boolean isThreaded) throws Exception {
        if( isThreaded ){
            LOGGER.info("DiscoveryThread taking care for the request At : "+System.currentTimeMillis());
            DiscoveryThread thread = new DiscoveryThread(instance, traceAction);
            thread.setName(DiscoveryThread.class.getName());
            // Only runs started with DiscoveryParameters make the caller block until the
            // pre-activity completes.
            if (traceAction != null) { // dependent activity verification process activated only it initiates with DiscoveryParameters object
                // The flag is reset before the thread starts, so the check below sees only this
                // run's completion.
                traceAction.setPreActivityCompleted(false);
                thread.start();
                // The lock is taken after the thread starts. If the pre-activity has already
                // finished, the flag is true and the wait is skipped; otherwise await releases the
                // lock until signalled.
                traceAction.getProcessLock().lock();
                try {
                    long time = System.currentTimeMillis();
                    LOGGER.info("Started DependentActivity wait check");
                    if (!traceAction.isPreActivityCompleted()) {
                        LOGGER.info("DependentActivity not yet completed, going to wait for completion");
                        // There is no timeout, so the caller stays blocked until the thread
                        // signals this condition.
                        traceAction.getProcessWaitCondn().await();
                        LOGGER.info("DependentActivity is completed(!), released from wait block");
                    } else {
                        LOGGER.info("DependentActivity is already completed");
                    }
                    LOGGER.info("Time taken in DependentActivity verification process : " + (System.currentTimeMillis() - time));
                } finally {
                    // Unlocked in finally, so the lock is released even if await is interrupted.
                    traceAction.getProcessLock().unlock();
                }
            } else{//if No dependent activity is needed
                thread.start();
            }
        }else{
            long time = System.currentTimeMillis();
            // Inline status tracking happens only when the parameters carry a domain ID. Workgroup
            // parameters built in this class never set one.
            if( traceAction != null && traceAction.getDomainID() != null  ){
                traceAction.initDiscoveryStatusHolder();
                // For file uploads the status is neither committed nor finalized here.
                if( traceAction.getUploadedFileReader() == null ){
                    traceAction.getStatusHolder().commitStatus();
                }
                try{
                    instance.startDiscovery();
                }finally{
                    // Finalized in finally, so the status is closed even when discovery throws.
                    if( traceAction.getUploadedFileReader() == null ){
                        traceAction.getStatusHolder().finalizeStatus();
                    }
                }
            }else{
                instance.startDiscovery();
            }
            // Logged only after an inline run that returns normally.
            LOGGER.info("Total Time taken for Discovery : "+(System.currentTimeMillis()-time));
        }
    }

}
