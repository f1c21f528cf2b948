package com.calvodex.idmf.fw.scheduler.impl;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.idmf.fw.scheduler.IDMScheduleOperationsInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base schedule operation: loads the job data for the schedule configuration,
 * then runs onInit, onSchedule and onComplete in order.
 */
public abstract  class IDMAbstractScheduleOperationsImpl implements IDMScheduleOperationsInterface,Runnable{
    /**
     * Initializing logger
     */
    private static Logger logger = Logger.getLogger(IDMAbstractScheduleOperationsImpl.class.getName());

    /**
     * The Primary Key of scheduler configuration.
     */
    protected Long    scheduleConfigID;

    /**
     * The Table name. Based on Scheduler configuration this table is selected.
     */
    protected String  jobTableName;
    /**
     * The ColumnName in Primary Table used for join.
     */
    protected String  jobColumnName;
    /**
     * The Data from table in Tuple separated by Primary Key
     */
    protected DataObject jobDataObject;
    
    /**
     * Constructor.
     */
    public IDMAbstractScheduleOperationsImpl() {
        this.scheduleConfigID=null;
        this.jobTableName=null;
        this.jobColumnName=null;
    }
    
    public IDMAbstractScheduleOperationsImpl(long schedule_config_id) {
        this.scheduleConfigID=schedule_config_id;
    }
    
    public IDMAbstractScheduleOperationsImpl(long schedule_config_id,String job_table_name) {
        this.scheduleConfigID=schedule_config_id;
        this.jobTableName=job_table_name;
    }
    public IDMAbstractScheduleOperationsImpl(long schedule_config_id,String job_table_name,String job_column_name) {
        this.scheduleConfigID=schedule_config_id;
        this.jobTableName=job_table_name;
        this.jobColumnName=job_column_name;

    }

    /**
     * Loads the job data object for the schedule configuration, if a job table is set.
     */
    @Override
    public void onInit() throws Exception {
        logger.log(Level.SEVERE,"Schedule Started for :: {0}",scheduleConfigID);
        if(this.jobTableName!=null){
            this.jobColumnName=this.jobColumnName==null?"SCHEDULER_CONFIG_ID":this.jobColumnName;
            this.jobDataObject=DBUtil.getDataObject(jobTableName, jobColumnName,scheduleConfigID);
        }
    }
    
    /**
     * call the overrided methods in prioriy order to execute schedule.
     */
    @Override
    public void executeSchedule() throws Exception {
        onInit();
        onSchedule();
        onComplete();
    }
    
    @Override
    public void onComplete() {
        logger.log(Level.INFO,"Schedule completed for :: {0}",scheduleConfigID);
    }
    
    @Override
    public void run() {
        try {
            this.executeSchedule();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " Exception in scheduleOperations :: ", ex);
        }
    }
}
