/*
 * Manages technician accounts: it creates them, changes their password, email, roles and device
 * groups, enables or disables them, deletes them, and bulk-adds them through LDAP discovery,
 * either once or on a schedule. Creating an account stages linked rows from the authentication
 * tables, the view tables and the personalization tables in one DataObject. That object is then
 * handed to ELAAuthUtil.createUserAccount to be persisted. Updating changes the password through
 * AuthUtil first, then stages email and role edits on the technician's stored DataObject and
 * writes them in a single update. Password-policy failures are turned into numeric status codes by
 * matching the PasswordException message text.
 */
package com.calvodex.ela.server.common.config.technician;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PasswordException;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.LaUtil;
import com.adventnet.la.i18n.ResourceBundleMgr;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.lc.FieldRepository;
import com.adventnet.sa.server.util.HostDBHandler;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.authorization.authtoken.ADSAuthTokenHandler;
import com.calvodex.ads.fw.common.layout.EmbedDashboardUtils;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.adsreports.handler.ReportsPermissionHandler;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.server.common.delegation.config.ELADynamicResourceHandler;
import com.calvodex.ela.server.common.discovery.windows.domain.ScheduledDiscoveryHandler;
import com.calvodex.ela.server.common.discovery.windows.domain.ScheduledDiscoveryParams;
import com.calvodex.ela.server.common.schedule.ad.CommonObjectImport;
import com.calvodex.ela.server.common.schedule.config.ELABaseScheduleImpl;
import com.calvodex.ela.server.common.schedule.config.PeriodicScheduleImpl;
import com.calvodex.ela.server.common.schedule.config.ScheduleUtil;
import com.calvodex.ela.server.enterprise.AdminServerUtil;
import com.calvodex.ela.server.importlog.ImportUtils;
import com.calvodex.ela.server.technician.ELAAuthUtil;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.itsf.common.delegation.config.DynamicResourceDetails;
import com.calvodex.itsf.common.delegation.config.StaticResourceHandler;
import com.calvodex.itsf.common.delegation.info.RoleInfoUtil;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.discovery.DiscoveryHandler;
import com.calvodex.itsf.common.discovery.DiscoveryParameters;
import com.calvodex.itsf.common.discovery.windows.ldap.ADQueryBase;
import com.calvodex.itsf.common.discovery.windows.ldap.BasicLdapQuery;
import com.calvodex.itsf.common.incident.workbench.util.AnalysisDataUtil;
import com.calvodex.itsf.common.util.ITSFCommonUtil;
import com.calvodex.itsf.common.util.JSONUtil;
import com.calvodex.itsf.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stateless static utility; its only fields are the logger and the two lookup names used for
 * account creation and password changes.
 */
public class AddOrUpdateTechnician
{
	private static final Logger LOGGER = Logger.getLogger(AddOrUpdateTechnician.class.getName());
	/**
	 * This one profile name supplies both the account profile and the password profile of every
	 * new technician.
	 */
	private static final String DEFAULT_PROFILE = "Profile 2";
	/**
	 * The same service name is used when a new account is created and when updateTechnician
	 * changes a password, so the two must stay in step.
	 */
	private static final String DEFAULT_SERVICE = "System";

	/**
	 * Defaults to a non-centralised request with report permissions assigned.
	 */
	public static boolean addNewTechnician(TechnicianProperties userProperties) throws BaseStatusCode
	{
		return addNewTechnician(userProperties, Boolean.FALSE, true);
	}

	/**
	 * Keeps report assignment on and lets the caller choose the persistence target.
	 */
	public static boolean addNewTechnician(TechnicianProperties userProperties, boolean isCentralisedRequest) throws BaseStatusCode
	{
		return addNewTechnician(userProperties, isCentralisedRequest, true);
	}

	/**
	 * Constructs and then adds new Technician details to DB.
	 *
	 * @param userProperties            {@link TechnicianProperties}
	 * @param isCentralisedRequest      {@link Boolean}
	 * @param assignReportstoUsers      {@link Boolean}
	 */
	public static boolean addNewTechnician(TechnicianProperties userProperties, boolean isCentralisedRequest, boolean assignReportstoUsers) throws BaseStatusCode
	{
		// Domain, name and password are required, but email may be null. The duplicate check runs
		// before any row is built, so an existing name and domain pair fails with 7938 and nothing
		// is written.
		if ((userProperties.getDomainName() == null) || (userProperties.getTechnicianName() == null) || (userProperties.getPassword() == null))
		{
			throw BaseStatusCode.getBaseStatusCode(7427);
		}

		if (TechnicianUtil.isTechnicianExists(userProperties.getTechnicianName(), userProperties.getDomainName()))
		{
			throw BaseStatusCode.getBaseStatusCode(7938);
		}

		try
		{
			// Both IDs are looked up by name, so either lookup failing lands in the generic catch
			// and the method returns false.
			Long profileID = AuthUtil.getPasswordProfileId(AddOrUpdateTechnician.DEFAULT_PROFILE);
			Long ServiceID = AuthUtil.getServiceId(AddOrUpdateTechnician.DEFAULT_SERVICE);
			DataObject dobj = PersistenceDBUtil.getPersistence().constructDataObject();

			Row row = new Row("AaaUser");
			row.set("FIRST_NAME", "EVENTLOG_USER");
			dobj.addRow(row);
			// The user ID is read back after addRow, and later rows use it as their USER_ID
			// foreign key, so it must not be read any earlier.
			Object userId = row.get("USER_ID");

			row = new Row("AaaLogin");
			// The login name is stored in lower case but the domain keeps its given case. The
			// existence check above receives the name unchanged.
			row.set("NAME", userProperties.getTechnicianName().toLowerCase());
			row.set("DOMAINNAME", userProperties.getDomainName());
			dobj.addRow(row);

			row = new Row("AaaAccount");
			row.set("SERVICE_ID", ServiceID);
			row.set("ACCOUNTPROFILE_ID", profileID);
			dobj.addRow(row);

			row = new Row("AaaPassword");
			row.set("PASSWORD", userProperties.getPassword());
			row.set("PASSWDPROFILE_ID", profileID);
			dobj.addRow(row);

			// getFirstRow is valid here because so far the DataObject holds exactly one AaaAccount
			// row and one AaaPassword row.
			row = new Row("AaaAccPassword");
			row.set("ACCOUNT_ID", dobj.getFirstRow("AaaAccount").get("ACCOUNT_ID"));
			row.set("PASSWORD_ID", dobj.getFirstRow("AaaPassword").get("PASSWORD_ID"));
			dobj.addRow(row);

			row = new Row("AaaAccOwnerProfile");
			row.set("ACCOUNT_ID", dobj.getFirstRow("AaaAccount").get("ACCOUNT_ID"));
			row.set("ALLOWED_SUBACCOUNT", -1);
			dobj.addRow(row);

			row = new Row("AaaContactInfo");
			row.set("EMAILID", userProperties.getTechnicianEmail());
			dobj.addRow(row);

			row = new Row("AaaUserContactInfo");
			row.set("USER_ID", userId);
			row.set("CONTACTINFO_ID", dobj.getFirstRow("AaaContactInfo").get("CONTACTINFO_ID"));
			dobj.addRow(row);
			// Any failure while adding the locale, view or role rows is printed and skipped. The
			// account is still created, just without those rows.
			try
			{
				Row personalDetails = new Row("EventlogUsersPersonal");
				personalDetails.set("LOGIN_ID", dobj.getFirstRow("AaaLogin").get("LOGIN_ID"));
				// A new technician starts with the default admin's locale.
				personalDetails.set("LOCALE_ID", ResourceBundleMgr.getInstance().getUserLocaleID(TechnicianUtil.getDefaultAdminUserID()));
				dobj.addRow(personalDetails);

				DynamicResourceDetails dynamicResource = getDynamicResourceDetails(userProperties);
				ELADynamicResourceHandler.includeViewConfigurations(dobj, dynamicResource, userId);

				StaticResourceHandler.includeDelegatedRolesMapping(dobj, userId, userProperties.getDelegatedRoles());

				boolean isAdminUser = userProperties.isAdminUser();
				// Admin-server mode is detected only when the system property is exactly the
				// string "true".
				boolean isAdminServerAndAdminUser = isAdminUser && "true".equals(System.getProperty("isAdminServer"));
				// On the admin server an admin gets one full-access view per collector
				if (isAdminServerAndAdminUser)
				{
					// Each collector gets its own "All Devices" view with full access. Its VIEW_ID
					// is read after addRow and written back as its own DEFAULT_VIEWID. If the map
					// is empty, an admin on the admin server gets no UserResourceView row.
					HashMap<Long, String> collectorIds = AdminServerUtil.getInstance().getCollectorIdToDisplayNameMap();
					for (Map.Entry<Long, String> entry : collectorIds.entrySet())
					{
						Row userResourceViewRow = new Row("UserResourceView");
						userResourceViewRow.set("USER_ID", userId);
						userResourceViewRow.set("VIEW_NAME", "All Devices");
						userResourceViewRow.set("VIEW_RESOURCE", "1=1");
						dobj.addRow(userResourceViewRow);
						Object viewId = userResourceViewRow.get("VIEW_ID");
						userResourceViewRow.set("DEFAULT_VIEWID", viewId);

						Row collectorToURVMappingRow = new Row("CollectorToURVMapping");
						collectorToURVMappingRow.set("CID", entry.getKey());
						collectorToURVMappingRow.set("VIEW_ID", viewId);
						// The collector display name gets a "_DV" suffix, so a collector shown as
						// "East" maps to "East_DV".
						collectorToURVMappingRow.set("DISPLAYNAME", entry.getValue() + "_DV");

						dobj.addRow(collectorToURVMappingRow);
					}
				}
				else
				{
					row = new Row("UserResourceView");
					row.set("USER_ID", userId);
					row.set("VIEW_NAME", "All Devices");
					dobj.addRow(row);
					// In this branch the view just added is the only UserResourceView row, so
					// getFirstRow returns it and the view becomes its own default.
					row.set("DEFAULT_VIEWID", dobj.getFirstRow("UserResourceView").get("VIEW_ID"));
					if (isAdminUser)
					{
						row.set("VIEW_RESOURCE", "1=1");
					}
					else
					{
						// A non-admin's view is limited to the group IDs, joined by
						// StringUtil.arrayToString. An admin gets the unrestricted "1=1" instead.
						row.set("VIEW_RESOURCE", StringUtil.arrayToString(userProperties.getGroupIDList()));
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			row = new Row("ADSPersonalizeSettings");
			try
			{
				row.set("USER_ID", userId);
				// The new user's date-time format is copied from the display format in effect at
				// creation time.
				row.set("DATE_TIME_FORMAT", DateFormatUtil.getDisplayDateformat());
				dobj.addRow(row);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// The persistence target depends on isCentralisedRequest. dobj is replaced with the
			// returned object, so the USER_ID read next comes from the created account.
			dobj = ELAAuthUtil.createUserAccount(dobj, CommonUtil.getPersistence(isCentralisedRequest));

			userProperties.setUserID((Long)dobj.getFirstValue("AaaUser", "USER_ID"));
			// The audit entry is written only after the account exists, so a failed creation
			// leaves no ADD audit record.
			new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.TECHNICIAN, ELATechnicianAuditEntry.AuditActions.ADD, "AUDIT_ADD_TECHNICIAN", userProperties.getTechnicianName(),
				"ads.technician_audit.success.message").commitEntry();
			if (assignReportstoUsers)
			{
				// Report permissions are queued only after the user ID has been set on
				// userProperties, and only when the caller asked for it.
				ReportsPermissionQueueHandler.getInstance().assignReportsPermission(userProperties.getUserID());
			}

			return true;
		}
		catch (PasswordException exp)
		{
			exp.printStackTrace();
			// Some messages are matched with contains and others with equals, so their exact
			// wording matters. A message that matches none of them falls through, and the method
			// returns false instead of throwing.
			if (exp.getMessage().contains("Length of the new password is smaller"))
			{
				throw BaseStatusCode.getBaseStatusCode(24577);
			}
			else if (exp.getMessage().contains("Length of the new password is greater"))
			{
				throw BaseStatusCode.getBaseStatusCode(24578);
			}
			else if (exp.getMessage().equals("password cannot be the same as loginname"))
			{
				throw BaseStatusCode.getBaseStatusCode(24579);
			}
			else if (exp.getMessage().equals("password should begin with an alphabet"))
			{
				throw BaseStatusCode.getBaseStatusCode(24580);
			}
			else if (exp.getMessage().contains("special characters"))
			{
				throw BaseStatusCode.getBaseStatusCode(24581);
			}
			else if (exp.getMessage().equals("password should have both upper and lower case letters"))
			{
				throw BaseStatusCode.getBaseStatusCode(24582);
			}
		}
		catch (Exception e)
		{
			// Any other failure is printed and reported to the caller as false.
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Describes the default "All Devices" view as system-generated, default and not editable.
	 * Admins get full access and everyone else is limited to their group IDs.
	 */
	private static DynamicResourceDetails getDynamicResourceDetails(TechnicianProperties userProperties) {
		DynamicResourceDetails dynamicResource = new DynamicResourceDetails();
		dynamicResource.setViewName("All Devices");
		dynamicResource.setDefault(true);
		dynamicResource.setSystemGenerated(true);
		dynamicResource.setEditable(false);
		if (userProperties.isAdminUser()) {
			dynamicResource.setFullAccess(true);
		} else {
			// This runs only for non-admins, whose group ID list is then wrapped as a fixed-size
			// list.
			dynamicResource.setGroupIds(Arrays.asList(userProperties.getGroupIDList()));
			dynamicResource.setFullAccess(false);
		}
		return dynamicResource;
	}
	
	/**
	 * Enables or disables one or more technicians along with a status of 'access restriction'
	 *
	 * @param userIdList	an array containing the 'user id' of those technicians which have to be enabled/disabled
	 * @param status		if true, enables the technicians if false, disables them
	 * @param isCentralisedRequest
	 * @return				the result of the operation
	 */
	public static boolean updateStatus(Long[] userIdList, boolean status, Long currentLoginID, boolean isCentralisedRequest)
	{
		try
		{
			// Enabling only re-enables the accounts. Disabling also removes access that already
			// exists.
			if (status)
			{
				TechnicianUtil.enableUsers(userIdList, isCentralisedRequest);
			}
			else
			{
				// Tokens are revoked before the accounts are disabled and sessions are invalidated
				// after, so a disabled technician keeps neither API tokens nor live sessions.
				LOGGER.info("Disabling auth tokens for " + Arrays.asList(userIdList));
				revokeAllTokens(userIdList);
				TechnicianUtil.disableUsers(userIdList, currentLoginID, isCentralisedRequest);
				TechnicianUtil.inValidateAllActiveSessions(userIdList);
			}
			// This applies only when the default admin is in the list. Enabling while the default
			// password is unchanged sets the restriction to true; enabling after it was changed,
			// or any disabling, sets it to false.
			if(ArrayUtils.contains(userIdList,TechnicianUtil.getDefaultAdminUserID()))
			{
				TechnicianUtil.updateAccessRestrictionStatus((status && !(ForcePasswordResetHandler.isDefaultAdminPasswordChanged())));
			}
			// A centralised request skips the host database sync.
			if(!isCentralisedRequest) {
				HostDBHandler.synchronizeNow("Technician Status updated");
			}
			return true;
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}
		return false;
	}

	/**
	 * Updates the concerned technician details in DB.
	 *
	 * @param userProperties		{@link TechnicianProperties}
	 * @param isAdmin				{@link Boolean}
	 * @param userID				{@link Long}
	 */
	public static boolean updateTechnician(TechnicianProperties userProperties, boolean isAdmin, Long userID) throws BaseStatusCode
	{
		// The finally block reads this flag, so sessions are dropped whenever the password or the
		// roles actually changed, even if a later step fails.
		boolean requireSessionInvalidation = false;
		try
		{
			// The permission result gates only role and device-group changes. The password and
			// email can still change when isAllowed is false.
			boolean isAllowed = TechnicianUtil.isAllowedRoleUpdateOrDelete(userID, userProperties.getUserID());
			if (userProperties.getPassword() != null)
			{
				try
				{
					// An admin can reset a password without the old one. Anyone who supplies the
					// old password has it verified. A non-admin with no old password gets 7427,
					// which passes through the outer catch unchanged.
					if (isAdmin && (userProperties.getOldPassword() == null))
					{
						AuthUtil.changePasswordForUser(userProperties.getTechnicianName(), DEFAULT_SERVICE, null, userProperties.getPassword(), userProperties.getDomainName());
					}
					else if (userProperties.getOldPassword() != null)
					{
						AuthUtil.changePasswordForUser(userProperties.getTechnicianName(), DEFAULT_SERVICE, userProperties.getOldPassword(), userProperties.getPassword(), userProperties.getDomainName());
					}
					else
					{
						throw BaseStatusCode.getBaseStatusCode(7427);
					}
					requireSessionInvalidation = true;
					// The restriction is lifted only for the account named exactly "admin". The
					// stored flag is written only while it still reads "false".
					if (userProperties.getTechnicianName().equals("admin"))
					{
						String isAdminPasswordUpdated = (String) ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "ADMIN_PASSWORD_UPDATED");
						if (isAdminPasswordUpdated.equals("false"))
						{
							ITSFCommonUtil.updateConfigurationForConfTable("SystemConfigurations", "ADMIN_PASSWORD_UPDATED", "true", true);
						}
						TechnicianUtil.updateAccessRestrictionStatus(false);
					}
				}
				catch (PasswordException exp)
				{
					if (exp.getMessage().contains("Length of the new password is smaller"))
					{
						throw BaseStatusCode.getBaseStatusCode(24577);
					}
					else if (exp.getMessage().contains("Length of the new password is greater"))
					{
						throw BaseStatusCode.getBaseStatusCode(24578);
					}
					else if (exp.getMessage().equals("password cannot be the same as loginname"))
					{
						throw BaseStatusCode.getBaseStatusCode(24579);
					}
					else if (exp.getMessage().equals("password should begin with an alphabet"))
					{
						throw BaseStatusCode.getBaseStatusCode(24580);
					}
					else if (exp.getMessage().contains("special characters"))
					{
						throw BaseStatusCode.getBaseStatusCode(24581);
					}
					else if (exp.getMessage().equals("password should have both upper and lower case letters"))
					{
						throw BaseStatusCode.getBaseStatusCode(24582);
					}
					else if (exp.getMessage().equals("new password matches one of old password"))
					{
						throw BaseStatusCode.getBaseStatusCode(24583);
					}
					throw BaseStatusCode.getBaseStatusCode(7176);
				}
			}

			// The block runs only if an email, roles or groups were supplied. Every change is
			// staged on dobj and written by the single update further down.
			if ((userProperties.getTechnicianEmail() != null) || (userProperties.getDelegatedRoles() != null) || (userProperties.getGroupIDList() != null))
			{
				boolean permissionHandling = false;
				DataObject dobj = TechnicianUtil.getTechinicianDetailsDO(userProperties.getUserID());
				if (userProperties.getTechnicianEmail() != null)
				{
					Row contactRow = dobj.getFirstRow("AaaContactInfo");
					contactRow.set("EMAILID", userProperties.getTechnicianEmail());
					dobj.updateRow(contactRow);

					// Runs only when the updated user is the getMickeyAdminID account, mail is
					// configured, and the new address differs from the stored one, ignoring case.
					// In that case the mail settings' admin address is updated to match.
					if ((userProperties.getUserID().longValue() == TechnicianUtil.getMickeyAdminID()) && MailHandler.isMailConfigured() && !userProperties.getTechnicianEmail().equalsIgnoreCase(LaUtil.getInstance().getUserMailId(TechnicianUtil.getMickeyAdminID())))
					{
						JSONObject mailSettingsEmailJson = new JSONObject();
						mailSettingsEmailJson.put("ADMIN_MAIL_ID", userProperties.getTechnicianEmail());
						MailHandler.setMailSettings(mailSettingsEmailJson);
						new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.MAIL_NOTIFICATION, ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_UPDATE_MAIL_NOTIFICATION", "Admin email ID", "ads.technician_audit.success.message").commitEntry();
					}
				}
				Set<Long> oldRoles = new HashSet<>();
				// The current roles come from the ADSRoles rows that are part of the technician
				// details DataObject.
				for (Iterator<?> oldRolesItr = dobj.getRows("ADSRoles"); oldRolesItr.hasNext();)
				{
					oldRoles.add((Long) ((Row) oldRolesItr.next()).get("ROLE_ID"));
				}
				Set<Long> newRoles = userProperties.getDelegatedRoles();

				// Set.equals compares contents, so resubmitting the same roles skips all role
				// work. A group list alone then goes to the else branch below.
				if (isAllowed && (newRoles != null) && !(oldRoles.equals(newRoles)))
				{
					boolean isAdminUser = userProperties.isAdminUser();
					Row userRow = dobj.getFirstRow("AaaUser");
					userRow.set("FIRST_NAME", "EVENTLOG_USER");
					dobj.updateRow(userRow);
					// The removed roles are the old set minus the new one. With old {1,2} and new
					// {2,3}, role 1 is deleted and, after the removeAll below, role 3 is added.
					Set<Long> toBeDeletedRoles = new HashSet<>(oldRoles);
					toBeDeletedRoles.removeAll(newRoles);
					dobj.deleteRows("ADSTechnicianDelegatedRoles", new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "ROLE_ID"), toBeDeletedRoles.toArray(), 8));
					Set<Long> roleIds = EmbedDashboardUtils.getEmbedDashboardRoleIds();
					// Embed links are removed only when the user held at least one embed-dashboard
					// role before and holds none now.
					if (roleIds.stream().anyMatch(oldRoles::contains) && roleIds.stream().noneMatch(newRoles::contains)) {
						EmbedDashboardUtils.deleteAllEmbedLinksBasedOnUserIds(Collections.singleton(userProperties.getUserID()));
					}
					// After this removeAll, newRoles holds only the roles that are not yet
					// assigned, so existing mappings are not added again.
					newRoles.removeAll(oldRoles);
					for (Long role : newRoles)
					{
						Row newRole = new Row("ADSTechnicianDelegatedRoles");
						newRole.set("ROLE_ID", role);
						newRole.set("USER_ID", userProperties.getUserID());
						dobj.addRow(newRole);
					}

					// Gaining the administrator role switches the view to full access, and losing
					// it switches to operator access. A user who stays non-admin has their device
					// groups refreshed, and one who stays admin needs no view change.
					if (isAdminUser && !(oldRoles.contains(RoleInfoUtil.getAdministratorRoleId())))
					{
						TechnicianUtil.changeDynamicResourceToAdminAccess(userProperties);
					}
					else if (oldRoles.contains(RoleInfoUtil.getAdministratorRoleId()) && !isAdminUser)
					{
						TechnicianUtil.changeDynamicResourceToOperatorAccess(userProperties);
					}
					else if(!isAdminUser)
					{
						TechnicianUtil.handleDeviceGroupUpdate(userProperties);
					}

					// Both caches are cleared so the next access check reloads the new roles.
					UserAccessResource.removeUserStaticCache(userProperties.getUserID());
					UserAccessResource.removeUserCache(userProperties.getUserID());
					permissionHandling = true;
					requireSessionInvalidation = true;

				}
				else if(isAllowed && userProperties.getGroupIDList() != null)
				{
					TechnicianUtil.handleDeviceGroupUpdate(userProperties);
					UserAccessResource.removeUserCache(userProperties.getUserID());
				}
				// Report permissions are reset only after the role change has been written, so the
				// initial access is computed from the new roles.
				PersistenceDBUtil.getPersistence().update(dobj);
				if (permissionHandling)
				{
					ReportsPermissionHandler.removeAllAccess(userProperties.getUserID());
					ReportsPermissionHandler.assignInitialAccess(userProperties.getUserID());
				}

			}
			new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.TECHNICIAN, ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_UPDATE_TECHNICIAN", userProperties.getTechnicianName(), "ads.technician_audit.success.message").commitEntry();
			return true;
		}
		catch (BaseStatusCode statusCode)
		{
			// Status codes are rethrown so callers see validation errors. Every other exception
			// ends as a false return.
			throw statusCode;
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}
		finally
		{
			// This runs on success, on a thrown status code and on a failure alike.
			if (requireSessionInvalidation)
			{
				TechnicianUtil.inValidateAllActiveSessions(userProperties.getUserID());
			}
		}
		return false;
	}
	
	public static boolean delete(Long[] longArray, Long currentUserID ,boolean isLog360Request) throws BaseStatusCode
	{
		// The permission check covers the whole array before anything is touched. One protected ID
		// rejects the entire request with 7426.
		if(!TechnicianUtil.isAllowedRoleUpdateOrDelete(currentUserID, longArray))
		{
			throw BaseStatusCode.getBaseStatusCode(7426);
		}
		try
		{
			// Dependent data is cleared first: two-factor enrollment, imports, alerts, tokens and
			// open analyses.
			ADSTwoFactorHandler.deleteUserEnrollment(new JSONArray(Arrays.asList(longArray)));
			ImportUtils.handleTechnicianDeletion(longArray);
			AlertUtil.handleTechnicianDeletion(longArray);
			revokeAllTokens(longArray);
			AnalysisDataUtil.closeAllAnalysis(longArray);
			List<String> users = new ArrayList<>();
			// Login names are collected before AaaUser is deleted, because the audit text needs
			// them. The entry is committed only after every delete succeeds.
			DataObject dobj = PersistenceDBUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), longArray, 8));
			dobj.getRows("AaaLogin").forEachRemaining(row -> users.add((String) ((Row) row).get("NAME")));
			ELATechnicianAuditEntry auditEntry = new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.TECHNICIAN, ELATechnicianAuditEntry.AuditActions.DELETE, "AUDIT_DELETE_TECHNICIAN", String.join(",", users), "ads.technician_audit.success.message");
			// Selects the building-block groups of these users' SYSLOG, APPLICATION and SYSLOG-RS
			// reports, joined on PROFILENAME = RBBGNAME, and deletes each group row one at a time.
			SelectQueryImpl sq = new SelectQueryImpl(new Table("ReportConfig"));
			String[] profileName = {"PROFILENAME"};
			String[] rbbgName = {"RBBGNAME"};
			String[] reportType ={"SYSLOG","APPLICATION","SYSLOG-RS"};
			sq.addJoin(new Join(Table.getTable("ReportConfig"),Table.getTable("ReportBuildingBlockGroup"),profileName,rbbgName,2));
			sq.setCriteria(new Criteria(Column.getColumn("ReportConfig", "USERID"), longArray, 8).and(new Criteria(Column.getColumn("ReportConfig", "REPORTTYPE"), reportType,8)));
			sq.addSelectColumn(new Column("ReportBuildingBlockGroup","*"));
			DataObject doo = PersistenceDBUtil.getPersistence().get(sq);
			Iterator<?> itr = doo.getRows("ReportBuildingBlockGroup");
			while(itr.hasNext()) {
				PersistenceDBUtil.getPersistence().delete((Row)itr.next());
			}
			PersistenceDBUtil.getPersistence().delete(new Criteria(new Column("LoginToDomainMapping", "LOGINID"), longArray, 8));
			PersistenceDBUtil.getPersistence().delete(new Criteria(new Column("FwReportsVsUsers", "USER_ID"), longArray, 8));
			PersistenceDBUtil.getPersistence().delete(new Criteria(new Column("FwReportsGroupsVsUsers", "USER_ID"), longArray, 8));
			PersistenceDBUtil.getPersistence().delete(new Criteria(new Column("FwReportsCategoriesVsUsers", "USER_ID"), longArray, 8));
			// Only the AaaUser delete uses the persistence chosen by isLog360Request. The mapping
			// deletes above use the default one.
			PersistenceDBUtil.getPersistence(isLog360Request).delete(new Criteria(new Column("AaaUser", "USER_ID"), longArray, 8));
			for (Long id : longArray)
			{
				UserAccessResource.removeUserCache(id);
			}
			// Cached access data and field map values are dropped after the rows are gone.
			FieldRepository.deleteMapValues(longArray);
			auditEntry.commitEntry();
			return true;
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}
		return false;
	}
	
	/**
	 * All group DNs go into one discovery with no base context.
	 */
	public static boolean addGroupUsers(Long domainId, JSONArray groupDNs, TechnicianProperties commonProperties)throws Exception
	{
		return discoverAndAddTechnicians(domainId, groupDNs, null, commonProperties);
	}

	public static boolean addOUusers(Long domainId, JSONArray ouDNs, TechnicianProperties commonProperties)
	{
		// Each OU runs as its own discovery, and one failing does not stop the rest. The result is
		// false if any of them failed and true for an empty array.
		boolean status = true;
		for (int index = 0; index < ouDNs.length(); index++)
		{
			try
			{
				discoverAndAddTechnicians(domainId, null, ouDNs.optString(index, null), commonProperties);
			}
			catch (Exception exp)
			{
				status = false;
				exp.printStackTrace();
			}
		}
		return status;
	}

	private static boolean discoverAndAddTechnicians(Long domainID, JSONArray groupDNs, String baseContext, TechnicianProperties commonProperties) throws Exception
	{
		JSONObject domainDetails = ADSDomainHandler.getDomainDetailsFromID(domainID);
		DiscoveryParameters parameters = DiscoveryHandler.getCommonDomainDiscoveryParams(domainDetails, false, 201);
		parameters.setConfigureDefaultFileDump(false);
		// The listener carries the shared properties that each discovered user is created with.
		parameters.setListner(new TechnicianDiscoveryListener(domainDetails, commonProperties, null));
		BasicLdapQuery userQuery = parameters.getLdapQuery();
		if (groupDNs != null)
		{
			// Group DNs are converted to primary tokens and ANDed into the user query, so only
			// members of those groups are found.
			JSONArray domainGroups = TechnicianUtil.getGroupPrimaryTokens(JSONUtil.toStringArray(groupDNs));
			userQuery.andQuery(ADQueryBase.getLDAPwithGroupCriteria(domainGroups));
		}
		// baseContext is null for group discovery and is one OU DN for OU discovery.
		userQuery.setBaseContext(baseContext);
		parameters.setLdapQuery(userQuery);
		DiscoveryHandler.startWindowsCustomDiscovery(parameters, false);
		return true;
	}

	public static void configureScheduledDiscovery(JSONObject reqJsonObject) throws Exception
	{
		// DOMAIN_ID, NUMBER_OF_DAYS, INBUILT_CRITERIA and TECHNICIAN_PROPERTIES are required, so
		// getLong and getJSONObject throw when any is missing. The schedule name and
		// EXECUTE_IMMEDIATELY are optional.
		Long domainID = reqJsonObject.getLong("DOMAIN_ID");
		String scheduleName = reqJsonObject.optString("SCHEDULE_NAME", null);
		Long noOfDays = reqJsonObject.getLong("NUMBER_OF_DAYS");
		// A duplicate schedule name is rejected with the same code used for a duplicate
		// technician.
		if (ScheduleUtil.isScheduleNameExists(scheduleName))
		{
			throw BaseStatusCode.getBaseStatusCode(7938);
		}
		JSONObject inbuiltCriteria = reqJsonObject.getJSONObject("INBUILT_CRITERIA");
		ScheduledDiscoveryParams params = new ScheduledDiscoveryParams(domainID);
		JSONObject additionalInput = reqJsonObject.getJSONObject("TECHNICIAN_PROPERTIES");
		params.setAdditionalInput(additionalInput);
		params.setInbuiltCriteria(inbuiltCriteria);
		params.setDiscoveryListner(TechnicianDiscoveryListener.class.getCanonicalName());
		params.setImdteCall(reqJsonObject.optBoolean("EXECUTE_IMMEDIATELY", false));
		PeriodicScheduleImpl periodicSchedule = new PeriodicScheduleImpl(scheduleName, CommonObjectImport.class.getCanonicalName());
		periodicSchedule.setUnitsOfTime(ELABaseScheduleImpl.UnitofTime.HOURS);
		// A non-positive day count is raised to 1, and the period is stored in hours: 3 days gives
		// 72, while 0 or -2 gives 24.
		if (noOfDays <= 0)
		{
			noOfDays = 1L;
		}
		long hourPeriod = noOfDays * 24;
		periodicSchedule.setTimePeriod(hourPeriod);
		params.setScheduleInfo(periodicSchedule);
		ScheduledDiscoveryHandler.createScheduledDiscovery(params);
	}

	public static void updateLanguageDetails(String localeID, HttpServletRequest request)
	{
		try
		{
			// A null locale ID or one with no matching row leaves everything unchanged, and
			// failures are only printed.
			if (localeID != null)
			{
				Criteria crit = new Criteria(Column.getColumn("EventlogLocaleDetails", "LOCALE_ID"), localeID, 0);
				DataObject dataObj = DataAccess.get("EventlogLocaleDetails", crit);
				if (!dataObj.isEmpty())
				{
					Row row = dataObj.getFirstRow("EventlogLocaleDetails");
					// The request's i18n details are updated, and the locale is saved for the user
					// of the current credential rather than for any technician passed in.
					com.adventnet.sa.server.util.CommonUtil.updateI18Ndetails(((Long) row.get("LOCALE_ID")), row.get("LOCALE_LANGUAGE").toString(), row.get("LOCALE_COUNTRY").toString(), request);
					Credential crd = AuthUtil.getUserCredential();
					I18NUtil.setUserLocale(crd.getUserId(), (Long) row.get("LOCALE_ID"));
				}
			}
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}
	}

	public static void updateDateTimeFormat(String confValue) throws JSONException
	{
		JSONObject result = DateFormatUtil.isValidDate(confValue);
		// When isValidDate reports STATUS_CODE 1, the stored format is left as it is. Otherwise
		// the value is passed as both arguments to selectDateFormats.
		if (result.getInt("STATUS_CODE") == 1)
		{
			return;
		}
		DateFormatUtil.selectDateFormats(confValue, confValue);
	}
	
	/**
	 * Tokens are removed for all given users under the current product ID. Both updateStatus and
	 * delete call this before changing the accounts.
	 */
	public static void revokeAllTokens(Long[] userIDs) {
		LOGGER.log(Level.INFO, "Revoking all tokens associated with technicians: {0}", Arrays.toString(userIDs));
		ADSAuthTokenHandler.removeAllTokens(false, CommonUtil.getProductId(), userIDs);
	}

}
