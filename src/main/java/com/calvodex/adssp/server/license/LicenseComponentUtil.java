/*
 * Decides which licensed features, authenticators and per-user component seats the product allows,
 * using LicenseManager edition flags and the SSPLicenseComponent and
 * SSPLicenseComponentVsUserEntity tables. Feature checks go from isFeatureLicensed into
 * getCurrentLicenseType, whose single-bit license type is tested against each feature's scope
 * mask; releases below 6.0 skip that test and use module flags instead. Each user seat is a row
 * keyed by user and component, and its STATUS flag marks it active; the count, assign and bulk
 * status methods all read or write that flag. blockLicenseUpdate and the authenticator checks
 * inspect the saved MFA configuration to refuse an edition downgrade, and
 * assignLicenseRequiredForApplications strips application module bits a user could not get a seat
 * for.
 */
package com.calvodex.adssp.server.license;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.reports.enrollment.EnrollUtil;
import com.adventnet.tools.prevalent.Details;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentAPIHandler;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentInstallationHandler;
import com.calvodex.adssp.server.configuration.logonagent.util.LogonAgentUtils;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.mfa.util.TOTPUtil;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAppHandler;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMEntityMappedAppsHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class LicenseComponentUtil
{
    private static final Logger LOGGER = Logger.getLogger(LicenseComponentUtil.class.getName());
  
    public static final String SSP_LICENSE_COMPONENT_TABLE = "SSPLicenseComponent";
    public static final String SSP_LICENSE_COMPONENT_VS_USER_ENTITY_TABLE = "SSPLicenseComponentVsUserEntity";
    public static final String COMPONENT_ID = "COMPONENT_ID";
    public static final String COMPONENT_NAME = "COMPONENT_NAME";
    public static final String SUMMATION_ID = "SUM";
    public static final String USER_ID = "USER_ID";
    /**
     * STATUS marks an active seat in the user table; rows set to false keep the user-component
     * pair but are left out of every active count below.
     */
    public static final String STATUS = "STATUS";
    public static final String ENDPOINT_MFA_COMPONENT = "ENDPOINT_MFA";
    public static final String SSPR_COMPONENT = "SSPR";

    /**
     * isAuthenticatorLicensed refuses these authenticators on free or standard licenses from
     * release 6.0, and isProfessionalAuthenticatorEnabled searches the saved MFA and enrollment
     * settings for them, leaving out custom TOTP.
     */
    public static final  Long[] PROFESSIONAL_SUPPORTED_AUTH_METHODS = {MFAConfigurationHandler.DUO_VERIFICATION_ID,
        MFAConfigurationHandler.RSA_VERIFICATION_ID, MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID, MFAConfigurationHandler.FINGER_PRINT_VERIFICATION_ID,
        MFAConfigurationHandler.PN_VERIFICATION_ID, MFAConfigurationHandler.QR_CODE_VERIFICATION_ID, MFAConfigurationHandler.TOTP_VERIFICATION_ID, MFAConfigurationHandler.SAML_IDP_VERIFICATION_ID,
        MFAConfigurationHandler.SMART_CARD_VERIFICATION_ID, MFAConfigurationHandler.RADIUS_VERIFICATION_ID, MFAConfigurationHandler.AZURE_NPS_MFA_VERIFICATION_ID,
        MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID, MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID};

    /**
     * Component ids are read from the database once, when this enum is first initialised, and stay
     * fixed for the life of the class; a failed lookup leaves the constant holding 1, the fallback
     * value of getComponentID.
     */
    public static enum LICENSE_COMPONENT
    {
        ENDPOINT_MFA(LicenseComponentUtil.getComponentID("ENDPOINT_MFA")),
        SSPR(LicenseComponentUtil.getComponentID("SSPR"));
        
        private final int componentId;

        LICENSE_COMPONENT(int componentId)
        {
            this.componentId = componentId;
        }
        
        public int getComponentId()
        {
            return componentId;
        }
    }
    
    /**
     * Looks up COMPONENT_ID for the row whose COMPONENT_NAME equals name and narrows the stored
     * Long to int.
     */
    public static int getComponentID(String name)
    {
        try
        {
            Criteria crit = new Criteria(new Column(SSP_LICENSE_COMPONENT_TABLE, "COMPONENT_NAME"), name, QueryConstants.EQUAL);
            return ((Long) DBUtil.getColumnValue(SSP_LICENSE_COMPONENT_TABLE, COMPONENT_ID, crit)).intValue();
        }
        catch (Exception e)
        {
            // Any exception is logged and the method falls through to return 1, so callers receive
            // the same value they would get for a component whose id really is 1.
            LOGGER.log(Level.SEVERE, "getComponentID : Exception - ", e.getMessage());
        }
        return 1;
    }
    
    /**
     * Each feature carries an id, its owning component and a scope mask, and isSupportedForLicense
     * tests a license type against that mask. The scopes used are 36 (32+4) and 54 (32+16+4+2).
     * Against the types returned by getCurrentLicenseType, a scope of 36 accepts 32 and 4, while
     * 54 also accepts 16 and 2.
     */
    public static enum LICENSE_FEATURES
    {
        SSPR_VIA_ENDPOINT_AGENT(31, LICENSE_COMPONENT.SSPR, 36L),PASSWORD_POLICY_ENFORCER_VIA_AGENT(32, LICENSE_COMPONENT.SSPR, 36L),
        AGENT_INSTALLATION(33, LICENSE_COMPONENT.SSPR, 54L),
        ENDPOINT_MACHINE_LOGON_MFA(1, LICENSE_COMPONENT.ENDPOINT_MFA, 54L),
        ENDPOINT_MACHINE_RDP_MFA(2, LICENSE_COMPONENT.ENDPOINT_MFA, 36L),ENDPOINT_SSO_MFA(3, LICENSE_COMPONENT.ENDPOINT_MFA, 54L),
        ENDPOINT_MACHINE_DEVICE_BASED_MFA(4, LICENSE_COMPONENT.ENDPOINT_MFA, 36L),ENDPOINT_MACHINE_UAC_MFA(5, LICENSE_COMPONENT.ENDPOINT_MFA, 36L),
        ENDPOINT_MACHINE_OFFLINE_MFA(6, LICENSE_COMPONENT.ENDPOINT_MFA, 36L),ENDPOINT_VPN_MFA(7, LICENSE_COMPONENT.ENDPOINT_MFA, 36L),
        ENDPOINT_OWA_MFA(8, LICENSE_COMPONENT.ENDPOINT_MFA, 36L),PASSWORDLESS_APPLICATION_MFA(9, LICENSE_COMPONENT.ENDPOINT_MFA, 36L),
        ENDPOINT_MACHINE_WINDOWS_SERVER_MFA(10, LICENSE_COMPONENT.ENDPOINT_MFA, 36L),ENDPOINT_MACHINE_UNLOCK_MFA(11, LICENSE_COMPONENT.ENDPOINT_MFA, 36L),
        ENDPOINT_SSO_APPLICATION(12, LICENSE_COMPONENT.ENDPOINT_MFA, 54L), 
        ;
      
        /**
         * Ids are compared in isFeatureLicensed and validateLogonAgentLicense; the constants shown
         * have distinct ids across both components.
         */
        private final int featureId;
        private final long licenseScope;
        private final LICENSE_COMPONENT component;

        
        LICENSE_FEATURES(int featureId, LICENSE_COMPONENT component, long licenseScope)
        {
            this.featureId = featureId;
            this.licenseScope = licenseScope;
            this.component = component;
        }

        public int getFeatureId()
        {
            return featureId;
        }
        
        public long getLicenseScope()
        {
            return licenseScope;
        } 

        /**
         * True only when every bit set in licenseId is also set in the scope. Example: scope 36
         * with license type 4 gives 36 & 4 = 4, a match. With type 2 it gives 0, which is not
         * equal to 2, so the result is false. A licenseId of 0 always matches.
         */
        public boolean isSupportedForLicense(long licenseId)
        {
            return ((licenseScope & licenseId) == licenseId);
        }

        public String getFeatureName()
        {
            return name();
        }
        
        public LICENSE_COMPONENT getComponent()
        {
            return this.component;
        }
    }
    
    /**
     * Releases below 6.0 use per-feature module flags; from 6.0 the component's license type is
     * bit-tested against the feature scope.
     */
    public static boolean isFeatureLicensed(LICENSE_FEATURES feature)
    {
        LicenseManager licenseMgr = LicenseManager.getInstance();
        if(licenseMgr.getLicenseProductVersion(null) < 6.0)
        {
            // Order matters here: ENDPOINT_SSO_MFA, PASSWORDLESS_APPLICATION_MFA and
            // ENDPOINT_SSO_APPLICATION belong to ENDPOINT_MFA, so they must be matched before the
            // catch-all component branch, which would otherwise return true for them.
            if (feature.getFeatureId() == LICENSE_FEATURES.ENDPOINT_SSO_MFA.getFeatureId())
            {
                return licenseMgr.isModuleLicensed("CLOUD_APPS_MFA");
            }
            else if (feature.getFeatureId() == LICENSE_FEATURES.PASSWORDLESS_APPLICATION_MFA.getFeatureId())
            {
                return true;
            }
            else if (feature.getFeatureId() == LICENSE_FEATURES.AGENT_INSTALLATION.getFeatureId())
            {
                return true;
            }
            else if (feature.getFeatureId() == LICENSE_FEATURES.ENDPOINT_SSO_APPLICATION.getFeatureId())
            {
                return licenseMgr.isModuleLicensed("PasswordSync");
            }
            else if (feature.getComponent() == LICENSE_COMPONENT.ENDPOINT_MFA)
            {
                return true;
            }
            else if (feature.getFeatureId() == LICENSE_FEATURES.PASSWORD_POLICY_ENFORCER_VIA_AGENT.getFeatureId() || feature.getFeatureId() == LICENSE_FEATURES.SSPR_VIA_ENDPOINT_AGENT.getFeatureId())
            {
                return licenseMgr.isModuleLicensed("GINA_SSPR");
            }
            else
            {
                return false;
            }
        }
        // Example: a professional license with the ENDPOINT_MFA module licensed and a purchased
        // count other than 10 yields type 4. ENDPOINT_MACHINE_RDP_MFA, with scope 36, then passes
        // the bit test and still needs the ENDPOINT_MFA module below.
        long licenseType = getCurrentLicenseType(feature.getComponent());
        Boolean isLicensed = feature.isSupportedForLicense(licenseType);
        // Endpoint MFA features also require the ENDPOINT_MFA module, even when the edition bit
        // matches.
        if (feature.getComponent() == LICENSE_COMPONENT.ENDPOINT_MFA)
        {
            isLicensed = isLicensed && licenseMgr.isModuleLicensed("ENDPOINT_MFA");
        }
        return isLicensed;
    }

    /**
     * From release 6.0, an authenticator in the professional list is refused on free or standard
     * licenses; every other combination is allowed, and so is every case on releases below 6.0.
     */
    public static boolean isAuthenticatorLicensed(Long authenticatorId, Long policyId){
        List<Long> professionalAuth = new ArrayList(
            Arrays.asList(PROFESSIONAL_SUPPORTED_AUTH_METHODS));
       LicenseManager licenseMgr = LicenseManager.getInstance();
       if(licenseMgr.getLicenseProductVersion(null) >= 6.0 ){
           if(professionalAuth.contains(authenticatorId) && (licenseMgr.isFree()||licenseMgr.isStandard())){
               // Custom TOTP is the one exception: it stays allowed when the policy does not use a
               // hardware token, so only its hardware-token form is gated.
               if(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID.equals(authenticatorId) && !TOTPUtil.isHardwareToken(policyId)){
                   return true;
               }
               return false;
           }
       }
       return true;
    }
    /**
     * Reports whether any edition-restricted authenticator is already configured;
     * blockLicenseUpdate uses this to refuse a change to Standard.
     */
    public static boolean isProfessionalAuthenticatorEnabled() {
        // The two arrays are read pairwise by index, which is why LOGIN appears several times: it
        // pairs with PRODUCT, SSO_APPLICATIONS, VPN and OWA. Both arrays must keep the same length
        // and order.
        final String[] moduleNames = {"SSPEnrollmentSettings", "RESET_PASSWORD",
            "UNLOCK_ACCOUNT", "LOGIN", "LOGIN","LOGON","LOGIN","LOGIN","OFFLINE_LOGIN"};
        final String[] endpointNames = {"PRODUCT", "PRODUCT", "PRODUCT",
            "PRODUCT", "SSO_APPLICATIONS","MACHINE","VPN","OWA","MACHINE"};
        
        // Returns at the first pair that has a professional authenticator enabled.
        for (int i = 0; i < moduleNames.length; i++) {
            if(isProfessionalAuthenticatorEnabled(moduleNames[i], endpointNames[i])){
                return true;
            }
        }
        
        // Hardware-token policies are fetched once and reused for every pair; this second pass
        // covers custom TOTP, which the per-pair query excludes.
        List policies = TOTPUtil.getHardwareTokenEnabledPolicies();
        for (int i = 0; i < moduleNames.length; i++) {
            if(TOTPUtil.isHardwareTokenEnabled(moduleNames[i], endpointNames[i],policies)){
                return true;
            }
        }
        return false;
    }
    
    /**
     * Checks one module and endpoint pair for an enabled row whose authenticator is in the
     * professional list.
     */
    public static boolean isProfessionalAuthenticatorEnabled(String moduleName, String endpointName){
        // Arrays.asList is fixed-size, so the values are copied into an ArrayList before an
        // element is removed. The argument is a Long object, so the call resolves to
        // remove(Object) and drops the entry by value, not by index.
        List<Long> professionalAuth = new ArrayList(Arrays.asList(PROFESSIONAL_SUPPORTED_AUTH_METHODS));
        professionalAuth.remove(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID);//custom totp is covered by the hardware token check
        // The enrollment module is stored in its own table and ignores endpointName; all other
        // modules are looked up in SSPMFASettings by access module id.
        Boolean isEnrollmentTable = moduleName.equalsIgnoreCase("SSPEnrollmentSettings");
        String tableName = isEnrollmentTable ? "SSPEnrollmentSettings" : "SSPMFASettings";
        Criteria authEnabledcriteria = new Criteria(Column.getColumn(tableName, "AUTHENTICATOR_ID"), professionalAuth.toArray(), QueryConstants.IN);
        authEnabledcriteria = authEnabledcriteria.and(new Criteria(Column.getColumn(tableName, "IS_ENABLED"), true, QueryConstants.EQUAL));
        if (isEnrollmentTable) {
            // For enrollment, only mandatory entries count, and the local user policy is excluded.
            authEnabledcriteria= authEnabledcriteria.and(new Criteria(Column.getColumn(tableName, "IS_MANDATORY"), true, QueryConstants.EQUAL));
            authEnabledcriteria = authEnabledcriteria.and(new Criteria(Column.getColumn(tableName, "POLICY_ID"), PolicyHandler.getLocalUserPolicyID(), QueryConstants.NOT_EQUAL));
        } else {
            authEnabledcriteria = authEnabledcriteria.and(new Criteria(Column.getColumn(tableName, "MODULE_ID"), MFAUtil.getMFAAccessModuleId(moduleName, endpointName), QueryConstants.EQUAL));
        }
        return DBUtil.isRowExist(tableName, authEnabledcriteria);
    }
    
    /**
     * Returns a single-bit license type that isSupportedForLicense tests against feature scopes.
     * The checks run in order, so a trial returns 32 before the standard or professional flags are
     * consulted.
     */
    public static long getCurrentLicenseType(LICENSE_COMPONENT component)
    {
        LicenseManager licenseMgr = LicenseManager.getInstance();
        if(licenseMgr.isTrial())
        {
            return 32L;
        }
        if(licenseMgr.isStandard())
        {
            return 2L;
        }
        // A professional license that is also free falls through to 16, as does any license that
        // matches none of the branches above.
        if(licenseMgr.isProfessional() && !licenseMgr.isFree())
        {
            // A professional license can still be graded as 2 for one component: for endpoint MFA
            // when its module is unlicensed or its purchased user count is exactly 10, and for
            // SSPR when its purchased count is exactly 50.
            if(component == LICENSE_COMPONENT.ENDPOINT_MFA && (!licenseMgr.isModuleLicensed("ENDPOINT_MFA") || LicenseUtil.getPurchasedUserCountforEMFA() == 10))
            {
                return 2L;
            }
            if(component == LICENSE_COMPONENT.SSPR && LicenseUtil.getPurchasedUserCountForSSPR() == 50)
            {
                return 2L;
            }
            return 4L;
        }
        return 16L;
    }
    
    /**
     * Counts the active (STATUS true) user rows for one component; any exception is logged and 0
     * is returned.
     */
    public static int getUsedLicenseCountForComponent(int componentId)
    {
        int usedLicenseCount = 0;
        try
        {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(SSP_LICENSE_COMPONENT_VS_USER_ENTITY_TABLE));
            Criteria c = new Criteria(Column.getColumn(SSP_LICENSE_COMPONENT_VS_USER_ENTITY_TABLE, COMPONENT_ID), componentId ,QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn(SSP_LICENSE_COMPONENT_VS_USER_ENTITY_TABLE, STATUS), true ,QueryConstants.EQUAL));
            Column col = Column.getColumn(null, "*").count();
            sq.addSelectColumn(col);
            sq.setCriteria(c);
            usedLicenseCount = DBUtil.getCount(sq);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "getUsedLicenseCountForComponent : Exception - ", e.getMessage());
        }
        return usedLicenseCount;
    }

    /**
     * Counts distinct AaaLogin LOGIN_ID values over all active component rows, so a user who holds
     * both an SSPR seat and an endpoint MFA seat counts once.
     */
    public static int getTotalActiveUsers()
    {
        Connection connection = null;
        DataSet dataSet = null;
        int totalLicenseCount = 0;
        try
        {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(SSP_LICENSE_COMPONENT_VS_USER_ENTITY_TABLE));
            Join join = new Join(SSP_LICENSE_COMPONENT_VS_USER_ENTITY_TABLE, "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN);
            sq.addJoin(join);
            Criteria c = new Criteria(Column.getColumn(SSP_LICENSE_COMPONENT_VS_USER_ENTITY_TABLE, STATUS), true, QueryConstants.EQUAL);
            sq.setCriteria(c);
            Column loginId = new Column("AaaLogin", "LOGIN_ID").distinct().count();
            sq.addSelectColumn(loginId);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            // The aggregate yields one row; the loop keeps its value and leaves 0 if no row comes
            // back.
            while(dataSet.next())
            {
                totalLicenseCount = (Integer) dataSet.getValue(1);
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "getTotalActiveUsers : Exception - ", e.getMessage());
        }
        finally
        {
            // The connection and data set are released in finally, on both the success path and
            // the error path.
            DBUtil.closeQuietly(connection, dataSet);
        }
        return totalLicenseCount;
    }
    
    /**
     * True when an active row exists for this user and component; inactive rows and lookup errors
     * both give false.
     */
    public static boolean isUserLicensedForComponent(Long loginId, int componentId)
    {
        try
        {
            Criteria c = new Criteria(Column.getColumn(SSP_LICENSE_COMPONENT_VS_USER_ENTITY_TABLE, USER_ID), loginId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn(SSP_LICENSE_COMPONENT_VS_USER_ENTITY_TABLE, COMPONENT_ID), componentId, QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn(SSP_LICENSE_COMPONENT_VS_USER_ENTITY_TABLE, STATUS), true, QueryConstants.EQUAL));
            return DBUtil.isRowExist(SSP_LICENSE_COMPONENT_VS_USER_ENTITY_TABLE, c);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "isLicensedUserForComponent : Exception - ", e.getMessage());
        }
        return false;
    }

    /**
     * Consumes a seat by reactivating the user's existing row or inserting a new one, then
     * persists the data object. On failure it throws ADSSPException instead of returning, so any
     * value it does return is true.
     */
    public static Boolean assignLicenseComponentToUser(Long loginId, int componentId) throws Exception
    {
        Boolean isLicenseConsumed = false;
        try
        {
            Criteria c = new Criteria(Column.getColumn(SSP_LICENSE_COMPONENT_VS_USER_ENTITY_TABLE, USER_ID), loginId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn(SSP_LICENSE_COMPONENT_VS_USER_ENTITY_TABLE, COMPONENT_ID), componentId, QueryConstants.EQUAL));
            DataObject dataObject = DBUtil.getDataObject(SSP_LICENSE_COMPONENT_VS_USER_ENTITY_TABLE, c);
            // An existing row is reused whether it is active or not, so the pair never gets a
            // second row.
            if(!dataObject.isEmpty())
            {
                Row row = dataObject.getRow(SSP_LICENSE_COMPONENT_VS_USER_ENTITY_TABLE,c);
                row.set(STATUS, true);
                dataObject.updateRow(row);
            }
            else
            {
                // The new row sets only the user and component; STATUS is not set here.
                Row row = new Row(SSP_LICENSE_COMPONENT_VS_USER_ENTITY_TABLE);
                row.set(USER_ID, loginId);
                row.set(COMPONENT_ID, componentId);
                dataObject.addRow(row);
            }
            DBUtil.getPersistence().update(dataObject);
            isLicenseConsumed = true;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "LicenseComponentUtil :: assignLicenseComponentToUser : Exception - ", e.getMessage());
            throw new ADSSPException (e.getMessage());
        }
        return isLicenseConsumed;
    }

    /**
     * Counts users who meet the EnrollUtil enrollment criteria, are not the default administrator
     * and hold an active seat for the component; a null count or any exception yields 0.
     */
    public static int getEnrolledUsersCount(int licenseComponentId)
    {
        try
        {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SSPUserPropertyMap"));

            Join licenseComponentJoin = new Join (Table.getTable("SSPUserPropertyMap"), Table.getTable(SSP_LICENSE_COMPONENT_VS_USER_ENTITY_TABLE), new String[]{"USER_LOGIN_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN);
            sq.addJoin(licenseComponentJoin);
            Criteria criteria = EnrollUtil.getCriteriaForEnrolledUsers();
            criteria = criteria.and(new Criteria(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"), TechnicianUtil.getDefaultAdminLoginId(), QueryConstants.NOT_EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn(SSP_LICENSE_COMPONENT_VS_USER_ENTITY_TABLE, COMPONENT_ID), licenseComponentId, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn(SSP_LICENSE_COMPONENT_VS_USER_ENTITY_TABLE, STATUS), true, QueryConstants.EQUAL));
            sq.setCriteria(criteria);

            Column col = Column.getColumn(null, "*").count();
            sq.addSelectColumn(col);

            Integer usedLicenseCount = (Integer) DBUtil.getCount(sq);

            return usedLicenseCount != null ? usedLicenseCount : 0;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "LicenseComponentUtil :: getEnrolledUsersCount : Exception - ", e.getMessage());
        }
        return 0;
    }

    /**
     * Builds a subquery of USER_ID values that hold an active endpoint MFA seat, without running
     * it, and wraps it as a DerivedColumn so callers can match user columns against it.
     */
    public static DerivedColumn getEMFAEnabledUsers() throws Exception
    {
        SelectQuery selectQuery = new SelectQueryImpl(new Table(SSP_LICENSE_COMPONENT_VS_USER_ENTITY_TABLE));
        Criteria emfaEnabledUser = new Criteria(new Column(SSP_LICENSE_COMPONENT_VS_USER_ENTITY_TABLE, COMPONENT_ID), LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId(), QueryConstants.EQUAL);
        emfaEnabledUser = emfaEnabledUser.and(new Criteria(new Column(SSP_LICENSE_COMPONENT_VS_USER_ENTITY_TABLE, STATUS), true, QueryConstants.EQUAL));
        selectQuery.setCriteria(emfaEnabledUser);

        selectQuery.addSelectColumn(Column.getColumn(SSP_LICENSE_COMPONENT_VS_USER_ENTITY_TABLE, USER_ID));

        DerivedColumn column = new DerivedColumn(SSP_LICENSE_COMPONENT_VS_USER_ENTITY_TABLE, selectQuery);
        return column;
    }
    
    /**
     *  Builds the criteria selecting the users whose license status has to be changed to match the purchased count
     */
    public static Criteria getUserLicenseUpdateStatusCriteria(int purchaseCount, int licensedCount, int componentId, boolean isPurchasedCountGreater) throws Exception
    {
        // Example: purchaseCount 100 and licensedCount 80 with isPurchasedCountGreater true select
        // the 20 lowest USER_IDs whose STATUS is false, ready to activate. With 80 purchased, 100
        // licensed and the flag false, it selects the 20 highest active USER_IDs, ready to
        // deactivate.
        Criteria criteria = null;
        try
        {
            SelectQueryImpl allUserSqQuery = new SelectQueryImpl(Table.getTable(SSP_LICENSE_COMPONENT_VS_USER_ENTITY_TABLE));
            Criteria crit = new Criteria(new Column(SSP_LICENSE_COMPONENT_VS_USER_ENTITY_TABLE, COMPONENT_ID), componentId, QueryConstants.EQUAL);
            //If purchased count greater considering all false status users and licensed more than purchased count considering true status user
            crit = crit.and(new Criteria(new Column(SSP_LICENSE_COMPONENT_VS_USER_ENTITY_TABLE, STATUS), !isPurchasedCountGreater, QueryConstants.EQUAL));
            allUserSqQuery.setCriteria(crit);
            allUserSqQuery.addSelectColumn(Column.getColumn(SSP_LICENSE_COMPONENT_VS_USER_ENTITY_TABLE, USER_ID));
            //If purchased count greater consider asc for false status user since it has to be updated to true also if licensed more than purchased desc for true status users is considered to update all with false
            allUserSqQuery.addSortColumn(new SortColumn(Column.getColumn(SSP_LICENSE_COMPONENT_VS_USER_ENTITY_TABLE, USER_ID), isPurchasedCountGreater));  
            // The subtraction order follows the flag, so the range size is the positive gap
            // between purchased and licensed in the direction the caller chose.
            int rangeCount = isPurchasedCountGreater ? (purchaseCount - licensedCount) : (licensedCount - purchaseCount);
            Range range = new Range(0, rangeCount);
            allUserSqQuery.setRange(range);
            // The ranged query is wrapped as a derived table and selected from again; that outer
            // query becomes the column subquery that the returned criteria compares USER_ID with.
            DerivedTable newDerivedTable = new DerivedTable("SubQuery", allUserSqQuery);
            SelectQuery sq = new SelectQueryImpl(newDerivedTable);
            sq.addSelectColumn(Column.getColumn("SubQuery", USER_ID));
            DerivedColumn column = new DerivedColumn("UserDerCol", sq);
            // The outer criteria repeats the component filter, so only this component's rows can
            // match.
            criteria = new Criteria(Column.getColumn(SSP_LICENSE_COMPONENT_VS_USER_ENTITY_TABLE, COMPONENT_ID), componentId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column(SSP_LICENSE_COMPONENT_VS_USER_ENTITY_TABLE, USER_ID), column, 8));
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.SEVERE, "LicenseComponentUtil :: getAllUserUpdateStatusCriteria : Exception - ", ex );
            throw ex;
        }
        return criteria;
    }
    
    /**
     * Sets STATUS on every row that matches criteria, typically one built by
     * getUserLicenseUpdateStatusCriteria. A null criteria performs no update at all rather than
     * touching the whole table.
     */
    public static void updateUserActiveStatus(Criteria criteria, boolean activeStatus) throws Exception
    {
        try
        {
            UpdateQuery updateQuery = new UpdateQueryImpl(SSP_LICENSE_COMPONENT_VS_USER_ENTITY_TABLE);
            updateQuery.setUpdateColumn(STATUS, activeStatus);
            if (criteria != null)
            {
                updateQuery.setCriteria(criteria);
                DBUtil.getPersistence().update(updateQuery);
            }
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.SEVERE, "LicenseComponentUtil :: updateUserActiveStatus : Exception - ", ex.getMessage());
            throw ex;
        }
    }
    
    /**
     * Maps a logon agent request path to the feature it needs and checks that feature's license.
     * apiURI is looked up as an exact key, so only these paths resolve to a feature.
     */
    public static boolean validateLogonAgentLicense(HttpServletRequest request, String apiURI) throws Exception{
        // The map is rebuilt on every call, as an anonymous HashMap subclass filled by an instance
        // initialiser.
        HashMap<String, LICENSE_FEATURES> allowedApiUrlsVsLicense = new HashMap<String, LICENSE_FEATURES>() {
            {
                put("/RestAPI/logonagent/getAccessKey", LICENSE_FEATURES.AGENT_INSTALLATION);
                put("/RestAPI/logonagent/mfa/addOfflineEnrollment", LICENSE_FEATURES.ENDPOINT_MACHINE_OFFLINE_MFA);
                put("/RestAPI/logonagent/mfa/getOfflineEnrollment", LICENSE_FEATURES.ENDPOINT_MACHINE_OFFLINE_MFA);
                put("/RestAPI/logonagent/mfa/loadwebclient", LICENSE_FEATURES.ENDPOINT_MACHINE_LOGON_MFA);
                put("/RestAPI/logonagent/mfa/preauth", LICENSE_FEATURES.ENDPOINT_MACHINE_LOGON_MFA);
                put("/RestAPI/logonagent/ppe/getDictDetails", LICENSE_FEATURES.PASSWORD_POLICY_ENFORCER_VIA_AGENT);
                put("/RestAPI/logonagent/ppe/getPublicKey", LICENSE_FEATURES.PASSWORD_POLICY_ENFORCER_VIA_AGENT);
                put("/RestAPI/logonagent/ppe/getPwdPolicy", LICENSE_FEATURES.PASSWORD_POLICY_ENFORCER_VIA_AGENT);
                put("/RestAPI/logonagent/ppe/validatePPE", LICENSE_FEATURES.PASSWORD_POLICY_ENFORCER_VIA_AGENT);
                put("/RestAPI/logonagent/updateStatus", LICENSE_FEATURES.AGENT_INSTALLATION);
                put("/jsp/AgentPasswordSelfservice.jsp", LICENSE_FEATURES.SSPR_VIA_ENDPOINT_AGENT);
            }
        };
        LICENSE_FEATURES feature = allowedApiUrlsVsLicense.get(apiURI);
        // For logon MFA paths the real feature depends on the usage scenario the agent sends:
        // preauth sends it as mfaUsageScenario, and loadwebclient sends it as
        // machineMFAUsageScenario.
        if(feature.getFeatureId() == LICENSE_FEATURES.ENDPOINT_MACHINE_LOGON_MFA.getFeatureId()){
            String machineMFAUsageScenario = apiURI.endsWith("/RestAPI/logonagent/mfa/preauth") ? request.getParameter("mfaUsageScenario") : request.getParameter("machineMFAUsageScenario");
            Integer mfaUsageScenarioBitVal = MFAUtil.getBitValueForScenario(machineMFAUsageScenario);
            // The scenario's bit value is turned into a concrete Windows feature, which replaces
            // the mapped one for the license check below.
            feature = LogonAgentUtils.getWindowsFeatureType(mfaUsageScenarioBitVal);
            LogonAgentAPIHandler.addFeatureIfLicensed(feature);
            LogonAgentAPIHandler.addFeatureIfLicensed(LICENSE_FEATURES.ENDPOINT_MACHINE_OFFLINE_MFA);
            LogonAgentAPIHandler.addFeatureIfLicensed(LICENSE_FEATURES.ENDPOINT_MACHINE_DEVICE_BASED_MFA);
        }
        Boolean isLicensed = isFeatureLicensed(feature);
        // From release 6.0, a preauth from a machine identified as a Windows server also needs
        // ENDPOINT_MACHINE_WINDOWS_SERVER_MFA.
        if(apiURI.endsWith("/RestAPI/logonagent/mfa/preauth") && isLicensed && LicenseManager.getInstance().getLicenseProductVersion(null) >= 6.0){
            if(LogonAgentInstallationHandler.isWindowServer(request.getParameter("machineName"), request.getParameter("domainName"))){
                isLicensed = isLicensed && isFeatureLicensed(LICENSE_FEATURES.ENDPOINT_MACHINE_WINDOWS_SERVER_MFA);
            }
        }
        return isLicensed;
    }

    /**
     * Returns 1 to allow the license change, or a negative code for the first blocking condition
     * found: -5 for a professional authenticator, -6 for passwordless login and -7 for the VPN,
     * OWA or offline MFA features. Within each branch the checks run in that order, so only one
     * code is reported.
     */
    public static int blockLicenseUpdate(String licenseType, Details details) {
        int status = 1;
        // A Standard target is checked against all three conditions.
        if (details.getProductLicenseType().equalsIgnoreCase("Standard")) {
            if (isProfessionalAuthenticatorEnabled()) {
                status = -5;
                LOGGER.log(Level.SEVERE, "LicenseUtil :: isValidLicense : StandardLicense not allowed since advanced authenticator is enabled, remove authenticator configured in MFA/Enrollment and try again");
            } else if (MFAUtil.isSSOAppsPwdlessLoginEnabledForAnyPolicy() || MFAUtil.isProductPwdlessLoginEnabledForAnyPolicy()) {
                status = -6;
                LOGGER.log(Level.SEVERE, "LicenseUtil :: isValidLicense : StandardLicense not allowed since passwordless is enabled for application MFA and cloud MFA");
            } else if (checkIfProfessionalEMFAFeaturedEnabled()) {
                status = -7;
                LOGGER.log(Level.SEVERE, "LicenseUtil :: isValidLicense : Professional License not allowed since OWA, VPN, Offline MFA is enabled for policy");
            }
        } else if (details.getProductLicenseType().equalsIgnoreCase("Professional") && !(licenseType.equalsIgnoreCase("Free"))) {
            Boolean isEMFALicensed;
            int EMFACount;
            Properties endpointProps = details.getComponentProperties("EndpointMFA");
            isEMFALicensed = Boolean.parseBoolean((String) endpointProps.get("ALL_FEATURES"));
            // The count is parsed only when ALL_FEATURES is true and NumberOfUsers is present;
            // otherwise 10 is assumed, which in turn runs the checks below.
            EMFACount = endpointProps.get("NumberOfUsers") != null && isEMFALicensed ? Integer.parseInt((String) endpointProps.get("NumberOfUsers")) : 10;
            if (!isEMFALicensed || EMFACount == 10) {
                if (MFAUtil.isSSOAppsPwdlessLoginEnabledForAnyPolicy() || MFAUtil.isProductPwdlessLoginEnabledForAnyPolicy()) {
                    status = -6;
                    LOGGER.log(Level.SEVERE, "LicenseUtil :: isValidLicense : Professional License not allowed since passwordless is enabled for application MFA and cloud MFA");
                } else if (checkIfProfessionalEMFAFeaturedEnabled()) {
                    status = -7;
                    LOGGER.log(Level.SEVERE, "LicenseUtil :: isValidLicense : Professional License not allowed since OWA, VPN, Offline MFA is enabled for policy");
                }
            }
        }
        return status;
    }
    
    /**
     * Checks, pairwise by index, the VPN and OWA login modules and offline machine login for MFA
     * enabled under any policy, and stops at the first hit.
     */
    public static boolean checkIfProfessionalEMFAFeaturedEnabled(){
        final String[] moduleNames = { "LOGIN", "LOGIN", "OFFLINE_LOGIN" };
        final String[] endpointNames = { "VPN", "OWA", "MACHINE" };
        
        for (int i = 0; i < moduleNames.length; i++) {
            if (MFAConfigurationHandler.isMFAEnabledForAnyPolicy(moduleNames[i], endpointNames[i], null)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests an application's configured module bits against component masks taken from
     * moduleDetails. Endpoint MFA needs any OAUTH_SSO or SAML_SSO bit; SSPR needs every
     * PASSWORD_SYNC bit. For instance, with OAUTH_SSO 1 and SAML_SSO 2 the mask is 3, and
     * configured bits 5 give 5 & 3 = 1, so endpoint MFA is required.
     */
    public static boolean isComponentRequired(JSONObject moduleDetails, Long iamModulesConfigBit, LICENSE_COMPONENT component)
    {
        Boolean isCompoenentRequired = false;
        if (component == LICENSE_COMPONENT.ENDPOINT_MFA)
        {
            // The two masks are added, which equals a bitwise OR only while they share no bits.
            Long eMfaModuleBit = moduleDetails.getLong("OAUTH_SSO") + moduleDetails.getLong("SAML_SSO");
            if ((eMfaModuleBit & iamModulesConfigBit) != 0)
            {
                isCompoenentRequired = true;
            }
        }
        else if (component == LICENSE_COMPONENT.SSPR)
        {
            if ((moduleDetails.getLong("PASSWORD_SYNC") & iamModulesConfigBit) == moduleDetails.getLong("PASSWORD_SYNC"))
            {
                isCompoenentRequired = true;
            }
        }
        return isCompoenentRequired;
    }

    /**
     * Removes a component's modules by keeping only the other component's bits, so any bit outside
     * both masks is dropped as well. With PASSWORD_SYNC 4, SSO masks 1 and 2 and configured bits
     * 7, removing ENDPOINT_MFA leaves 7 & 4 = 4, and removing SSPR leaves 7 & 3 = 3.
     */
    public static Long removeUnLicenseModules(JSONObject moduleDetails, Long iamModulesConfigBit, LICENSE_COMPONENT component)
    {
        Long eMfaModuleBit = moduleDetails.getLong("OAUTH_SSO") + moduleDetails.getLong("SAML_SSO");
        Long ssprModuleBit = moduleDetails.getLong("PASSWORD_SYNC");
        if (component == LICENSE_COMPONENT.ENDPOINT_MFA)
        {
            iamModulesConfigBit = (iamModulesConfigBit & ssprModuleBit);
        }
        else if (component == LICENSE_COMPONENT.SSPR)
        {
            iamModulesConfigBit = (iamModulesConfigBit & eMfaModuleBit);
        }
        return iamModulesConfigBit;
    }

    /**
     * Keeps only the mapped applications the user can still use, consuming SSPR or endpoint MFA
     * seats when an application needs them. Below release 6.0 the list is returned untouched. Each
     * consume call is made at most once per invocation, and its outcome is cached in a nullable
     * Boolean and reused for the remaining applications.
     */
    public static JSONArray assignLicenseRequiredForApplications(Long loginId, JSONArray mappedAccounts)
    {
        if(LicenseManager.getInstance().getLicenseProductVersion(null) < 6.0){
            return mappedAccounts;
        }
        JSONArray licensedAccounts = new JSONArray();
        int count = 0;
        JSONObject appConfigProps;
        Long iamModulesConfigBit;
        Boolean isUserLicensedForSSPR = null, isUserLicensedForEMFA = null;

        JSONObject moduleDetails = IDMAppHandler.getModulesBit();
        for (int i = 0; i < mappedAccounts.length(); i++)
        {
            appConfigProps = mappedAccounts.getJSONObject(i);
            iamModulesConfigBit = appConfigProps.getLong("CONFIGURED_MODULES_BIT");
            // SSPR is handled first, so the endpoint MFA test below sees the bits left after any
            // SSPR removal.
            if (isComponentRequired(moduleDetails, iamModulesConfigBit, LICENSE_COMPONENT.SSPR))
            {
                if (isUserLicensedForSSPR == null)
                {
                    try
                    {
                        LicenseUtil.consumeSSPRLicenseIfNot(loginId);
                        isUserLicensedForSSPR = true;
                    }
                    catch (Exception ex)
                    {
                        LOGGER.log(Level.SEVERE, "Error while consuming SSPR license for the user -" + ex.getMessage(), ex);
                        isUserLicensedForSSPR = false;
                    }
                }
                // A failed consume strips this component's bits and leaves the other component's
                // bits in place.
                if (!isUserLicensedForSSPR)
                {
                    iamModulesConfigBit = removeUnLicenseModules(moduleDetails, iamModulesConfigBit, LICENSE_COMPONENT.SSPR);
                }
            }
            if (isComponentRequired(moduleDetails, iamModulesConfigBit, LICENSE_COMPONENT.ENDPOINT_MFA))
            {
                if (isUserLicensedForEMFA == null)
                {
                    try
                    {
                        MFAUtil.consumeEMFALicenseIfNot(loginId, null, null);
                        isUserLicensedForEMFA = true;
                    }
                    catch (Exception ex)
                    {
                        LOGGER.log(Level.SEVERE, "Error while consuming SSPR license for the user -" + ex.getMessage(), ex);
                        isUserLicensedForEMFA = false;
                    }
                }
                if (!isUserLicensedForEMFA)
                {
                    iamModulesConfigBit = removeUnLicenseModules(moduleDetails, iamModulesConfigBit, LICENSE_COMPONENT.ENDPOINT_MFA);
                }
            }
            // Applications left with no module bits are dropped; the ones kept are the input JSON
            // objects, updated in place with the reduced bit value.
            if (iamModulesConfigBit > 0)
            {
                appConfigProps.put("CONFIGURED_MODULES_BIT", iamModulesConfigBit);
                licensedAccounts.put(count++, appConfigProps);
            }
        }
        return licensedAccounts;
    }

    /**
     * Fetches the user's mapped applications and passes them through the license filter above.
     */
    public static JSONArray getLicensedAppList(Long loginId, JSONObject userDetails)
    {
        return assignLicenseRequiredForApplications(loginId, IDMEntityMappedAppsHandler.getEntityMappedAppList(loginId, userDetails));
    }
}
