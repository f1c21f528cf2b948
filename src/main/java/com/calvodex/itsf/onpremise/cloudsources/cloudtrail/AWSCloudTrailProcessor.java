package com.calvodex.itsf.onpremise.cloudsources.cloudtrail;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.amazonaws.services.cloudtrail.processinglibrary.configuration.ClientConfiguration;
import com.amazonaws.services.cloudtrail.processinglibrary.factory.SourceSerializerFactory;
import com.amazonaws.services.sqs.AmazonSQS;
import com.calvodex.itsf.common.logcollection.aws.cloudtrail.AWSCloudTrailProcessorInterface;
import com.calvodex.itsf.common.logcollection.aws.cloudtrail.AWSEventsProcessor;
import com.calvodex.itsf.common.logcollection.aws.cloudtrail.CPLExceptionHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.util.ITSFDBUtil;
import com.calvodex.itsf.onpremise.logcollection.aws.cloudtrail.AWSCloudTrailProcessingExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AWSCloudTrailProcessor implements AWSCloudTrailProcessorInterface {

    private static final Logger LOGGER = Logger.getLogger(AWSCloudTrailProcessor.class.getName());

    /**
     * Registers and starts a CloudTrail executor for one collection config, then marks that
     * collection ENABLED.
     */
    @Override
    public void processCloudTrail(AWSEventsProcessor processor, ClientConfiguration config, AmazonSQS sqsClient, long collectionConfigId) {
        AWSCloudTrailProcessingExecutor executor ;
        //Instantiates an executor
        AWSCloudTrailProcessingExecutor.Builder builder = new AWSCloudTrailProcessingExecutor.Builder(processor, config);
        executor = builder.withExceptionHandler(new CPLExceptionHandler(processor)).
                                     withSourceSerializer(SourceSerializerFactory.createCloudTrailSourceSerializer()).
                                     withSQSClient(sqsClient).
                                     build();
        //Add the created executor into HashMap
        CPLExecutors.addExecutor(collectionConfigId,executor);
        try {
            Criteria cri = new Criteria(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"), collectionConfigId, 0);
            // Only a row still in ENABLING is moved to ENABLED; rows in any other state keep their
            // status.
            cri=cri.and(new Criteria(Column.getColumn("ELAConfiguredLogCollection", "STATUS_CODE"),LogCollectionStatus.ENABLING.getStatus(),0));
            ITSFDBUtil.updateColumnValue("ELAConfiguredLogCollection",new String[]{"STATUS_CODE"},new Object[]{LogCollectionStatus.ENABLED.getStatus()},cri);
        } catch (DataAccessException e) {
            // The status update failing is only logged; the executor is still started below.
            LOGGER.log(Level.SEVERE,"Exception while updating status code : {0} for collectionConfigId : {1}"
            ,new Object[]{LogCollectionStatus.ENABLED.getStatus(),collectionConfigId});
            e.printStackTrace();
        }
        //Start the executor for processing the events
        executor.start();
    }

    /**
     * This method will remove the CPLExecutor from the HashMap corresponding to the collectionConfigId
     * @param collectionConfigId which should be used for the retrieval of CPLExecutor from the HashMap
     * @param deleteFromDB true, if the trail should also be deleted from the DB after stopping the CPLExecutor.
     *                     false, if the CPLExecutor only needs to be stopped.
     * @return true if the executor was not present or was removed successfully
     */
    @Override
    public boolean removeExecutor(Long collectionConfigId, boolean deleteFromDB)
    {
        //If a collection config id and executor is not present in the hash map, return true.
        if(!CPLExecutors.isPresent(collectionConfigId))
        {
            // An absent executor counts as already removed, so the caller gets true.
            LOGGER.log(Level.INFO,"Couldn't remove the executor with the collectionConfigId {0} as it is not present.",collectionConfigId);
            return true;
        }
        // The config id is passed as text because that method parses it back to a long.
        if(deleteFromDB){ return CPLExecutors.removeExecutor(String.valueOf(collectionConfigId)); }
        else {  return CPLExecutors.stopExecutor(collectionConfigId);   }
    }
}
