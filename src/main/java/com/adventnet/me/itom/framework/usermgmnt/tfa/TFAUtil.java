/*
 * Manages the system-wide two-factor authentication setting. configureTFA stores a single
 * TFAConfig row, gives every AaaUser an AaaUserTwoFactorDetails row pointing at the handler class
 * for the chosen type, and for TOTP has TOTPTwoFactorAuth generate secrets. disableTFA empties the
 * config, TOTP, token and per-user tables, then resets in-memory state through clearTFACache.
 * getTFAConfig is the shared read path: handleNewUser, regenerateTOTPSecret and
 * twoFactorTokenCleanUp all act on its map. A single-thread scheduler runs the token cleanup
 * daily, and getTFAApps builds a cached JSON of authenticator download links with QR images.
 */
package com.adventnet.me.itom.framework.usermgmnt.tfa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.calvodex.opmanager.server.adauthentication.WinDomainDiscoveryUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONObject;

public class TFAUtil {

    public static final String TOTP_APP_NOT_CONFIGURED = "totpAppNotConfigured";
    public static final String COOKIE_PREFIX = "ITOM-TFA-";
    /**
     * Values stored in TFAConfig.TFA_TYPE; getTFAClass maps only these two to a handler class.
     */
    public static final String TOTP = "TOTP_AUTHENTICATOR";
    public static final String EMAIL = "EMAIL";
    /**
     * Width and height in pixels passed to the QR encoder; with margin 0 the code fills the whole
     * square.
     */
    public static final int QR_DIMENSION = 115;
    public static final String CONFIG_QR = "CONFIG_QR";
    public static final String TOTP_SECRET = "totp_secret";
    public static final String TOTP_LABEL = "TOTP_LABEL";
    /**
     * Stays null until startTFATokenCleanupScheduler runs, and that null check keeps a second
     * start call from creating another executor.
     */
    private static ScheduledExecutorService tokenCleanupScheduler = null;

    /**
     * Filled once by getTFAApps and returned directly, so every caller shares this object.
     */
    private static JSONObject totpAppLinks=new JSONObject();

    /**
     * To configure two factor authentication
     * @param tfaType Type of two factor authentication
     * @return true or false
     */
    public static boolean configureTFA(String tfaType,int cookieValidity){
        try {
            // The email type needs primary mail server settings and an empty list of users without
            // email; otherwise nothing is written and false is returned.
            if(EMAIL.equals(tfaType) && !(NmsUtil.hasPrimaryMailServerSettings() && getUsersWithoutEmail().isEmpty()) ) {
                return false;
            }
            DataObject dobj = DataAccess.get("TFAConfig",(Criteria)null);
            if(!dobj.isEmpty()){
                Row config = dobj.getFirstRow("TFAConfig");
                // Same type already configured: only COOKIE_VALIDITY is updated (null criteria
                // touches every row) and per-user rows and TOTP secrets are kept.
                if(tfaType.equals(config.get("TFA_TYPE"))){
                    UpdateQuery upd = new UpdateQueryImpl("TFAConfig");
                    upd.setUpdateColumn("COOKIE_VALIDITY",cookieValidity);
                    upd.setCriteria(null);
                    DataAccess.update(upd);
                    return true;
                }
                // Switching type: caches are reset and all TFA tables emptied before the new
                // configuration is written.
                clearTFACache();
                disableTFA();
            }
            dobj = DataAccess.constructDataObject();
            Row config = new Row("TFAConfig");
            config.set("TFA_TYPE",tfaType);
            config.set("COOKIE_VALIDITY",cookieValidity);
            dobj.addRow(config);
            // Per-user rows are added before the config row; its boolean result is not consulted
            // here.
            setupTFA(tfaType);
            DataAccess.add(dobj);
            // The new row is already stored, so the cleanup uses the just-saved cookie validity.
            twoFactorTokenCleanUp();
            AuditUtil.getInstance().doAudit(Long.parseLong(OpManagerServerUtil.auditOperations.get("webclient.audit.tfa.enable").toString()), NmsUtil.GetString("webclient.usermgmt.tfa.configure.success"), 3, null);
        } catch (Exception e) {
            // Any exception, including from the audit call, returns false and skips the
            // feature-tracking update below.
            e.printStackTrace();
            return false;
        }
        // Reached only after a new configuration; the early return for an unchanged type does not
        // record this.
        APIDBUtil.getInstance().updateMETrackFeatureDetails("UM_TFA");
        return true;
    }
    /**
     * Encodes uri as a QR_DIMENSION square with zero margin and returns a PNG data URI, or null
     * after logging if encoding fails.
     */
    private static String getQR(String uri) {
        try {
            Writer writer = new QRCodeWriter();
            Map<EncodeHintType, Object> options = new HashMap<>(1);
            options.put(EncodeHintType.MARGIN, 0);
            BitMatrix matrix = writer.encode(uri, BarcodeFormat.QR_CODE, QR_DIMENSION, QR_DIMENSION, options);
            BufferedImage bufferedImage = MatrixToImageWriter.toBufferedImage(matrix);
            return getImageBase64(bufferedImage);
        } catch (Exception ex) {
            OpManagerLogger.printLog(1,"Exception in generating QRBarCode" + ex);
            return null;
        }
    }
    /**
     * To convert image into Base64
     * @param image image to be converted into Base64
     * @return image in Base64
     */
    public static String getImageBase64(BufferedImage image) {
        // Writes the image as PNG into memory, Base64-encodes the bytes and adds the data-URI
        // prefix so the result can be used directly as an image source; any exception is logged
        // and gives null.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(image, "png", baos);
            String encodedImage = new String(Base64.getEncoder().encodeToString(baos.toByteArray()));
            if (encodedImage == null) {
                return null;
            }
            return "data:image/png;base64," + encodedImage;
        } catch (Exception e) {
            OpManagerLogger.printLog(1,"Exception in converting image to Base64" + e);
        }
        return null;
    }
    /**
     * Writes one AaaUserTwoFactorDetails row per AaaUser, with ENABLED true and an empty
     * TWOFACTORPASSWORD, in a single batch add; an unknown type returns false before anything is
     * read or written, and a data access error returns false.
     */
    private static boolean setupTFA(String tfaType){
        String tfaHandlerClass = getTFAClass(tfaType);
        if(tfaHandlerClass == null) return false;
        try {
            DataObject dObj = DataAccess.get("AaaUser", (Criteria)null);
            Iterator<Row> users = dObj.getRows("AaaUser");
            DataObject tfaConfigDO = DataAccess.constructDataObject();
            while(users.hasNext()){
                Row userRow = users.next();
                Long userId = (Long)userRow.get("USER_ID");
                Row userConfigRow = new Row("AaaUserTwoFactorDetails");
                userConfigRow.set("USER_ID",userId);
                userConfigRow.set("TWOFACTORAUTHIMPL",tfaHandlerClass);
                userConfigRow.set("ENABLED",Boolean.valueOf(true));
                userConfigRow.set("TWOFACTORPASSWORD","");
                tfaConfigDO.addRow(userConfigRow);
            }
            PersistenceDBUtil.getPersistence().add(tfaConfigDO);
            // Runs after the per-user rows are stored, and only for TOTP; email users need no
            // extra setup here.
            if(TOTP.equals(tfaType)) TOTPTwoFactorAuth.generateUserTOTPConfig();
            return true;
        } catch (DataAccessException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The returned canonical class name is what TWOFACTORAUTHIMPL holds; unknown types give null,
     * and a null tfaType makes the string switch throw NullPointerException.
     */
    private static String getTFAClass(String tfaType) {
        String tfaHandlerClass;
        switch(tfaType){
            case EMAIL:
                tfaHandlerClass = MailTwoFactorAuth.class.getCanonicalName();
                break;
            case TOTP:
                tfaHandlerClass = TOTPTwoFactorAuth.class.getCanonicalName();
                break;
            default: return null;
        }
        return tfaHandlerClass;
    }

    /**
     * To disable two factor authentication and clear its cache
     */
    public static void disableTFA(){
        // Every delete uses null criteria, so each table is emptied entirely.
        DeleteQuery deleteTFA = new DeleteQueryImpl("TFAConfig");
        deleteTFA.setCriteria(null);
        DeleteQuery deleteTOTP = new DeleteQueryImpl("TOTPDetails");
        deleteTOTP.setCriteria(null);
        DeleteQuery deleteTFAtokens = new DeleteQueryImpl("TFATokenDetails");
        deleteTFAtokens.setCriteria(null);
        DeleteQuery deleteMickeyTFA = new DeleteQueryImpl("AaaUserTwoFactorDetails");
        deleteMickeyTFA. setCriteria(null);
        // The deletes share one try block, so a failure skips the remaining ones; the caches are
        // still reset afterwards.
        try {
            PersistenceDBUtil.getPersistence().delete(deleteTFA);
            PersistenceDBUtil.getPersistence().delete(deleteTOTP);
            PersistenceDBUtil.getPersistence().delete(deleteMickeyTFA);
            PersistenceDBUtil.getPersistence().delete(deleteTFAtokens);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        clearTFACache();
    }

    /**
     * Calls the TOTP, mail OTP and lock components so their in-memory state follows the changed
     * tables.
     */
    private static void clearTFACache() {
        TOTPTwoFactorAuth.loadTOTPInfo();
        MailTwoFactorAuth.clearMailOTPCache();
        TFAAccountLockManager.clearLocks();
    }
    /**
     * To get the TFA configuration
     * @return Enabled status of the System, Type of two factor authentication, Cookie validity days, Users with no Email using EMAIL type, Auto domain login enabled list
     */
    public static Map<String, Object> getTFAConfig(){
        // The "enabled" key is always set; tfaType and cookieValidity appear only when a TFAConfig
        // row exists, and only the first row is read.
        Map<String, Object> configMap = new HashMap<>();
        try {
            DataObject dobj = DataAccess.get("TFAConfig", (Criteria)null);
            if(! dobj.isEmpty()){
                Row config = dobj.getFirstRow("TFAConfig");
                configMap.put("tfaType",config.get("TFA_TYPE"));
                configMap.put("cookieValidity",config.get("COOKIE_VALIDITY"));
                configMap.put("enabled",Boolean.TRUE);
            }else{
                configMap.put("enabled",Boolean.FALSE);
            }

            List<String> emailNotConfiguredUsers = getUsersWithoutEmail();
            // noEmailUsers and autoLoginDomains are added only when non-empty, so callers must
            // treat a missing key as an empty list.
            if(!emailNotConfiguredUsers.isEmpty())
                configMap.put("noEmailUsers", emailNotConfiguredUsers);

            List<String> domainNames = WinDomainDiscoveryUtil.getInstance().getAutoLoginEnabledDomains();
			if(!domainNames.isEmpty())
				configMap.put("autoLoginDomains", domainNames);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return configMap;
    }
    /**
     * Does nothing unless TFA is enabled; then adds the new user's row with the configured handler
     * and calls regenerateTOTPSecret, which itself acts only for TOTP.
     */
    public static void handleNewUser(Long userId){
        Map<String, Object> details = getTFAConfig();
        if((Boolean)details.get("enabled")){
            try {
                DataObject tfaConfigDO = DataAccess.constructDataObject();
                String tfaHandlerClass = getTFAClass((String)details.get("tfaType"));
                Row userConfigRow = new Row("AaaUserTwoFactorDetails");
                userConfigRow.set("USER_ID",userId);
                userConfigRow.set("TWOFACTORAUTHIMPL",tfaHandlerClass);
                userConfigRow.set("ENABLED",Boolean.valueOf(true));
                userConfigRow.set("TWOFACTORPASSWORD","");
                tfaConfigDO.addRow(userConfigRow);
                PersistenceDBUtil.getPersistence().add(tfaConfigDO);
                regenerateTOTPSecret(userId);
            } catch (DataAccessException e) {
                e.printStackTrace();
            }
        }
    }

    public static JSONObject getTFAApps() {
        // The emptiness check makes this run once; later calls return the same populated object.
        if(totpAppLinks.isEmpty()) {
            // Each app entry maps an OS key to an object with a "uri" entry; the loop below adds a
            // "qr" entry beside it.
            JSONObject googleAuth=new JSONObject();
            googleAuth.put("iOS",new JSONObject(Collections.singletonMap("uri","https://apps.apple.com/us/app/google-authenticator/id388497605")));
            googleAuth.put("android",new JSONObject(Collections.singletonMap("uri","https://play.google.com/store/apps/details?id=com.google.android.apps.authenticator2")));
            totpAppLinks.put("googleAuth",googleAuth);

            JSONObject microsoftAuth=new JSONObject();
            microsoftAuth.put("iOS",new JSONObject(Collections.singletonMap("uri","https://apps.apple.com/us/app/microsoft-authenticator/id983156458")));
            microsoftAuth.put("android",new JSONObject(Collections.singletonMap("uri","https://play.google.com/store/apps/details?id=com.azure.authenticator")));
            totpAppLinks.put("microsoftAuth",microsoftAuth);

            JSONObject duoMobile=new JSONObject();
            duoMobile.put("iOS",new JSONObject(Collections.singletonMap("uri","https://apps.apple.com/in/app/duo-mobile/id422663827")));
            duoMobile.put("android",new JSONObject(Collections.singletonMap("uri","https://play.google.com/store/apps/details?id=com.duosecurity.duomobile")));
            totpAppLinks.put("duoMobile",duoMobile);

            // Second pass: every stored uri is turned into a QR data URI, which is null when
            // encoding fails.
            for(String app:totpAppLinks.keySet()){
                JSONObject appDetails=totpAppLinks.getJSONObject(app);
                for(String os:appDetails.keySet()){
                appDetails.getJSONObject(os).put("qr",getQR(appDetails.getJSONObject(os).getString("uri")));
                }

            }
        }
        return totpAppLinks;
    }

    /**
     * Gives a six-digit numeric string with no leading zero.
     */
    public static String generateRandomPassword(){
        SecureRandom gen = new SecureRandom();
        // nextInt(900000) yields 0 to 899999, so the sum runs from 100000 to 999999; for example 0
        // gives "100000" and 899999 gives "999999".
        Integer in= 100000 + gen.nextInt(900000);
        return in.toString();
    }

    public static void twoFactorTokenCleanUp() throws Exception {
        try {
            Calendar calendar = Calendar.getInstance();
            // The cutoff is now minus cookieValidity days; for a validity of 30 the calendar moves
            // back 30 days, and with no config it defaults to 0, so the cutoff is now.
            calendar.add(Calendar.DATE,-((Integer) getTFAConfig().getOrDefault("cookieValidity", 0)));
            // TFATokenDetails rows are chosen by comparing CREATED_TIME with that cutoff in
            // milliseconds.
            Criteria criteria = new Criteria(Column.getColumn("TFATokenDetails", "CREATED_TIME"), calendar.getTimeInMillis(), 6);
            DataAccess.delete(criteria);
            OpManagerLogger.printLog(3,"Two factor token cleanup completed successfully ");
        }catch (Exception ex) {
            OpManagerLogger.printLog(1,"Exception in cleaning two factor token details " + ex);
        }
    }
    /**
     * Only for TOTP: a new secret is generated for this user, then that user's stored tokens are
     * deleted so tokens issued under the old secret no longer remain; a delete failure is logged
     * and the new secret stays.
     */
    public static void regenerateTOTPSecret(Long userId){
        if(TOTP.equals(getTFAConfig().get("tfaType"))){
            TOTPTwoFactorAuth.generateUserTOTPConfig(userId.longValue());
            try {
                DeleteQuery deleteTFATokens = new DeleteQueryImpl("TFATokenDetails");
                deleteTFATokens.setCriteria(new Criteria(Column.getColumn("TFATokenDetails", "USER_ID"), userId, 0));
                PersistenceDBUtil.getPersistence().delete(deleteTFATokens);
            } catch (DataAccessException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Lists FIRST_NAME of users whose ContactDetails row is missing or has a null or empty
     * EMAILID; configureTFA requires this list to be empty for the email type.
     */
    public static List<String> getUsersWithoutEmail() {
        List<String> users = new ArrayList<>();
        SelectQuery usersQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
        // AaaUser is joined to ContactDetails on USER_ID = USERID, and the criteria filter out
        // rows by fixed FIRST_NAME and DESCRIPTION values.
        usersQuery.addJoin(new Join("AaaUser","ContactDetails",new String[]{"USER_ID"},new String[]{"USERID"},1));
        usersQuery.setCriteria(new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),"csreporter", 1).and(Column.getColumn("AaaUser","DESCRIPTION"),"NOC_USERDetails",1));
        usersQuery.addSelectColumn(Column.getColumn(null, "*"));
        try {
            DataObject dObj = DataAccess.get(usersQuery);
            Iterator<Row> userRows = dObj.getRows("AaaUser");
            while (userRows.hasNext()) {
                Row userRow = userRows.next();
                // The contact row is looked up inside the already fetched DataObject, so no
                // further query is made per user.
                Row contactRow = dObj.getRow("ContactDetails", new Criteria(Column.getColumn("ContactDetails", "USERID"), userRow.get("USER_ID"), 0));
                if (contactRow == null) {
                    users.add((String) userRow.get("FIRST_NAME"));
                    continue;
                }
                String email = (String) contactRow.get("EMAILID");
                if (email == null || "".equals(email) ) {
                    users.add((String) userRow.get("FIRST_NAME"));
                }
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return users;
    }

    /**
     * Runs the cleanup immediately, then every 86400 seconds (one day); calls after the first
     * return at once.
     */
    public static void startTFATokenCleanupScheduler() {
        if(tokenCleanupScheduler != null){
            return;
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Catching here matters because an exception escaping a fixed-rate task cancels
                // all its later runs.
                try{
                    twoFactorTokenCleanUp();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };

        tokenCleanupScheduler = Executors.newSingleThreadScheduledExecutor();
        tokenCleanupScheduler.scheduleAtFixedRate(task, 0, TimeUnit.DAYS.toSeconds(1), TimeUnit.SECONDS);
    }

    public static void shutdownTFATokenCleanupScheduler () {
        // shutdown stops later runs, but the field stays non-null, so a later start call returns
        // without scheduling anything.
        if(tokenCleanupScheduler != null){
            tokenCleanupScheduler.shutdown();
        }
    }

}
