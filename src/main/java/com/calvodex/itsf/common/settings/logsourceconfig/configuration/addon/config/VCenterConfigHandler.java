/*
 * Handles vCenter log sources within the BaseConfigHandler flow, through one lazily created shared
 * instance. A device is reported as a duplicate when LogSourceConfigUtil finds its log format
 * already configured for that device ID. The select query for the given hosts is extended with
 * HostDetails and configured-format data. On modification, a requested monitor interval is passed,
 * together with the vCenter format row, to the schedule actions implementation. No extra
 * configuration rows are added.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.addon.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.BaseConfigHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.LogSourceConfigUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class VCenterConfigHandler extends BaseConfigHandler{
	   /**
	    * Built on the first getInstance call and reused afterwards; the private constructor keeps
	    * other classes from creating more.
	    */
	   private static VCenterConfigHandler instance = null;
	   private static final Logger LOGGER = Logger.getLogger(VCenterConfigHandler.class.getName());


	   private VCenterConfigHandler(){
	      
	   }
	   
	   public static VCenterConfigHandler getInstance(){
	      if(instance == null){
	         instance = new VCenterConfigHandler();
	      }
	      return instance;
	}
	   /**
	    * Looks up the pair of configured device ID and log format. When the pair exists, it
	    * records the device in processResponse through the base class before returning true, so
	    * the response shows why configuration was skipped.
	    */
	   @Override
	   public boolean isAlreadyConfigured(JSONObject processResponse,LogSourceInfo logSourceInfo) throws BaseStatusCode {
		   
		   Long configuredDeviceID  = logSourceInfo.getConfiguredDeviceID();
		   LogFormats logFormat = logSourceInfo.getLogFormat();

		   if(LogSourceConfigUtil.isFormatAlreadyConfigured(configuredDeviceID, logFormat)){
		   super.addDuplicateDevice(processResponse,logSourceInfo);  
		   return true;
		   }
		   else{
			   return false;
		   }
	   }
	   /**
	    * vCenter needs no extra configuration rows, so this always reports success without
	    * touching either argument.
	    */
	   @Override
	   public boolean includeConfigInfo(JSONObject processResponse,LogSourceInfo logSourceInfo) throws BaseStatusCode {
		   return true;
	   }
	   
	/**
	 * Sets a criteria on HostDetails.HOST_ID using the given host IDs. It joins Hosts to
	 * HostDetails on HOST_ID and HostDetails to ELAConfiguredLogFormats where DEVICE_ID equals
	 * HOST_ID, and selects every column of both joined tables.
	 */
	@Override
	public void includeSelectQueryConfigurationInput(SelectQuery selectQuery, Long... hostID) throws BaseStatusCode {
		
		//for VCenter
		   
	            selectQuery.setCriteria(new Criteria(Column.getColumn("HostDetails", "HOST_ID"), hostID, 8));
	            selectQuery.addSelectColumn(Column.getColumn("HostDetails", "*"));
	            selectQuery.addJoin(new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 2));
	            selectQuery.addJoin(new Join("HostDetails", "ELAConfiguredLogFormats", new String[]{"HOST_ID"}, new String[]{"DEVICE_ID"}, 2));
	            selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));	   
		}
	
	/**
	 * Acts only when the request carries MON_INTERVAL and returns true in every case. A data
	 * access failure is logged as severe. A JSON failure, such as a MON_INTERVAL that cannot be
	 * read as a long, is logged at fine level.
	 */
	@Override
	public boolean updateModificationInfo(ResponseBuilder builder, DataObject configDO, JSONObject requestedInfo, DeviceCategory deviceCategory) throws BaseStatusCode {
		   
		   if(requestedInfo.has("MON_INTERVAL")){
			   try {
				    // Picks the vCenter format row from the configDO that was already loaded, so
				    // no new query is made here.
				    Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), LogFormats.VCENTER.getFormatID(), 0);
				    Row configuredFormat = configDO.getRow("ELAConfiguredLogFormats", criteria);
				   changeScheduleInterval(configuredFormat,requestedInfo.getLong("MON_INTERVAL"));
			} catch (DataAccessException e) {
				LOGGER.log(Level.SEVERE,"Unable to update vcenter monitor interval",e);
			} catch (JSONException e) {
				LOGGER.log(Level.FINE,"Unable to update vcenter monitor interval",e);
			}
		   }
		return true;		   
		   
	}
	/**
	 * Passes the whole format row, not just its ID, so the schedule implementation has the
	 * format's stored details when changing the interval.
	 */
	private void changeScheduleInterval(Row configuredFormat,Long monitorInterval) throws DataAccessException {
		ImplProvider.getScheduleActionsImpl().changeVCenterScheduleInterval(configuredFormat,monitorInterval);
	}

}
