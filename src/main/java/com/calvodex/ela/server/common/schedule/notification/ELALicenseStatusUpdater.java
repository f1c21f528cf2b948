/*
 * Scheduled task that publishes the current Windows server and workstation license counts to the
 * parent product through a REST API call, then refreshes the license status of cloud sources. Both
 * steps run inside one try block, so an exception while publishing skips the cloud refresh. Errors
 * are printed rather than thrown to the task engine.
 */
package com.calvodex.ela.server.common.schedule.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sa.server.util.HostDBHandler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.common.license.LicenseHandler;
import com.calvodex.ela.server.logsource.datasource.config.CloudSourceLicenseHandler;

import java.util.Properties;
import java.util.logging.Logger;

public class ELALicenseStatusUpdater implements Task {
    
    /**
     * Action name that RestAPIUtil.getAPIId combines with the parent product's PRODUCT_ID to find
     * the API to call.
     */
    private static final String CONVERT_HOST_API = "CONVERT_HOST_AND_INHERITEDHOST";
    private static final Logger LOGGER = Logger.getLogger(ELALicenseStatusUpdater.class.getName());
    
    @Override
    public void executeTask(TaskContext paramTaskContext) throws TaskExecutionException {
        try{
            publishToAllProduct();
            // Runs only after publishToAllProduct returns normally.
            CloudSourceLicenseHandler.checkAndUpdateCloudSourcesStatus();
        } catch(Exception exp){
            exp.printStackTrace();
        }
    }
    
    @Override
    public void stopTask() throws TaskExecutionException {
    }
    
    /**
     * Looks up the parent product row by its sequence number and sends the current sequence ID and
     * both license counts as string parameters. When no matching row exists, nothing is sent and
     * only a log line is written.
     */
    private void publishToAllProduct() throws Exception{

        Object parentProduct = (Object) HostDBHandler.getParentProductSeqNumber();

        Properties params = new Properties();
        params.setProperty("PUBLISH_TOALL", "TRUE");
        params.setProperty("UPDATE_ACTION","TRUE");

        LicenseHandler handler = LicenseHandler.getInstance();
        
        params.setProperty("SEQUENCE_ID", ProductUniqueSeqGenerator.getCurrentSeqNumber());
        params.setProperty("LICENSE_COUNT", ""+ handler.getnoOfWindowsServerDevicesForADAP());
        params.setProperty("WORKSTATION_LICENSE_COUNT", ""+ handler.getnoOfWindowsWorkstationDevicesForADAP());

        Criteria crit = new Criteria(Column.getColumn("ADSProductDetails", "SEQUENCE_ID"), parentProduct, 0);

        DataObject dobj = CommonUtil.getPersistence().get("ADSProductDetails", crit);

        if(!dobj.isEmpty()){
        	RestAPI api = new RestAPI();
        	 api.execute(RestAPIUtil.getAPIId((Long) dobj.getFirstValue("ADSProductDetails", "PRODUCT_ID"), CONVERT_HOST_API), params);
             // Only the response text is logged; the response is not checked or acted on.
             LOGGER.info("Response Text : "+ api.getResponseText());
        } else{
            LOGGER.info("Unable to Find product API");
        }
    }
    
}
