package com.calvodex.dsp.framework.objects.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.notification.NotificationUtil;
import com.calvodex.dsp.framework.utils.CommonDBUtils;
import com.calvodex.dsp.framework.utils.TimeUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for all notification types. The constructor loads configuration and the last stored result
 * from the DB; subclasses supply refresh and mail text.
 */
public abstract class Notification
{
	private String name = null;
	private String message = null;
	private String description = null;
	private Boolean isEnabled = null;
	private Boolean isMailEnabled = null;
	private Boolean hasValue = null;
	private Long id = null;
	private Long severity = null;
	private Long value = null;
	private Long count = null;
	private Long creationTime = null;
	private JSONArray result = null;
	protected String tableStyle = "style=\" border:1px solid black; border-collapse:collapse; text-align:left; padding: 15px; border-color:black;\"";
	protected String th_td_style =  "style=\" border:1px solid black; padding: 15px;\"";
	
	public Notification( Long notificationID ) throws Exception
	{
		// The id must be set before initialize, since the setters build their DB criteria from
		// getId().
		setId(notificationID);
		initialize( notificationID );
	}
	
	/**
	 * To initilaize the basic information from notification objects
	 * @param notificationID
	 * @throws Exception
	 */
	private void initialize( Long notificationID ) throws Exception
	{
		JSONObject notificationInfo = NotificationUtil.getNotificationDetail( notificationID );
		if( notificationInfo != null )
		{
			setName(notificationInfo.get("NAME").toString());
			setDescription( notificationInfo.get("DESCRIPTION").toString() );
			setMessage( notificationInfo.get("MESSAGE").toString() );
			setHasValue( notificationInfo.getBoolean("HAS_VALUE") );
			
			// VALUE is read only when HAS_VALUE is true. Otherwise value stays null and
			// getDescription skips the placeholder.
			if( getHasValue() )
			{
				// FALSE keeps loading from writing the same value back to the DB.
				setValue(notificationInfo.getLong("VALUE"),Boolean.FALSE);
			}
			
			setIsEnabled(notificationInfo.getBoolean("IS_ENABLED") ,Boolean.FALSE);
			setIsMailEnabled( notificationInfo.getBoolean("IS_MAIL_ENABLED") );
			setSeverity( notificationInfo.getLong("SEVERITY") );

			//get the latest notification result information from DB value
			if( notificationInfo.has("COUNT") )
			{
				setCount(notificationInfo.getLong("COUNT"));
			}
			else
			{
				// A missing COUNT reads as zero, which getNotificationDetailedResult turns into
				// deleteAlert.
				setCount(0l);
			}
			if( notificationInfo.has("CREATED_TIME") )
			{
				setCreationTime(notificationInfo.getLong("CREATED_TIME"));
			}
			else
			{
				// Zero is below the seconds threshold in getDaysFormat, so the UI shows the days
				// elapsed since the epoch.
				setCreationTime(0l);
			}
			if( notificationInfo.has("RESULT") )
			{
				// FALSE keeps loading from rewriting the stored result or clearing users' seen
				// status.
				setResult(notificationInfo.getJSONArray("RESULT"),Boolean.FALSE);
			}
			else
			{
				setResult(null,Boolean.FALSE);
			}
		}
	}
	

	
	/**
	 * Method will get the notification name 
	 * @return
	 */
	public String getName()
	{
		return name;
	}
	/**
	 * Method will set the notification name
	 * @param name
	 */
	private void setName( String name )
	{
		this.name = name;
	}
	/**
	 * Method will get the notification message
	 * @return
	 */
	public String getMessage()
	{
		return message;
	}
	
	/**
	 * Method will set the notification message
	 * @param message
	 */
	private void setMessage( String message )
	{
		this.message = message;
	}
	/**
	 * Method will get the notification description with replaced value(if any)
	 * @return
	 */
	public String getDescription()
	{
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		// The description holds a resource bundle key, resolved on each call. With a value, "{0}"
		// is replaced: a text "older than {0} days" with value 30 becomes "older than 30 days".
		String desc = rb.getString( description );
		if( getHasValue() )
	    {
	    	desc = desc.replace("{0}", getValue().toString());
	    }
		return desc;
	}
	
	/**
	 * Method to set the description of notification
	 * @param description
	 */
	private void setDescription(String description)
	{
		this.description = description;
	}
	
	/**
	 * Method will get the notification active status
	 * @return
	 */
	public Boolean getIsEnabled()
	{
		return isEnabled;
	}
	
	
	/**
	 * To set the notification enable configuration of given notification
	 * @param isEnabled
	 * @param isUpdateToDB
	 * @throws DataAccessException
	 */
	protected void setIsEnabled( Boolean isEnabled, Boolean isUpdateToDB ) throws DataAccessException
	{
		Criteria criteria = new Criteria(Column.getColumn("DspNotification", "NOTIFICATION_ID"), this.getId(), 0);
		
		// When persisting, the field changes only if the DB update reports success, so this method
		// never leaves memory ahead of the row.
		if( !isUpdateToDB )
		{
			this.isEnabled = isEnabled;
		}
		else
		{
			if(CommonDBUtils.updateTableColumn("DspNotification",criteria, "IS_ENABLED",isEnabled )) 
			{
				this.isEnabled = isEnabled;
			}
		}
	}
	
	/**
	 * Method to set the notification enable configuration of given notification 
	 * @param isEnabled
	 * @throws DataAccessException 
	 */
	public void setIsEnabled(Boolean isEnabled) throws DataAccessException
	{
		// The public setter always writes to the DB.
		setIsEnabled(isEnabled,true);	
	}
	
	/**
	 * Method will return the mail enable configuration of given notification
	 * @return
	 */
	public Boolean getIsMailEnabled()
	{
		return isMailEnabled;
	}
	
	
	
	/**
	 * Method to set the mail enable configuration of given notification
	 * @param isMailEnabled
	 */
	public void setIsMailEnabled(Boolean isMailEnabled)
	{
		this.isMailEnabled = isMailEnabled;
	}
	
	/**
	 * Method to return the value configuration status of given notification
	 * @return
	 */
	public Boolean getHasValue()
	{
		return hasValue;
	}
	
	/**
	 * Method to set hasValue configuration status of given notification
	 * @param hasValue
	 */
	private void setHasValue(Boolean hasValue)
	{
		this.hasValue = hasValue;
	}
	
	/**
	 * Method will get the id of notification
	 * @return
	 */
	public Long getId()
	{
		return id;
	}
	/**
	 * Method to set the id of notification
	 * @param id
	 */
	private void setId(Long id)
	{
		this.id = id;
	}
	
	/**
	 * Method will get the severity of notification
	 * @return
	 */
	public Long getSeverity()
	{
		return severity;
	}
	
	/**
	 * Method will set the severity of notification
	 * @param severity
	 */
	private void setSeverity(Long severity)
	{
		this.severity = severity;
	}
	/**
	 * Method will get the value of the alert(if any)
	 * @return
	 */
	public Long getValue()
	{
		return value;
	}
	/**
	 * To set the notification value
	 * @param value
	 * @param isUpdateToDB
	 * @throws DataAccessException
	 */
	protected void setValue( Long value, Boolean isUpdateToDB ) throws DataAccessException
	{
		Criteria criteria = new Criteria(Column.getColumn("DspNotification", "NOTIFICATION_ID"), this.getId(), 0);
		if( !isUpdateToDB )
		{
			this.value = value;
		}
		else
		{
			if(CommonDBUtils.updateTableColumn("DspNotification",criteria, "VALUE",value )) 
			{
				this.value = value;
			}
		}
	}
	/**
	 * Method to set the value of the alert(if any)
	 * @param value
	 * @throws DataAccessException 
	 */
	public void setValue(Long value) throws DataAccessException
	{
		// The public setter always writes to the DB. Only initialize skips the write.
		setValue(value,true);
	}
	
	/**
	 * Method will get how many anomalies occurred for the present alert(if any)
	 * @return
	 */
	public Long getCount()
	{
		return count;
	}
	
	/**
	 * Method will set how many anomalies occurred for the present alert(if any)
	 * @param count
	 */
	public void setCount( Long count )
	{
		this.count = count;
	}
	
	/**
	 * Method will get the created time(not the calculated difference time)
	 * @return
	 */
	public Long getCreationTime()
	{
		return creationTime;
	}
	
	/**
	 * Method will set the created time of notification
	 * @param creationTime
	 */
	public void setCreationTime(Long creationTime)
	{
		this.creationTime = creationTime;
	}
	
	/**
	 * Method will get the result information of notification
	 * @return
	 */
	public JSONArray getResult()
	{
		return result;
	}
	/**
	 * Method to set the alert result, optionally storing it in the DB
	 * @param result
	 * @param updateToDB
	 * @throws Exception 
	 */
	private void setResult( JSONArray result, Boolean updateToDB ) throws Exception
	{
		// Persisting stamps the result with the current time. If the DB write throws, the
		// in-memory result stays unchanged.
		if( updateToDB )
		{
			Long time = System.currentTimeMillis();
			NotificationUtil.updateNotificationResult( getId(), result, time);
			
			//to retain the unseen status for the updated notification, if any new notification occurs
			Criteria criteria = new Criteria(Column.getColumn("DspNotificationUserSeenStatus", "NOTIFICATION_ID"), this.getId(), 0);
			// Seen rows are removed on every persisted refresh, even when the result is the same
			// as before.
			CommonDBUtils.deleteTableRows("DspNotificationUserSeenStatus", criteria);
			// A null result leaves count and creation time at their old values, while the result
			// field still becomes null.
			if( result != null )
			{
				Integer len = result.length();
				// Count is the number of entries, e.g. three outdated agents give a count of 3.
				this.setCount( Long.parseLong( len.toString() ) );
				this.setCreationTime(time);
			}
		}
		
		this.result = result;
	}
	
	/**
	 * Method to set the alert result
	 * @param result
	 * @throws Exception 
	 */
	public void setResult(JSONArray result) throws Exception
	{
		this.setResult(result,true);
	}
	
	/**
	 * to get the complete information of an notification
	 * @return
	 * @throws Exception
	 */
	public JSONObject getNotificationInfo() throws Exception
	{
		JSONObject notificationDetail = new JSONObject();
		notificationDetail.put( "NOTIFICATION_ID", this.getId() );
		notificationDetail.put( "NAME", this.getName() );
		notificationDetail.put( "MESSAGE", this.getMessage() );
		notificationDetail.put( "SEVERITY", this.getSeverity() );
		notificationDetail.put( "IS_ENABLED", this.getIsEnabled() );
		notificationDetail.put( "IS_MAIL_ENABLED", this.getIsMailEnabled() );
		notificationDetail.put( "DESCRIPTION", this.getDescription() );
		notificationDetail.put( "VALUE", this.getValue() );
		notificationDetail.put( "HAS_VALUE", this.getHasValue() );
		notificationDetail.put( "COUNT", this.getCount() );
		return notificationDetail;
	}
	

	/**
	 * to get the mail message for the given notification(if any)
	 * @return
	 */
	public abstract String getNotificationForMailFormat( Boolean isHtml ) throws Exception;
	
	/**
	 * to get the notification result to disply in the UI
	 * @return
	 * @throws Exception
	 */
	public JSONObject getNotificationResult() throws Exception
	{
		JSONObject resultObj = new JSONObject();
		JSONObject formatedTime = getDaysFormat(getCreationTime());
		resultObj.put( "creationTime", getCreationTime() );
		resultObj.put( "hasRefresh", true );
		resultObj.put( "HAS_NOTIFICATION", true );
		
		// severity 1 is a warning, 2 an alert, anything else an error
		if( getSeverity().equals( 1L ) )
		{
			resultObj.put( "isWarning", true );
		}
		else if( getSeverity().equals( 2L ) )
		{
			resultObj.put( "isAlert", true );
		}
		else
		{
			resultObj.put( "isError", true );
		}
		
		// Always reported as unread here; the seen status table is not consulted.
		resultObj.put( "isUnread", true );
		resultObj.put( "showDetailedInfo", false );
		resultObj.put( "NOTIFICATION_ID", getId() );
		resultObj.put( "COUNT", getCount() );
		resultObj.put( "ALERT_MESSAGE", getDescription() );
		resultObj.put( "TIME", formatedTime.get( "timeCount" ) );
		resultObj.put( "TIME_MESSAGE", formatedTime.get( "message" ) );
		
		return resultObj;
	}
	
	public JSONObject getNotificationDetailedResult () throws Exception
	{
		JSONObject resultObj = new JSONObject();
		// A null or zero count yields only deleteAlert, which tells the caller to drop the alert
		// instead of showing details.
		if(getCount() != null && getCount()>0)
		{
			resultObj.put("COUNT", getCount());
			resultObj.put("description", getDescription());
			resultObj.put("time", TimeUtil.formatDate(getCreationTime()));
			resultObj.put("value", getResult());
		}
		else
		{
			resultObj.put("deleteAlert", true);
		}
		return resultObj;
	}
	
	/**
	 * to refresh the notification result
	 * @return
	 * @throws Exception
	 */
	public abstract Boolean refreshNotificationResult() throws Exception;
	
	
	/**
	 * Method to update the notification information based result from user
	 * @param notificationDetail
	 * @return
	 * @throws Exception
	 */
	public Boolean setNotificationInfo(JSONObject notificationDetail) throws Exception
	{
		Boolean updateStatus = false;
		
		// Rejects detail meant for another notification. The IDs are compared as Long values, not
		// references.
		if( notificationDetail == null
				|| !notificationDetail.has("NOTIFICATION_ID")
				|| !Long.valueOf(notificationDetail.getLong("NOTIFICATION_ID")).equals(this.getId()) )
		{
			throw new Exception("Try to updating the invalid notification Info -"+ notificationDetail);
		}
		
		Boolean isEnabled = false;
		if( notificationDetail.has("IS_ENABLED") )
		{
			isEnabled =  notificationDetail.getBoolean("IS_ENABLED");
			setIsEnabled(isEnabled);
			updateStatus = true;
		}
		else
		{
			// A missing IS_ENABLED is not an error; the return value just reports that no update
			// happened.
			updateStatus = false;
		}
		
		if( getHasValue() )
		{
			Long value = getValue();
			if( notificationDetail.has("VALUE") )
			{
				value =  notificationDetail.getLong("VALUE");
				setValue(value);
				updateStatus = true;
			}
			else
			{
				// When the notification has a value, the return reflects only whether VALUE was
				// supplied, whatever happened with IS_ENABLED.
				updateStatus = false;
			}
		}
		
		return updateStatus;
	}
	
	/**
	 * Used to get the time difference in result format
	 * @param time
	 * @return
	 * @throws JSONException
	 */
	private JSONObject getDaysFormat( Long time ) throws JSONException
	{
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		Long minute = 60000L;
		Long hour = minute*60;
		Long days = hour*24;

		JSONObject formattedTime = new JSONObject();
		Long currentTime = System.currentTimeMillis();
		
		//check whether time is in seconds
		if( time < 10000000000l )
		{
			// Values below 10^10 are taken as seconds, since millisecond timestamps are far
			// larger. For example 1,700,000,000 becomes 1,700,000,000,000.
			time = time * 1000;
		}
		time = currentTime - time;
		
		// Integer division truncates: 59 minutes shows as 59 minutes, 90 minutes as 1 hour, and 47
		// hours as 1 day.
		if ( ( time/minute ) <60 )
		{
			formattedTime.put( "timeCount", time/minute );
			formattedTime.put( "message", rb.getObject("fap.alert.notification.product.minutes_ago") );
		}
		else if ( ( time/hour ) <24)
		{
			formattedTime.put( "timeCount", time/hour);
			formattedTime.put( "message", rb.getObject("fap.alert.notification.product.hours_ago") );
		}
		else
		{
			formattedTime.put( "timeCount", time/days );
			formattedTime.put( "message", rb.getObject("fap.alert.notification.product.days_ago") );
		}
		
		return formattedTime;
	}
}
