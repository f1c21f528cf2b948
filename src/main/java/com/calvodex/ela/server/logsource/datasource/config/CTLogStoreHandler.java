/*
 * Drives the lifecycle of SQS-based AWS CloudTrail log collections on top of the parent log store
 * handler: licence checks, enabling, disabling, deleting and rescheduling. Most transitions first
 * write an intermediate STATUS_CODE to ELAConfiguredLogCollection, then do the work, and on
 * failure write a fallback status back. Disable and delete stop the collection's CPLExecutors
 * executor before calling the parent, and run that work on a CompletableFuture. Several outcomes,
 * including a successful enable, are reported by throwing BaseStatusCode values. The shared
 * SQSPolling_HostDetailsTimeUpdater schedule is switched on when sources are added or enabled, and
 * off when a status query finds no collections.
 */
package com.calvodex.ela.server.logsource.datasource.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ela.server.impl.CloudSourcesImpl;
import com.calvodex.itsf.common.logcollection.logcollector.LogCollectorHandler;
import com.calvodex.itsf.common.schedule.ScheduleManager;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.CommonFunctions;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreInfo;
import com.calvodex.itsf.common.util.ITSFDBUtil;
import com.calvodex.itsf.onpremise.cloudsources.cloudtrail.CPLExecutors;

import java.util.Calendar;
import java.util.Iterator;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CTLogStoreHandler extends com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.aws.CTLogStoreHandler{

	public static final Logger LOGGER = Logger.getLogger(CTLogStoreHandler.class.getName());
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static CTLogStoreHandler instence = null;

	/**
	 * Enables the schedules of the SQS CloudTrail data sources.
	 */
	public static void startSchedule(){
		// With null criteria, every SQS CloudTrail collection in the eligible states is
		// rescheduled, not just one host's.
		enableDataSources(null);
	}

    @Override
    public boolean validateCollectorID(LogStoreInfo storeInfo) throws BaseStatusCode
    {
        // The licence check runs before the parent validation, so a request over the limit fails
        // with 8005 first.
        checkIsLicenseLimitAllowed();
        return super.validateCollectorID(storeInfo);
    }

    private void checkIsLicenseLimitAllowed() throws BaseStatusCode {
        try {
            // This count also includes Salesforce event log sources, so both formats share the
            // cloud account limit. A negative limit turns the check off, and a lookup failure is
            // only logged.
            long configuredSources = CommonFunctions.getDataSourceCount(new String[]{LogFormats.AWS_CLOUD_TRAIL.getFormatName(), LogFormats.SALESFORCE_EVENT_LOG.getFormatName()}, true);
            if (CloudSourcesImpl.getInstance().getAllowedCloudAccounts() >= 0 && configuredSources >= CloudSourcesImpl.getInstance().getAllowedCloudAccounts()) {
                throw BaseStatusCode.getBaseStatusCode(8005);
            }
        } catch (DataAccessException e ){
            LOGGER.log(Level.WARNING, "Exception while checking license limit for cloud account. Exception : ", e);
        }
    }

	public static CTLogStoreHandler getInstance() {
        if (instence == null) {
            instence = new CTLogStoreHandler();
        }
        return instence;
    }

	@Override
	public synchronized boolean  enable(LogStoreInfo storeInfo) throws BaseStatusCode {
        checkIsLicenseLimitAllowed();
		JSONObject request = storeInfo.getRequestInfo();
		long collectionConfigId = request.optLong("collectionConfigId");
		try {

			//set Enabling
			Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogCollection","COLLECTION_CONFIG_ID"), collectionConfigId, 0);
			// ENABLING is written before the parent enable runs. The schedule is then moved to ten
			// seconds from now so collection starts soon after.
			ITSFDBUtil.updateColumnValue("ELAConfiguredLogCollection", new String[]{"STATUS_CODE"}, new Object[]{LogCollectionStatus.ENABLING.getStatus()}, criteria);

			// Run the schedule shortly after enabling
			Calendar executionTime = Calendar.getInstance();
			executionTime.add(Calendar.SECOND, 10);
			long scheduleID = LogCollectorHandler.getLogCollectionScheduleId(collectionConfigId);
			SchedulerUtil.updateScheduleTime(scheduleID, executionTime.getTimeInMillis());

		} catch (DataAccessException e) {
			// Even when this step fails, the parent enable below is still attempted.
			LOGGER.log(Level.SEVERE,"Exception while setting enabling status while enabling the schedule.",e);
		}
		try {
			boolean enableResult = super.enable(storeInfo);
			// A false result becomes status 1030010, so the catch below resets STATUS_CODE to
			// DISABLED and returns false.
			if(!enableResult) {
                throw BaseStatusCode.getBaseStatusCode(1030010);
            }
			checkAndEnableSQSHostDetailsTimeUpdateSchedule();
		} catch (BaseStatusCode e) {
			LOGGER.log(Level.SEVERE,"Exception while enabling the schedule.",e);
			try {
				Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogCollection","COLLECTION_CONFIG_ID"), collectionConfigId, 0);
				//Set status to Disabled
				ITSFDBUtil.updateColumnValue("ELAConfiguredLogCollection",new String[]{"STATUS_CODE"},new Object[]{LogCollectionStatus.DISABLED.getStatus()},criteria);
			} catch (DataAccessException ex) {
				LOGGER.log(Level.SEVERE,"Exception while setting disabled status while enabling the schedule.",ex);
			}
			return false;
		}
		// Reached only after a successful enable. Success is signalled by throwing 1030047, so
		// this method never returns true.
		throw BaseStatusCode.getBaseStatusCode(1030047);
	}

	@Override
	public boolean disable(LogStoreInfo storeInfo) throws BaseStatusCode {

		JSONObject request = storeInfo.getRequestInfo();
		try {

			// String.valueOf followed by parseLong accepts both numeric and string ids. A
			// non-numeric id ends in the outer catch with status 1.
			long collectionConfigId =  Long.parseLong(String.valueOf(request.get("collectionConfigId")));
			Criteria configIdCriteria = new Criteria(new Column("ELAConfiguredLogCollection","COLLECTION_CONFIG_ID"), collectionConfigId, 0);
			ITSFDBUtil.updateColumnValue("ELAConfiguredLogCollection",new String[]{"STATUS_CODE"},new Object[]{LogCollectionStatus.DISABLING.getStatus()},configIdCriteria);

			// Inside the future, the executor is stopped first and the parent disable runs after
			// it. Any failure writes ENABLED back in place of DISABLING.
			CompletableFuture<Boolean> completableFuture = CompletableFuture.supplyAsync(() -> {

				boolean disableResult = false;

				try {

					if (CPLExecutors.isPresent(collectionConfigId)) {
						if(!CPLExecutors.stopExecutor(collectionConfigId)) {
							LOGGER.log(Level.SEVERE,"Failed while disabling the schedule");
                            throw BaseStatusCode.getBaseStatusCode(1030019);
                        }
					}

					disableResult = super.disable(storeInfo);
					if (!disableResult) {
						throw BaseStatusCode.getBaseStatusCode(1030019);
					}
					// JSONObject.get throws if this key is missing, and the cast fails if the
					// value is not a Boolean. The same holds for disableAsynchronously below.
					if ((Boolean)request.get("checkAndDisableHostDetailsTimeUpdateSchedule")) {
						checkAndDisableSQSHostDetailsTimeUpdateSchedule();
					}
					return true;
				} catch (Exception e) {
					try {
						ITSFDBUtil.updateColumnValue("ELAConfiguredLogCollection", new String[]{"STATUS_CODE"}, new Object[]{LogCollectionStatus.ENABLED.getStatus()}, configIdCriteria);
						LOGGER.log(Level.SEVERE, "Exception while disabling the schedule.", e);
					} catch (Exception ex) {
						LOGGER.log(Level.SEVERE,"Exception while disabling the schedule.",ex);
					}
					// disableResult is true here only when the parent disable succeeded and
					// reading the flag then failed.
					return disableResult;
				}
			});
			// In synchronous mode the caller waits for the future and receives its boolean.
			// Otherwise status 1030041 is thrown while the future keeps running.
			if (!(Boolean) request.get("disableAsynchronously")) {
				return completableFuture.get();
			}

		}catch (Exception e ) {
			LOGGER.log(Level.SEVERE,"Exception while disabling the schedule.",e);
			// Status 1 carries the underlying message, including errors raised by get() while
			// waiting on the future.
			throw BaseStatusCode.getBaseStatusCode(1, e.getMessage());
		}
		throw BaseStatusCode.getBaseStatusCode(1030041);
	}


	@Override
	public boolean deleteCloudTrailLogsSchedule(Long scheduleId, String collectionConfigId) throws BaseStatusCode {
		try {
			LOGGER.log(Level.INFO, "User trying to delete sqs polling job with collectionConfigId, " + collectionConfigId);
				SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogCollection"));
				Criteria configIdCriteria = new Criteria(Column.getColumn("ELAConfiguredLogCollection","COLLECTION_CONFIG_ID"), collectionConfigId, 0);
				selectQuery.setCriteria(configIdCriteria);
				selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "*"));
				DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
				// When no row matches there is nothing to delete, so false is returned without
				// calling the parent.
				if (dataObject.isEmpty()) {
					return false;
				}

				Row row = dataObject.getFirstRow("ELAConfiguredLogCollection");
				long status = (Long) row.get("STATUS_CODE");

				// Only STATUS_CODE 1 takes the executor path, and it needs a live executor or it
				// returns false with the status unchanged. Every other status goes straight to the
				// parent delete at the end.
				if(status == 1L) {

					if(!CPLExecutors.isPresent(Long.parseLong(collectionConfigId))) {
						LOGGER.log(Level.SEVERE, "Executor not ready.");
						return false;
					}

					//set status to deleting
					ITSFDBUtil.updateColumnValue("ELAConfiguredLogCollection", new String[]{"STATUS_CODE"}, new Object[]{LogCollectionStatus.DELETING.getStatus()}, configIdCriteria);

					// The future's result is not kept. A failure inside it writes ENABLED back in
					// place of DELETING.
					CompletableFuture.supplyAsync(()->{
						try{
							//stop and remove executor
							if(!CPLExecutors.removeExecutor(collectionConfigId)) {
								LOGGER.log(Level.SEVERE, "Exception while removing the executor.");
                                throw BaseStatusCode.getBaseStatusCode(1030038);
							}
							boolean deleteStatus = super.deleteCloudTrailLogsSchedule(scheduleId,collectionConfigId);
							if(!deleteStatus) {
                                throw BaseStatusCode.getBaseStatusCode(1030038);
							}
							checkAndDisableSQSHostDetailsTimeUpdateSchedule();
							return true;
						} catch (Exception e) {
							try {
								//Set status to enabled
								ITSFDBUtil.updateColumnValue("ELAConfiguredLogCollection", new String[]{"STATUS_CODE"}, new Object[]{LogCollectionStatus.ENABLED.getStatus()}, configIdCriteria);
								LOGGER.log(Level.SEVERE, "Exception while deleting the schedule.", e);
							} catch (Exception ex) {
								LOGGER.log(Level.SEVERE, "Exception while deleting the schedule.", ex);
							}
							return false;
						}
					});

					// Thrown as soon as the asynchronous delete starts, before that delete
					// finishes.
					throw BaseStatusCode.getBaseStatusCode(1030042);
				}
			return super.deleteCloudTrailLogsSchedule(scheduleId,collectionConfigId);
		} catch(DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception while deleting the schedule.",e);
			return false;
		}
	}

	@Override
	protected boolean includeParentConfig(LogStoreInfo storeInfo) throws BaseStatusCode{
		try {
			// The parent's return value is ignored. The first collection row is then set to
			// LISTENING and ENABLING and stored back into storeInfo. Any exception becomes status
			// 65535.
			super.includeParentConfig(storeInfo);
			DataObject dobj = storeInfo.getConfigDO();
			Row row = dobj.getFirstRow("ELAConfiguredLogCollection");
			row.set("LAST_COLLECTION_STATUS", LogCollectionStatus.LISTENING.getStatus());
			row.set("STATUS_CODE", LogCollectionStatus.ENABLING.getStatus());
			dobj.updateRow(row);
			storeInfo.setConfigDO(dobj);
			return true;
		} catch(Exception dae) {
			LOGGER.log(Level.SEVERE, "Exception in registering LogCollection", dae);
			throw BaseStatusCode.getBaseStatusCode(65535);
		}
	}

	/*
	 * Enabling the data sources linked to the LogStore. Update schedule time and then enable schedule.
	 */
	public static boolean enableDataSources(Criteria additionalCriteria ){
		try {
			// Matches CloudTrail collections whose STATUS_CODE is compared against ENABLED,
			// ENABLING and DISABLING and whose store parameter is the SQS URL for Cloudtrail.
			// additionalCriteria, such as a host id from AWSConfigHandler, narrows the match
			// further.
			Criteria criteria = new Criteria(new Column("ELAConfiguredLogFormats","FORMAT_ID"), LogFormats.AWS_CLOUD_TRAIL.getFormatID(), 0);
			criteria = criteria.and(new Criteria(new Column("ELAConfiguredLogCollection","STATUS_CODE"),new Integer[]{LogCollectionStatus.ENABLED.getStatus(),LogCollectionStatus.ENABLING.getStatus(),LogCollectionStatus.DISABLING.getStatus()},8));
			criteria= criteria.and(new Criteria(new Column("ITSStoreConfigParams", "PARAM_VALUE"), "SQS URL for Cloudtrail", 0));
			if (additionalCriteria != null) {
				criteria= criteria.and(additionalCriteria);
			}

			DataObject dataObject = LogCollectorHandler.getLogCollectionDO(criteria);
			Iterator<?> iterator = dataObject.getRows("ITSConfiguredLogCollectionSchedules");
			while(iterator.hasNext()) {
				Row row = (Row) iterator.next();
				// Each schedule gets its own time of now plus ten seconds before it is enabled, so
				// every matched collection runs shortly after the call.
				Calendar executionTime = Calendar.getInstance();
				executionTime.add(Calendar.SECOND, 10);
				SchedulerUtil.updateScheduleTime((Long)row.get("SCHEDULE_ID"), executionTime.getTimeInMillis());
				ScheduleManager.enableSchedule((Long)row.get("SCHEDULE_ID"));
			}
			// Returns true even when no rows match; false comes back only when an exception is
			// caught.
			return true;

		}catch(Exception e){
			LOGGER.log(Level.SEVERE,"Error while enabling the Schedule ",e);
		}
		return false;

	}

	@Override
	public boolean addCloudTrailBySqs(long collectionConfigId ,String sqsUrl, String sqsRegion, String trailArn,String s3Region, String hostID) throws Exception{
		boolean result = super.addCloudTrailBySqs(collectionConfigId , sqsUrl, sqsRegion, trailArn, s3Region, hostID);
		// The host-details schedule is enabled after the parent adds the trail, whatever the
		// parent returned.
		checkAndEnableSQSHostDetailsTimeUpdateSchedule();
		return result;
	}

	public boolean enableCloudTrailLogsSchedule(Long scheduleId, String collectionConfigId) {
		// Unlike enable, this skips the licence check and all status updates and only enables the
		// schedule.
		boolean enableStatus = ScheduleManager.enableSchedule(scheduleId);
		LOGGER.log(Level.INFO,"Periodic schedule enable status : {0} for CollectionConfigId {1}",new Object[]{enableStatus,collectionConfigId});
		return enableStatus;
	}

	/*
	 * This is to disable the HostDetails time update schedule after all SQS data source schedules are disabled
	 */
	public static boolean checkAndDisableSQSHostDetailsTimeUpdateSchedule() {
		try {
			// If any collection row matches this criteria, the shared schedule stays on. It is
			// disabled only when the result is empty.
			Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogCollection","STATUS_CODE"), LogCollectionStatus.DISABLED.getStatus(), 1);
			DataObject dataObject = LogCollectorHandler.getLogCollectionDO(criteria);
			if (!dataObject.isEmpty()) {
				return false;
			}
			// Disable schedule
			Long scheduleId = SchedulerUtil.getScheduleID("SQSPolling_HostDetailsTimeUpdater");
			// A missing schedule id yields false.
			return scheduleId != null && ScheduleManager.disableSchedule(scheduleId);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while disabling the HostDetails time update schedule.", e);
			return false;
		}
	}

	/*
	 * This is to enable the HostDetails time update schedule
	 */
	public static boolean checkAndEnableSQSHostDetailsTimeUpdateSchedule() {
		try {
			Long scheduleId = SchedulerUtil.getScheduleID("SQSPolling_HostDetailsTimeUpdater");
			// 4 is the disabled admin status of the task
			if(scheduleId != null && SchedulerUtil.getTaskInputAdminStatus("SQSPolling_HostDetailsTimeUpdater") == 4) {
				// Any other admin status returns false and leaves the schedule unchanged.
				return ScheduleManager.enableSchedule(scheduleId);
			}
			return false;
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while enabling the HostDetails time update schedule.", e);
			return false;
		}
	}

}
