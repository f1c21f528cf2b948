/*
 * Creates, changes, deletes and enables or disables console technicians, and carries each change
 * to the client products they are delegated to. Each change method builds a list of technician IDs
 * and calls delegate. delegate picks the CentralisedTechnicianHandler call for the operation,
 * records each component's sync STATUS through storeComponentStatus, reloads the cached
 * component-technician details and fills the response builder. New accounts are stored before
 * delegation, while deletions and enable flags are written after it, so an exception from delegate
 * leaves those rows as they were.
 */
package com.calvodex.ads.fw.onpremise.mssp.technician.adapter;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.mssp.adapter.MSSPTechnicianAdapterParams;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.onpremise.delegation.CentralisedTechnicianHandler;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.onpremise.mssp.technician.util.OnPremMSSPTechnicianUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The console's technicians of the multi-tenant console. A technician is an account of the
 * console (userDetails: userList, domainName; PASSWORD; ROLE_NAME, by default "Operator"); the
 * clients it is delegated to (productDelegations: PRODUCT_ID, PRODUCT_NAME, roles) get it through
 * their CREATE/MODIFY/DELETE/ENABLE_DISABLE_TECHNICIAN APIs, and each client component it is
 * delegated to has a row in FwMSSPClientComponentTechnicianDetails, STATUS 0 when the client took
 * the change and 9002 (failed) when it did not. The answer goes to the request's response builder:
 * COMPONENT_RESPONSE, and status 0, or 7425 when a client refused.
 */
public class OnPremMSSPTechnicianAdapterImpl implements OnPremMSSPTechnicianAdapter {

    private static final Logger LOGGER = Logger.getLogger(OnPremMSSPTechnicianAdapterImpl.class.getName());
    private static final String TABLE = "FwMSSPClientComponentTechnicianDetails";
    private static final long SYNCED = 0L;
    private static final long NOT_SYNCED = 9002L;

    @Override
    public JSONObject addTechnician(MSSPTechnicianAdapterParams technicianParams) throws Exception {
        JSONObject params = technicianParams.getParams();
        JSONArray userDetails = params.getJSONArray("userDetails");
        JSONArray technicianIds = new JSONArray();
        // Each userDetails entry may name its own domain and otherwise uses the application's; one
        // account is made per login name, all with the same PASSWORD and ROLE_NAME. Two entries of
        // 2 and 3 users give 5 accounts and 5 IDs, sent in one delegate call.
        for (int i = 0; i < userDetails.length(); i++) {
            JSONObject entry = userDetails.getJSONObject(i);
            String domainName = entry.optString("domainName", CommonUtil.getApplicationDomainName());
            JSONArray users = entry.getJSONArray("userList");
            for (int j = 0; j < users.length(); j++) {
                // PASSWORD defaults to null, so createAccount adds no password rows when none is
                // given.
                technicianIds.put(createAccount(users.getString(j), domainName, params.optString("PASSWORD", null), params.optString("ROLE_NAME", "Operator")));
            }
        }
        // The accounts are already stored when the clients are asked, and TECHNICIAN_IDS lists
        // them in userDetails order whatever the clients answered.
        JSONObject result = delegate(technicianParams, params, technicianIds, "ADD");
        return result.put("TECHNICIAN_IDS", technicianIds);
    }

    @Override
    public void editTechnician(MSSPTechnicianAdapterParams technicianParams) throws Exception {
        JSONObject params = technicianParams.getParams();
        // Works only on existing technicians: the IDs come from userDetails, and no account is
        // created or changed locally.
        delegate(technicianParams, params, TechnicianUtil.getTechnicianIDs(params.getJSONArray("userDetails")), "UPDATE");
    }

    @Override
    public void deleteTechnician(MSSPTechnicianAdapterParams technicianParams) throws Exception {
        JSONObject params = technicianParams.getParams();
        Long technicianId = params.getLong("TECHNICIAN_ID");
        // delegate skips storeComponentStatus for DELETE. The technician's component rows, and
        // then its AaaUser row, are removed only after delegate returns.
        delegate(technicianParams, params, new JSONArray().put(technicianId), "DELETE");
        Persistence persistence = CommonUtil.getPersistence();
        persistence.delete(new Criteria(Column.getColumn(TABLE, "USER_ID"), technicianId, QueryConstants.EQUAL));
        persistence.delete(new Criteria(Column.getColumn("AaaUser", "USER_ID"), technicianId, QueryConstants.EQUAL));
    }

    @Override
    public void enableDisableTechnician(MSSPTechnicianAdapterParams technicianParams) throws Exception {
        JSONObject params = technicianParams.getParams();
        Long technicianId = params.getLong("TECHNICIAN_ID");
        // getBoolean makes IS_ENABLED required, so a request without it fails before any client is
        // called.
        boolean enable = params.getBoolean("IS_ENABLED");
        delegate(technicianParams, params, new JSONArray().put(technicianId), "ENABLE_DISABLE");
        Persistence persistence = CommonUtil.getPersistence();
        DataObject techniciansDO = persistence.get(TABLE, new Criteria(Column.getColumn(TABLE, "USER_ID"), technicianId, QueryConstants.EQUAL));
        // After delegate has written the rows of the components that answered, every row of the
        // technician gets the new flag in one update, including rows of components that did not
        // answer.
        for (Iterator<?> rows = techniciansDO.getRows(TABLE); rows.hasNext();) {
            Row row = (Row) rows.next();
            row.set("IS_ENABLED", enable);
            techniciansDO.updateRow(row);
        }
        persistence.update(techniciansDO);
    }

    /**
     * Delegates the signed-in user's account (userDetails.userName, TECHNICIAN_ID) to the clients
     * of the request, as a new technician of each.
     */
    @Override
    public void syncTechnician(MSSPTechnicianAdapterParams technicianParams) throws Exception {
        JSONObject params = technicianParams.getParams();
        JSONObject user = params.getJSONObject("userDetails");
        // Copies the params through their JSON text, so the caller's params keep their own
        // userDetails object.
        JSONObject request = new JSONObject(params.toString());
        // Rewrites userDetails from the single-user object form into the array form that the add
        // call reads: [{userList:[userName], domainName}].
        request.put("userDetails", new JSONArray().put(new JSONObject().put("userList", new JSONArray().put(user.getString("userName"))).put("domainName", user.optString("domainName", CommonUtil.getApplicationDomainName()))));
        // The account already exists, so it is sent as an ADD under its current TECHNICIAN_ID
        // without calling createAccount.
        delegate(technicianParams, request, new JSONArray().put(user.getLong("TECHNICIAN_ID")), "ADD");
    }

    /**
     * TECHNICIANS_IN_USE (enabled on a component), PURCHASED_TECHNICIANS (of the licence) and
     * IS_TECHNICIAN_PRICING_ENABLED.
     */
    @Override
    public void getTechnicianDetails(MSSPTechnicianAdapterParams params) throws Exception {
        // Needs the on-premise params type; any other params type fails the cast.
        ResponseBuilder builder = ((OnPremMSSPTechnicianAdapterParams) params).getResponseBuilder();
        JSONObject details = new JSONObject();
        details.put("TECHNICIANS_IN_USE", OnPremMSSPTechnicianUtil.getUsedTechniciansCount());
        details.put("PURCHASED_TECHNICIANS", String.valueOf(com.calvodex.ads.fw.license.LicenseManager.getPropertyValue("Technicians", "NumberOfTechnicians")));
        details.put("IS_TECHNICIAN_PRICING_ENABLED", OnPremMSSPTechnicianUtil.isTechnicianPricingEnabled());
        builder.addKeyPair(ResponseBuilder.RESPONSE, details);
        builder.setStatus(BaseStatusCode.getBaseStatusCode(0));
    }

    /**
     * The components of the technician (TECHNICIAN_ID): COMPONENT_ID, CLIENT_ID, PRODUCT_ID,
     * STATUS and IS_ENABLED of each.
     */
    @Override
    public void getTechnicianSyncDetails(MSSPTechnicianAdapterParams params) throws Exception {
        ResponseBuilder builder = ((OnPremMSSPTechnicianAdapterParams) params).getResponseBuilder();
        Long technicianId = params.getParams().getLong("TECHNICIAN_ID");
        Persistence persistence = CommonUtil.getPersistence();
        // One query fetches the technician's rows, then each row needs its own lookup for the
        // component's client and product.
        DataObject techniciansDO = persistence.get(TABLE, new Criteria(Column.getColumn(TABLE, "USER_ID"), technicianId, QueryConstants.EQUAL));
        JSONArray components = new JSONArray();
        for (Iterator<?> rows = techniciansDO.getRows(TABLE); rows.hasNext();) {
            Row row = (Row) rows.next();
            Row component = persistence.get("FwMSSPCLIENTCOMPONENTDETAILS", new Criteria(Column.getColumn("FwMSSPCLIENTCOMPONENTDETAILS", "COMPONENT_ID"), row.get("COMPONENT_ID"), QueryConstants.EQUAL)).getFirstRow("FwMSSPCLIENTCOMPONENTDETAILS");
            // A row whose component is not found in FwMSSPCLIENTCOMPONENTDETAILS still appears,
            // with CLIENT_ID and PRODUCT_ID set to JSON null.
            components.put(new JSONObject().put("COMPONENT_ID", row.get("COMPONENT_ID")).put("STATUS", row.get("STATUS")).put("IS_ENABLED", row.get("IS_ENABLED"))
                    .put("CLIENT_ID", component == null ? JSONObject.NULL : component.get("CLIENT_ID")).put("PRODUCT_ID", component == null ? JSONObject.NULL : component.get("PRODUCT_ID")));
        }
        builder.addKeyPair(ResponseBuilder.RESPONSE, new JSONObject().put("TECHNICIAN_ID", technicianId).put("COMPONENTS", components));
        builder.setStatus(BaseStatusCode.getBaseStatusCode(0));
    }

    /**
     * An account of the console: user, login in the domain, and an account of the System service
     * with the password (when given) and the role.
     */
    private static Long createAccount(String loginName, String domainName, String password, String roleName) throws Exception {
        // All rows go into one DataObject and are stored together by AuthUtil.createUserAccount.
        // Each row refers to an earlier one through the ID read from it: login to user, account to
        // login, and the password link and role to the account.
        DataObject accountDO = CommonUtil.getPersistence().constructDataObject();
        Row user = new Row("AaaUser");
        user.set("FIRST_NAME", loginName);
        accountDO.addRow(user);
        Row login = new Row("AaaLogin");
        login.set("USER_ID", user.get("USER_ID"));
        login.set("NAME", loginName);
        login.set("DOMAINNAME", domainName);
        accountDO.addRow(login);
        Row account = new Row("AaaAccount");
        account.set("LOGIN_ID", login.get("LOGIN_ID"));
        account.set("SERVICE_ID", AuthUtil.getServiceId("System"));
        account.set("ACCOUNTPROFILE_ID", AuthUtil.getAccountProfileId("Profile 2"));
        accountDO.addRow(account);
        // Without a password, only the user, login and account rows are made, plus a role row when
        // the role resolves.
        if (password != null) {
            Row passwordRow = new Row("AaaPassword");
            passwordRow.set("PASSWORD", password);
            passwordRow.set("PASSWDPROFILE_ID", AuthUtil.getPasswordProfileId("Profile 2"));
            accountDO.addRow(passwordRow);
            Row accountPassword = new Row("AaaAccPassword");
            accountPassword.set("ACCOUNT_ID", account.get("ACCOUNT_ID"));
            accountPassword.set("PASSWORD_ID", passwordRow.get("PASSWORD_ID"));
            accountDO.addRow(accountPassword);
        }
        Long roleId = AuthUtil.getRoleId(roleName);
        // When getRoleId gives null, the account is stored without a role row.
        if (roleId != null) {
            Row role = new Row("AaaAuthorizedRole");
            role.set("ACCOUNT_ID", account.get("ACCOUNT_ID"));
            role.set("ROLE_ID", roleId);
            accountDO.addRow(role);
        }
        DataObject stored = AuthUtil.createUserAccount(accountDO);
        // The user ID is read back from the DataObject that createUserAccount returns.
        Long userId = (Long) stored.getFirstValue("AaaUser", "USER_ID");
        LOGGER.log(Level.INFO, "Technician {0} of {1} added as user {2}", new Object[] {loginName, domainName, userId});
        return userId;
    }

    /**
     * Sends the change to the clients of the request's productDelegations, keeps each client
     * component's STATUS for the technicians and answers with COMPONENT_RESPONSE.
     */
    private static JSONObject delegate(MSSPTechnicianAdapterParams technicianParams, JSONObject params, JSONArray technicianIds, String operation) throws Exception {
        CentralisedTechnicianHandler handler = CentralisedTechnicianHandler.getInstance();
        com.calvodex.ads.fw.common.i18n.ADSResourceBundle bundle = I18N.getInstance().getBundle();
        JSONObject result;
        // Any operation other than ADD, UPDATE or DELETE takes the enable/disable call.
        switch (operation) {
            case "ADD":
                result = handler.addTechnician(params, bundle);
                break;
            case "UPDATE":
                result = handler.updateTechnician(params, bundle);
                break;
            case "DELETE":
                result = handler.deleteTechnicians(params, bundle);
                break;
            default:
                result = handler.enableDisableTechnicians(params, bundle);
                break;
        }
        if (!"DELETE".equals(operation)) {
            // IS_ENABLED defaults to true, so ADD and UPDATE mark the rows enabled unless the
            // request says otherwise.
            storeComponentStatus(technicianIds, result.optJSONObject("COMPONENT_RESPONSE"), params.optBoolean("IS_ENABLED", true));
        }
        OnPremMSSPTechnicianUtil.loadClientComponentTechnicianDetails();
        // Without an on-premise params object carrying a builder, nothing is written to a response
        // and only the result is returned.
        if (technicianParams instanceof OnPremMSSPTechnicianAdapterParams && ((OnPremMSSPTechnicianAdapterParams) technicianParams).getResponseBuilder() != null) {
            ResponseBuilder builder = ((OnPremMSSPTechnicianAdapterParams) technicianParams).getResponseBuilder();
            builder.addKeyPair("COMPONENT_RESPONSE", result.optJSONObject("COMPONENT_RESPONSE"));
            // A missing STATUS_CODE counts as 0, and any other code, for example 500, gives status
            // 7425.
            builder.setStatus(BaseStatusCode.getBaseStatusCode(result.optInt("STATUS_CODE", 0) == 0 ? 0 : 7425));
        }
        return result;
    }

    private static void storeComponentStatus(JSONArray technicianIds, JSONObject componentResponse, boolean enabled) throws Exception {
        // When the handler's result has no COMPONENT_RESPONSE, no row is written.
        if (componentResponse == null) {
            return;
        }
        Persistence persistence = CommonUtil.getPersistence();
        // Each key is a client product ID that must parse as a long; it selects that client's
        // components by CLIENT_ID.
        for (String productId : componentResponse.keySet()) {
            JSONObject response = componentResponse.getJSONObject(productId).optJSONObject("RESPONSE");
            // Every component of the client gets one status: SYNCED only when a RESPONSE is
            // present and parses to STATUS SUCCESS, and NOT_SYNCED for a missing or failed
            // response.
            long status = response != null && "SUCCESS".equals(OnPremMSSPTechnicianUtil.parseComponentResponse(response).optString("STATUS")) ? SYNCED : NOT_SYNCED;
            DataObject componentsDO = persistence.get("FwMSSPCLIENTCOMPONENTDETAILS", new Criteria(Column.getColumn("FwMSSPCLIENTCOMPONENTDETAILS", "CLIENT_ID"), Long.valueOf(productId), QueryConstants.EQUAL));
            for (Iterator<?> components = componentsDO.getRows("FwMSSPCLIENTCOMPONENTDETAILS"); components.hasNext();) {
                Object componentId = ((Row) components.next()).get("COMPONENT_ID");
                for (int i = 0; i < technicianIds.length(); i++) {
                    // Inserts or updates one row per technician and component: 2 technicians and a
                    // client with 3 components give 6 lookups, each followed by its own add or
                    // update.
                    Criteria criteria = new Criteria(Column.getColumn(TABLE, "USER_ID"), technicianIds.getLong(i), QueryConstants.EQUAL).and(new Criteria(Column.getColumn(TABLE, "COMPONENT_ID"), componentId, QueryConstants.EQUAL));
                    DataObject technicianDO = persistence.get(TABLE, criteria);
                    Row row = technicianDO.isEmpty() ? new Row(TABLE) : technicianDO.getFirstRow(TABLE);
                    row.set("USER_ID", technicianIds.getLong(i));
                    row.set("COMPONENT_ID", componentId);
                    row.set("STATUS", status);
                    row.set("IS_ENABLED", enabled);
                    // A new row is added, while an existing row keeps its key and has its STATUS
                    // and IS_ENABLED overwritten.
                    if (technicianDO.isEmpty()) {
                        technicianDO.addRow(row);
                        persistence.add(technicianDO);
                    } else {
                        technicianDO.updateRow(row);
                        persistence.update(technicianDO);
                    }
                }
            }
        }
    }
}
