/*
 * Serves tenant configuration requests for Office 365 and Exchange accounts. Each handler reads a
 * JSON object from the "req" request parameter and delegates to TenantConfigurationServer. It
 * writes that result as a JSON response body. Handlers that change an account also record an audit
 * entry through O365AccountManager.fillAuditDetails. The activity ID is picked from the account's
 * exchange type and the outcome. Every handler returns null, and an exception is only logged, so a
 * failing request may get an empty body. One shared instance is handed out by getInstance.
 */
package com.calvodex.rmp.office365.configuration;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.licensing.Environment;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.office365.O365AccountManager;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.util.Arrays;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class TenantConfigurationClient{

	/**
	 * volatile is required for the double-checked locking in getInstance, so that other threads
	 * never see a partly constructed instance.
	 */
	private static volatile TenantConfigurationClient instance = null;

	public static TenantConfigurationClient getInstance(){
		// The unsynchronized check avoids locking once the instance exists. The second check
		// inside the lock stops two racing threads from both constructing one.
		if(instance ==null){
			synchronized (TenantConfigurationClient.class) {
				if(instance ==null){
					instance = new TenantConfigurationClient();
				}
			}
		}
		return instance;
	}

	/**
	 * This method gets the account details of o365 
	 * @param request
	 * @param resp
	 * @return null
	 */
	public String getAccountDetails(HttpServletRequest request, HttpServletResponse resp)
	{
		LogWriter.office365.log(Level.FINE, "API Called: getAccountDetails");
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			// The request JSON is used only for checkForError, which defaults to false when
			// absent.
			JSONObject params = new JSONObject(request.getParameter("req"));
			JSONObject tenantList = TenantConfigurationServer.getAccountsDetails(false, false, params.optBoolean("checkForError", false));
			resp.getWriter().print(tenantList.toString());
		}
		catch(Exception ex)
		{
			LogWriter.office365.severe("Exception in getting Account details : " +LogWriter.getStackTrace(ex));
		}
		return null;
	}
	/**
	 * This method gets the account details of o365 
	 * @param request
	 * @param resp
	 * @return null
	 */
	public String getAllAccountDetails(HttpServletRequest request, HttpServletResponse resp)
	{
		LogWriter.office365.log(Level.FINE, "API Called: getAllAccountDetails");
		try
		{
			if(!GeneralUtil.isRMPIntegratedToOMP()){
				// The license check runs on its own thread so the response is not held up by it.
				// It is skipped when the product is integrated with OMP, and it may still be
				// running after the response is written.
				new Thread(() -> LicenseUtil.checkAndUpdateLicense(Environment.office365)).start();
			}
			resp.setContentType("application/json;charset=utf-8");
			JSONObject tenantList = TenantConfigurationServer.getAccountsDetails();
			resp.getWriter().print(tenantList.toString());
		}
		catch(Exception ex)
		{
			LogWriter.office365.severe("Exception in getting Account details : " +LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	/**
	 * This method adds an account 
	 * @param request
	 * @param resp
	 * @return null
	 */
	public String addAccount(HttpServletRequest request, HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject tenantParams = new JSONObject(request.getParameter("req"));
			// The three credential fields are decoded in place before TenantConfigurationServer
			// sees them, so both the server call and the audit below use the decoded values.
			GeneralUtil.decodeJsonValues(tenantParams,Arrays.asList("USERNAME","ACCOUNT_NAME","PASSWORD"));
			JSONObject retVal=TenantConfigurationServer.addAccountDetails(tenantParams,1);
			boolean isSuccessful=retVal.has("isSuccessful") && retVal.getBoolean("isSuccessful");
			// When the server sets LOAD_SERVERS_POPUP, no audit entry is written here.
			// configureExchangeAccount writes one later with ID 14 or 16, the same IDs that add
			// and update use when EXCHANGE_TYPE is not 1.
			if(!(retVal.has("LOAD_SERVERS_POPUP") && retVal.getBoolean("LOAD_SERVERS_POPUP"))){
				String status = isSuccessful ? "Success" : "Failed";
				// EXCHANGE_TYPE 1 selects activity ID 13; any other value selects 14. A missing
				// EXCHANGE_TYPE throws, and the response is then never written.
				int activityTypeId=tenantParams.getInt("EXCHANGE_TYPE")==1?13:14;
				JSONObject parameters = new JSONObject();
				// A failed add has no account name to report, so "-" is audited as the tenant.
				String tenantName = isSuccessful?retVal.getString("o365Account"):"-";
				if(tenantParams.has("SERVER_NAME")){
					parameters.put("Server Name", tenantParams.getString("SERVER_NAME"));
				}
				if(!isSuccessful){
					// The error reason is chosen in this order: the localized envErrorMsg, then
					// statusMsg for a duplicate, then errorMsg. If none of these keys is present,
					// getString throws and the response is not written.
					String errorMsg;
					if(retVal.has("envErrorMsg")){
						errorMsg = O365Constants.getI18NString(retVal.getString("envErrorMsg"));
					}else if(retVal.has("isDuplicate")){
						errorMsg = retVal.getString("statusMsg");
					}else{
						errorMsg = retVal.getString("errorMsg");
					}
					parameters.put("Reason", errorMsg);
				}
				if(tenantParams.has("SERVER_NAME")){
					parameters.put("Server Name", tenantParams.getString("SERVER_NAME"));
				}
				// The audit prefers ACCOUNT_NAME and falls back to USERNAME, so the request must
				// carry one of them.
				parameters.put("Username", tenantParams.has("ACCOUNT_NAME") ? tenantParams.getString("ACCOUNT_NAME") : tenantParams.getString("USERNAME"));
				O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_SETTINGS.longValue(), tenantName, activityTypeId, status, parameters);
			}
			// The server result is returned to the client whether the add succeeded or not.
			resp.getWriter().print(retVal.toString());
		}
		catch(Exception ex)
		{
			LogWriter.office365.severe("Exception in adding Account : " +LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	/**
	 * This method updates an account details 
	 * @param request
	 * @param resp
	 * @return null
	 */
	public String updateAccount(HttpServletRequest request, HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject tenantParams = new JSONObject(request.getParameter("req"));
			GeneralUtil.decodeJsonValues(tenantParams,Arrays.asList("USERNAME","ACCOUNT_NAME","PASSWORD"));
			JSONObject retVal=TenantConfigurationServer.updateAccountDetails(tenantParams);
			if(!(retVal.has("LOAD_SERVERS_POPUP") && retVal.getBoolean("LOAD_SERVERS_POPUP"))){
				boolean isSuccessful=retVal.has("isSuccessful") && retVal.getBoolean("isSuccessful");
				String status = isSuccessful ? "Success" : "Failed";
				// Updates use activity IDs 15 and 16 by exchange type. The audited tenant name
				// comes from O365_ACCOUNT in the request, which must therefore be present.
				int activityTypeId=tenantParams.getInt("EXCHANGE_TYPE")==1?15:16;
				JSONObject parameters = new JSONObject();
				parameters.put("Username",tenantParams.has("ACCOUNT_NAME") ? tenantParams.getString("ACCOUNT_NAME") : tenantParams.getString("USERNAME"));
				if(tenantParams.has("SERVER_NAME")){
					parameters.put("Server Name",tenantParams.getString("SERVER_NAME"));
				}
				if(!isSuccessful){
					String errorMsg;
					if(retVal.has("envErrorMsg")){
						errorMsg = O365Constants.getI18NString(retVal.getString("envErrorMsg"));
					}else if(retVal.has("isDuplicate")){
						errorMsg = retVal.getString("statusMsg");
					}else{
						errorMsg = retVal.getString("errorMsg");
					}
					parameters.put("Reason", errorMsg);
				}
				O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_SETTINGS.longValue(), tenantParams.getString("O365_ACCOUNT"), activityTypeId, status, parameters);
			}
			resp.getWriter().print(retVal.toString());
		}
		catch(Exception ex)
		{
			LogWriter.office365.severe("Exception in updating Account : " +LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	/**
	 * This method refreshes an account
	 * @param request
	 * @param resp
	 * @return null
	 */
	public String refreshAccount(HttpServletRequest request, HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject tenantParams = new JSONObject(request.getParameter("req"));
			long o365AccountId=tenantParams.getLong("O365_ACCOUNT_ID");
			JSONObject retVal = TenantConfigurationServer.refreshAccount(o365AccountId);
			// Success here means only that the result has no envErrorMsg, and the exchange type is
			// taken from the refresh result itself.
			boolean isSuccessful=!retVal.has("envErrorMsg");
			String status = isSuccessful ? "Success" : "Failed";
			int exchangeType=retVal.getInt("EXCHANGE_TYPE");
			int activityTypeId=exchangeType==1?17:18;
			// Account details are read again after the refresh, so the audit records the
			// ACCOUNT_STATUS the refresh left behind.
			JSONObject accountDetails=TenantConfigurationServer.getAccountDetails(o365AccountId, exchangeType, false);
			O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_SETTINGS.longValue(), accountDetails.getString("O365_ACCOUNT"), activityTypeId, status, new JSONObject().put("Updated Status", accountDetails.getString("ACCOUNT_STATUS")));
			resp.getWriter().print(retVal.toString());
		}
		catch(Exception ex)
		{
			LogWriter.office365.severe("Exception in refreshing Account : " +LogWriter.getStackTrace(ex));
		}
		return null;
	}

	public String enableDisableAccount(HttpServletRequest request, HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject tenantParams = new JSONObject(request.getParameter("req"));
			long o365AccountId=tenantParams.getLong("O365_ACCOUNT_ID");
			boolean isEnable = tenantParams.getBoolean("isEnable");
			JSONObject retVal = TenantConfigurationServer.enableDisableAccount(o365AccountId, isEnable, false);
			// Success is judged by the absence of errorMsg. The exchange type is looked up
			// separately, because the result is not read for it.
			boolean isSuccessful=!retVal.has("errorMsg");
			String status = isSuccessful ? "Success" : "Failed";
			int exchangeType=TenantConfigurationServer.getExchangeType(o365AccountId);
			int activityTypeId;
			// Four activity IDs cover the combinations: enable gives 78 or 80, disable gives 79 or
			// 81, and the first of each pair is for exchange type 1.
			if(isEnable){
				activityTypeId=exchangeType==1?78:80;
			}else{
				activityTypeId=exchangeType==1?79:81;
			}
			JSONObject accountDetails=TenantConfigurationServer.getAccountDetails(o365AccountId, exchangeType, false);
			// "Updated Status" comes from IS_ENABLED as re-read after the call, so a failed change
			// records the unchanged state. This overload also passes the Microsoft 365 category
			// and the current user's credential.
			O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_SETTINGS.longValue(), accountDetails.getString("O365_ACCOUNT"), activityTypeId, status, new JSONObject().put("Updated Status", accountDetails.getBoolean("IS_ENABLED")?"Enabled":"Disabled"),RMPAuditHandler.MICROSOFT_365.longValue(),AuthUtil.getUserCredential());
			resp.getWriter().print(retVal.toString());
		}
		catch(Exception ex)
		{
			LogWriter.office365.severe("Exception in refreshing Account : " +LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	/**
	 * This method  checks whether any operation is going on or not
	 * @param request
	 * @param resp
	 * @return null
	 */
	public String getRunningOperationStatus(HttpServletRequest request, HttpServletResponse resp)
	{
		try
		{
			JSONObject retVal = new JSONObject();
			resp.setContentType("application/json;charset=utf-8");
			JSONObject tenantParams = new JSONObject(request.getParameter("req"));
			// The boolean result is wrapped as {"status": value} for the client.
			boolean status=TenantConfigurationServer.getRunningOperationStatus(tenantParams.getLong("O365_ACCOUNT_ID"));
			retVal.put("status", status);
			resp.getWriter().print(retVal.toString());
		}
		catch(Exception ex)
		{
			LogWriter.office365.severe("Exception in deleting Account : " +LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	/**
	 * This method deletes the o365 account
	 * @param request
	 * @param resp
	 * @return null
	 */
	public String deleteAccount(HttpServletRequest request, HttpServletResponse resp)
	{
		try
		{
			JSONObject retVal = new JSONObject();
			resp.setContentType("application/json;charset=utf-8");
			JSONObject tenantParams = new JSONObject(request.getParameter("req"));
			// The account is removed before its tenant data. The JSON returned by deleteAccount
			// supplies the exchange type and account name for the audit, which is always logged as
			// "Success".
			JSONObject status = TenantConfigurationServer.deleteAccount(tenantParams.getLong("O365_ACCOUNT_ID"));
			TenantConfigurationServer.deleteTenantData(tenantParams.getLong("O365_ACCOUNT_ID"));
			int activityTypeId=status.getInt("EXCHANGE_TYPE")==1?19:20;
			O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_SETTINGS.longValue(), status.getString("O365_ACCOUNT"), activityTypeId, "Success");
			// Any exception in the deletes skips this, so {"status":true} is written only when
			// every step completed.
			retVal.put("status", true);
			resp.getWriter().print(retVal.toString());
		}
		catch(Exception ex)
		{
			LogWriter.office365.severe("Exception in deleting Account : " +LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	/**
	 * This method deletes the o365 account data
	 * @param request
	 * @param resp
	 * @return null
	 */
	public String deleteTenantData(HttpServletRequest request, HttpServletResponse resp)
	{
		LogWriter.office365.log(Level.FINE, "API Called: deleteTenantData");
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject tenantParams = new JSONObject(request.getParameter("req"));
			TenantConfigurationServer.deleteTenantData(tenantParams.getLong("O365_ACCOUNT_ID"));
			// An empty JSON object is written as the success body, and nothing is written on
			// failure.
			resp.getWriter().print("{}");
		}
		catch(Exception ex)
		{
			LogWriter.office365.severe("Exception in deleting Account : " +LogWriter.getStackTrace(ex));
		}
		return null;
	}

	/**
	 * This method configures the exchange account
	 * @param request
	 * @param resp
	 * @return null
	 */
	public String configureExchangeAccount(HttpServletRequest request, HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(request.getParameter("req"));
			// OBJECT_IDENTIFIER carries the integer key of an ExchangeUtil instance kept from an
			// earlier step. A non-numeric value throws before any configuration is attempted.
			int hashCodeOfInstance=Integer.parseInt(params.getString("OBJECT_IDENTIFIER"));
			ExchangeUtil exchangeUtil = ExchangeUtil.getInstance(hashCodeOfInstance);
			JSONObject retVal=TenantConfigurationServer.confirmExchangeConfiguration(hashCodeOfInstance, params.getJSONArray("SELECTED_SERVERS"));
			boolean isSuccessful=!retVal.has("errorMsg");
			String status = isSuccessful ? "Success" : "Failed";
			// configurationType 1 gives activity ID 14 and anything else gives 16. Username,
			// server and organization for the audit come from the ExchangeUtil instance, not from
			// the request.
			int activityTypeId=exchangeUtil.configurationType==1?14:16;
			JSONObject parameters = new JSONObject();
			parameters.put("Username", exchangeUtil.username);
			parameters.put("Server Name", exchangeUtil.serverName);
			if(!isSuccessful){
				parameters.put("Reason", retVal.getString("errorMsg"));
			}
			O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_SETTINGS.longValue(), exchangeUtil.organization.getCommonName(), activityTypeId, status, parameters);
			// print(Object) writes the JSON through toString, matching the other handlers.
			resp.getWriter().print(retVal);
		}
		catch(Exception ex)
		{
			LogWriter.office365.severe("Exception in configure exchange Account : " +LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	
	/**
	 * This method refresh the exchange servers list
	 * @param request
	 * @param resp
	 * @return null
	 */
	public String refreshServersList(HttpServletRequest request, HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(request.getParameter("req"));
			// The whole request JSON is passed on unchanged, and the server decides which fields
			// it needs.
			JSONObject retVal = TenantConfigurationServer.refreshServersList(params);
			resp.getWriter().print(retVal.toString());
		}
		catch(Exception ex)
		{
			LogWriter.office365.severe("Exception in refresh servers list : " +LogWriter.getStackTrace(ex));
		}
		return null;
	}

}
