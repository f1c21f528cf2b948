/*
 * Loads one configured notification from the database by name or by id, then works out its
 * template, which channels are enabled, its custom parameters and its recipients, and hands them
 * out as string maps for sending mail or SMS. Both constructors fetch a DataObject through the
 * same query builder and then call initialize, which fills the fields in a fixed order. Callers
 * may fill placeholders in the subject, body and SMS text before calling getEmailInputs or
 * getSMSInputs, since those read the template's current text. The answer from isAllowedToSend is
 * worked out once and then kept.
 */
package com.calvodex.itsf.common.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplate;
import com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplateHandler;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.itsf.common.notification.util.MailUtils;
import com.calvodex.itsf.common.notification.util.NotificationUtils;
import com.calvodex.itsf.common.notification.util.SMSUtils;
import com.calvodex.itsf.common.provider.ImplProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification
{
	private static final Logger LOGGER = Logger.getLogger(Notification.class.getName());

	private long notificationId; // PK
	private String name;
	private long templateId;
	private NotificationTemplate template;
	private boolean enabled;
	private boolean emailEnabled;
	private boolean smsEnabled;
	private DataObject notificationDO;
	/**
	 * Custom parameters keyed by KEY; each value is a JSONObject when the stored text parses as
	 * one, otherwise the raw string.
	 */
	private JSONObject params = new JSONObject();
	/**
	 * Stays null until isAllowedToSend first runs; after that it holds the cached answer.
	 */
	private Boolean isAllowedToSend = null;
	private Long historyId = null;
	/**
	 * Starts true and changes only through the isHTMLWrapNeeded(boolean) setter.
	 */
	private boolean isHTMLWrapNeeded = true;
	/**
	 * Placeholder-to-text pairs for the mail; initialize adds "{{header}}" only when email is
	 * enabled.
	 */
	private HashMap<String,String> mailReplaceParams = new HashMap<>();
	
	public Notification(String notificationName) throws Exception
	{
		LOGGER.log(Level.INFO, "Initializing notification. notification name {0}", notificationName);

		// Picks the notification by its NAME column.
		SelectQuery selectQuery = NotificationUtils.getNotificationQuery (new Criteria(Column.getColumn("ITSFProductUserNotifications", "NAME"), notificationName, QueryConstants.EQUAL));
		notificationDO = DBHandler.getPersistenceObject().get(selectQuery);
		initialize();
	}
	
	public Notification(Long notificationId) throws Exception
	{
		LOGGER.log(Level.INFO, "Initializing notification. notification id {0}", notificationId);

		// Picks the notification by its NOTIFICATION_ID column.
		SelectQuery selectQuery = NotificationUtils.getNotificationQuery (new Criteria(Column.getColumn("ITSFProductUserNotifications", "NOTIFICATION_ID"), notificationId, QueryConstants.EQUAL));
		notificationDO = DBHandler.getPersistenceObject().get(selectQuery);
		initialize();
	}

	private void initialize() throws Exception
	{
		// Must run first because the template lookup uses getTemplateId and the header lookup uses
		// getName, both set here.
		loadNotificationDetails(notificationDO.getRow("ITSFProductUserNotifications"));

		// resolve whether the mail and SMS modes are enabled
		Long mailModeId = (Long) notificationDO.getRow("ITSAvailableNotificationTypes", new Criteria(Column.getColumn("ITSAvailableNotificationTypes", "NOTIFICATION_TYPE"), "MAIL", QueryConstants.EQUAL)).get("NOTIFICATION_TYPE_ID");
		Long smsModeId = (Long) notificationDO.getRow("ITSAvailableNotificationTypes", new Criteria(Column.getColumn("ITSAvailableNotificationTypes", "NOTIFICATION_TYPE"), "SMS", QueryConstants.EQUAL)).get("NOTIFICATION_TYPE_ID");

		// The MAIL and SMS type ids found above select this notification's matching mode row,
		// whose ENABLED value sets each channel flag.
		Row notificationStatusRow = notificationDO.getRow("ITSFProductUserNotificationModes", new Criteria(Column.getColumn("ITSFProductUserNotificationModes", "NOTIFICATION_TYPE_ID"), mailModeId, QueryConstants.EQUAL));
		setEmailEnabled((Boolean)notificationStatusRow.get("ENABLED"));

		notificationStatusRow = notificationDO.getRow("ITSFProductUserNotificationModes", new Criteria(Column.getColumn("ITSFProductUserNotificationModes", "NOTIFICATION_TYPE_ID"), smsModeId, QueryConstants.EQUAL));
		setSmsEnabled((Boolean)notificationStatusRow.get("ENABLED"));

		// Loaded before recipients are resolved because INCLUDE_CURRENT_USER is read from params
		// below.
		setCustomParameters(notificationDO);
		
		List<Long> templateIds = new ArrayList<>();
		templateIds.add(getTemplateId());
		// Only one id is requested, so the first element of the returned list is this
		// notification's template.
		setTemplate((NotificationTemplate)NotificationTemplateHandler.getInstance().getTemplatesProperties(templateIds,null).get(0));

		ADSResourceBundle adsResourceBundle = ImplProvider.getProductSettingsImpl().getProductBundle();
		if(isEmailEnabled())
		{
			// The template's subject and content hold resource-bundle keys and are swapped for
			// localized text here. This happens only for enabled channels, so a disabled channel
			// keeps its raw keys.
			template.setMailSubject(adsResourceBundle.getString(template.getMailSubject()));
			template.setMailContent(adsResourceBundle.getString(template.getMailContent()));
			// The header key comes from the notification's name, falling back to "" when the name
			// has no entry.
			String header = NotificationSettingsHandler.NOTIFICATION_VS_HEADERS.getOrDefault(getName(),"");
			appendMailReplaceParams("{{header}}" , adsResourceBundle.getString(header));
		}

		if(isSmsEnabled())
		{
			template.setSmsContent(adsResourceBundle.getString(template.getSmsContent()));
		}

		// When the parameter is missing, the current user is included by default.
		boolean includeCurrentUser = getParams().optBoolean("INCLUDE_CURRENT_USER",true);
		if(!notificationDO.isEmpty())
		{
			Iterator<?> userIterator = notificationDO.getRows("ITSFProductUserNotificationsTemplateVsUser");
			List<Long> toUsers = new ArrayList<>();
			List<Long> ccUsers = new ArrayList<>();
			List<Long> sendToUser = new ArrayList<>();
			while(userIterator.hasNext())
			{
				Row templateUserRow = (Row) userIterator.next();
				Long userId = (Long)templateUserRow.get("USER_ID");
				String type = (String)templateUserRow.get("TYPE");
				// Rows with any other TYPE are ignored. A null TYPE would throw
				// NullPointerException, since a switch on a String cannot take null.
				switch(type)
				{
					case "MAIL_TO":
						toUsers.add(userId);
						break;
					case "MAIL_CC":
						ccUsers.add(userId);
						break;
					case "SMS_TO":
						sendToUser.add(userId);
						break;
				}
			}
			// A missing macro list is replaced by an empty array so getRolesList always gets an
			// array.
			JSONArray mailToMacros =  getTemplate().getToMacros() == null? new JSONArray() : getTemplate().getToMacros();
			// The To list combines addresses found from role macros with the addresses of users
			// listed as MAIL_TO. The next line merges in any addresses the template already holds.
			JSONArray mailIds = JSONUtil.concatJSONArray(MailUtils.getMailIdsBasedOnRoles(NotificationUtils.getRolesList(mailToMacros),includeCurrentUser), MailUtils.getUserMailIds(toUsers),false);
			template.setToMailIds(JSONUtil.concatJSONArray(mailIds,template.getToMailIds(),false));
			
			// Built the same way as the To list, from the CC macros and MAIL_CC users.
			JSONArray mailCcMacros =  getTemplate().getCcMacros() == null? new JSONArray() : getTemplate().getCcMacros();
			mailIds = JSONUtil.concatJSONArray(MailUtils.getMailIdsBasedOnRoles(NotificationUtils.getRolesList(mailCcMacros),includeCurrentUser), MailUtils.getUserMailIds(ccUsers),false);
			template.setCcMailIds(JSONUtil.concatJSONArray(mailIds,template.getCcMailIds(),false));

			// Mobile numbers come from the SMS role macros plus SMS_TO users, then are merged with
			// the template's existing numbers.
			JSONArray smsToMacros =  getTemplate().getToSmsMacros() == null? new JSONArray() : getTemplate().getToSmsMacros();
			JSONArray mobileNumbers = JSONUtil.concatJSONArray(SMSUtils.getMobileNumbersBasedOnRoles(NotificationUtils.getRolesList(smsToMacros),includeCurrentUser), SMSUtils.getUserMobile(sendToUser),false);
			template.setToSmsMobiles(JSONUtil.concatJSONArray(mobileNumbers,template.getToSmsMobiles(),false));
		}
	}

	private void loadNotificationDetails(Row notificationRow) throws Exception
	{
		setTemplateId((Long)notificationRow.get("TEMPLATE_ID"));
		setName((String)notificationRow.get("NAME"));
		setNotificationId((Long)notificationRow.get("NOTIFICATION_ID"));
		setEnabled((Boolean)notificationRow.get("ENABLED"));
	}
	
	/**
	 * PREFERRED_VALUE wins whenever it is non-null; otherwise DEFAULT_VALUE is used.
	 */
	private void setCustomParameters(DataObject dataObject) throws Exception
	{
		Iterator<?> customParameterRows = dataObject.getRows("ITSFProductUserNotificationCustomParameters");
		while(customParameterRows.hasNext())
		{
			Row customParameterRow = (Row) customParameterRows.next();
			String key = (String)customParameterRow.get("KEY");
			String value = (String)customParameterRow.get("PREFERRED_VALUE");
			if(value == null)
			{
				value = (String)customParameterRow.get("DEFAULT_VALUE");
			}

			try
			{
				// For example, "{\"a\":1}" is stored as a JSONObject, while "false" fails to parse
				// and is stored as the string "false". optBoolean still reads that string as
				// false.
				JSONObject param = new JSONObject(value);
				params.put(key, param);
			}
			catch(JSONException jex)
			{
				//value is not a JSON object, store it as plain text
				params.put(key,value);
			}
		}
	}
	
	/**
	 * Builds the mail job's inputs from the template's current state, so placeholder replacement
	 * must happen first. The address lists are stored as JSON array text.
	 */
	public HashMap<String,String> getEmailInputs()
	{
		HashMap<String,String> schedulerInputs = new HashMap<>();
		schedulerInputs.put("TO_ADDRESS", template.getToMailIds().toString());
		schedulerInputs.put("CC_ADDRESS", template.getCcMailIds().toString());
		schedulerInputs.put("BODY", template.getMailContent());
		schedulerInputs.put("SUBJECT",template.getMailSubject());
		// HashMap.toString yields "{key=value, ...}" text, not JSON.
		schedulerInputs.put("MAILREPLACEPARAMS", getMailReplaceParams().toString());
		schedulerInputs.put("PRIORITY", String.valueOf(template.getMailSeverity()));
		schedulerInputs.put("NOTIFICATION_ID", String.valueOf(notificationId));
		schedulerInputs.put("PARAMS", getParams().toString());

		return schedulerInputs;
	}

	/**
	 * The SMS counterpart of getEmailInputs, with the mobile list as JSON array text.
	 */
	public HashMap<String,String> getSMSInputs()
	{
		HashMap<String,String> schedulerInputs = new HashMap<>();

		schedulerInputs.put("SEND_TO", template.getToSmsMobiles().toString());
		schedulerInputs.put("MESSAGE", template.getSmsContent());
		schedulerInputs.put("NOTIFICATION_ID", String.valueOf(notificationId));
		schedulerInputs.put("PARAMS", getParams().toString());

		return schedulerInputs;
	}

	public String getName()
	{
		return name;
	}

	public long getNotificationId()
	{
		return notificationId;
	}

	public NotificationTemplate getTemplate()
	{
		return template;
	}

	public JSONObject getParams()
	{
		return params;
	}

	public long getTemplateId()
	{
		return templateId;
	}

	public Long getHistoryId()
	{
		return historyId;
	}

	public HashMap<String, String> getMailReplaceParams()
	{
		return mailReplaceParams;
	}

	public String getMailReplaceParamsValue(String replaceKey)
	{
		// With a null default this acts like get: an absent key returns null.
		return mailReplaceParams.getOrDefault(replaceKey,null);
	}

	public boolean isHTMLWrapNeeded()
	{
		return isHTMLWrapNeeded;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isEmailEnabled()
	{
		return emailEnabled;
	}

	public boolean isSmsEnabled()
	{
		return smsEnabled;
	}

	public void setEmailEnabled(boolean emailEnabled)
	{
		this.emailEnabled = emailEnabled;
	}

	public void setSmsEnabled(boolean smsEnabled)
	{
		this.smsEnabled = smsEnabled;
	}

	public void setNotificationId(long notificationId)
	{
		this.notificationId = notificationId;
	}

	public void setParams(JSONObject params)
	{
		this.params = params;
	}

	public void setTemplate(NotificationTemplate template)
	{
		this.template = template;
	}

	public void setTemplateId(long templateId)
	{
		this.templateId = templateId;
	}

	public void setHistoryId(Long historyId)
	{
		this.historyId = historyId;
	}

	public void setMailReplaceParams(HashMap<String, String> mailReplaceParams)
	{
		this.mailReplaceParams = mailReplaceParams;
	}

	public void appendMailReplaceParams(String replaceKey, String replaceValue)
	{
		mailReplaceParams.put(replaceKey,replaceValue);
	}

	/**
	 * A setter despite its name; it overloads the getter above.
	 */
	public void isHTMLWrapNeeded(boolean isHTMLWrapNeeded)
	{
		this.isHTMLWrapNeeded = isHTMLWrapNeeded;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	/**
	 * Returns the same DataObject loaded in the constructor, not a fresh query.
	 */
	public DataObject getNotificationDO()
	{
		return notificationDO;
	}

	/**
	 * Edits the template in place, so a second call works on text that was already replaced.
	 */
	public void replacePlaceHolderInBody(String... params)
	{
		template.setMailContent(NotificationUtils.replacePlaceHolder(template.getMailContent(),params));
	}

	public void replacePlaceHolderInSubject(String... params)
	{
		template.setMailSubject(NotificationUtils.replacePlaceHolder(template.getMailSubject(),params));
	}

	public void replacePlaceHolderInMessage(String... params)
	{
		template.setSmsContent(NotificationUtils.replacePlaceHolder(template.getSmsContent(), params));
	}

	/**
	 * The first call asks NotificationUtils.canSendNotification and caches the result. Later
	 * changes to this object do not change the answer.
	 */
	public Boolean isAllowedToSend() throws Exception
	{
		if(isAllowedToSend == null)
		{
			isAllowedToSend = NotificationUtils.canSendNotification(this);
		}
		return isAllowedToSend;
	}
}
