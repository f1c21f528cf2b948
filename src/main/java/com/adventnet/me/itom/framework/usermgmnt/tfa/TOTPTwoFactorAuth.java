/*
 * Handles TOTP two-factor login: it keeps an in-memory map from user id to TOTPInfo, filled from
 * the TOTPDetails table when the class loads and updated whenever a secret is generated. handle()
 * runs first: it skips the prompt for a trusted browser, re-shows the retry page for a locked
 * account or a failed verification, and otherwise puts enrollment data (QR image, secret, label)
 * into the session or clears it. validate() then checks the submitted code against the cached
 * TOTPInfo. On the first successful code it marks the app as configured, both in memory and in the
 * database.
 */
package com.adventnet.me.itom.framework.usermgmnt.tfa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.me.opmanager.rebrand.RebrandingUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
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

import java.awt.image.BufferedImage;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base32;

public class TOTPTwoFactorAuth extends ITOMTwoFactorAuth {

    /**
     * Secret length in random bytes; 10 bytes Base32-encode to 16 characters (80 bits / 5 bits per
     * character).
     */
    private static int keyLength = 10; // 80 bits
    private static final int TIME_PERIOD = 30; // 30 seconds

    /**
     * Shared across requests, hence ConcurrentHashMap; handle and validate read only this cache,
     * never the table.
     */
    private static Map<Long, TOTPInfo> userTOTPMap;

    static {
        userTOTPMap = new ConcurrentHashMap<>();
        loadTOTPInfo();
    }

    /**
     * Rebuilds the cache from every TOTPDetails row; on DataAccessException the trace is printed
     * and the map keeps whatever was loaded before the failure.
     */
    public static void loadTOTPInfo() {
        try {
            if (!userTOTPMap.isEmpty()) {
                userTOTPMap.clear();
            }
            DataObject dobj = DataAccess.get("TOTPDetails", (Criteria) null);
            Iterator<Row> totpdetails = dobj.getRows("TOTPDetails");
            while (totpdetails.hasNext()) {
                Row userConfig = totpdetails.next();
                userTOTPMap.put((Long) userConfig.get("USER_ID"), new TOTPInfo((String) userConfig.get("SECRET_KEY"), (boolean) userConfig.get("CONFIGURED")));
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean handle(Long userId, ServletRequest request, ServletResponse response) throws Exception {
        // A trusted browser returns false before any lock or code handling; every other path
        // returns true.
        if (checkBrowserTrust(userId, (HttpServletRequest) request)) {
            return false;
        }
        if (TFAAccountLockManager.isAccountLocked(userId)) {
            // Even while locked, the attempt is recorded before the retry page is shown.
            TFAAccountLockManager.recordAttempt(userId, (HttpServletRequest) request);
            retryTFA((HttpServletRequest) request, (HttpServletResponse) response);
            return true;
        }
        if (request.getParameter("verification") != null && request.getParameter("verification").equalsIgnoreCase("failed")) {
            retryTFA((HttpServletRequest) request, (HttpServletResponse) response);
            return true;
        }
        setTOTPInfoForFirstLogin(userId, request);
        return true;
    }

    /**
     * The second lookup below reads the same entry as totpInfo, so a user with no cached entry
     * fails here.
     */
    private void setTOTPInfoForFirstLogin(Long userId, ServletRequest request) {
        TOTPInfo totpInfo = userTOTPMap.get(userId);
        Principal twoFactorPrincipal = (Principal) ((HttpServletRequest) request).getSession().getAttribute("2FactorPrincipal");
        String userName = twoFactorPrincipal.getName();
        HttpSession session = ((HttpServletRequest) request).getSession();
        if (!userTOTPMap.get(userId).isAppConfigured()) {
            session.setAttribute("totpAppNotConfigured", true);
            // Unconfigured users get the QR image, raw secret and label so they can enroll an
            // authenticator app.
            session.setAttribute("CONFIG_QR", TFAUtil.getImageBase64(generateQRCode(userName, totpInfo.getSecret())));
            session.setAttribute("totp_secret", totpInfo.getSecret());
            session.setAttribute("TOTP_LABEL", getTOTPLabel(userName));
            session.removeAttribute("lockTimeout");

        } else {
            // Configured users must not see the secret again, so any enrollment attributes left
            // from an earlier request are removed.
            session.setAttribute("totpAppNotConfigured", false);
            session.removeAttribute("CONFIG_QR");
            session.removeAttribute("totp_secret");
            session.removeAttribute("TOTP_LABEL");
            session.removeAttribute("lockTimeout");
        }
    }

    @Override
    public boolean validate(Long userId, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // A missing code parameter is replaced by "-1" before parsing into a Long.
        Long twoFactorPass = Long.valueOf(request.getParameter("2factor_password") != null ? request.getParameter("2factor_password") : "-1");
        TOTPInfo userTOTPConf = userTOTPMap.get(userId);
        boolean result = userTOTPConf.checkCode(twoFactorPass);
        if (result) {
            setBrowserTrustCookie(request, response);
            TFAAccountLockManager.unlockAccount(userId);
            // Only the first successful code flips CONFIGURED, updating both the cached TOTPInfo
            // and the user's TOTPDetails row.
            if (!userTOTPConf.isAppConfigured()) {
                userTOTPConf.setAppConfigured(true);
                UpdateQuery userAppUpdate = new UpdateQueryImpl("TOTPDetails");
                userAppUpdate.setUpdateColumn("CONFIGURED", Boolean.TRUE);
                userAppUpdate.setCriteria(new Criteria(Column.getColumn("TOTPDetails", "USER_ID"), userId, 0));
                DataAccess.update(userAppUpdate);
            }// No need to handle the else block. Just go with authentication
        } else {
            // A wrong code counts toward the lock and sends the user back to the retry page.
            TFAAccountLockManager.recordAttempt(userId, request);
            retryTFA(request, response);
        }
        return result;
    }

    /**
     * All new rows are collected into one DataObject and added in a single call after the loop,
     * while the cache is updated inside the loop before that call.
     */
    public static void generateUserTOTPConfig() { // generates a totp secret for every existing user
        try {
            DataObject dObj = DataAccess.get("AaaUser", (Criteria) null);
            Iterator<Row> users = dObj.getRows("AaaUser");
            DataObject totpConfigDO = DataAccess.constructDataObject();
            while (users.hasNext()) {
                Row userRow = users.next();
                Long userId = (Long) userRow.get("USER_ID");
                Row userConfigRow = constructUserTOTPEntry(userId);
                totpConfigDO.addRow(userConfigRow);
                userTOTPMap.put(userId, new TOTPInfo((String) userConfigRow.get("SECRET_KEY")));
            }
            PersistenceDBUtil.getPersistence().add(totpConfigDO);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * The old row is deleted first so the add below leaves exactly one row for the user; the cache
     * entry is replaced before the new row is added.
     */
    public static void generateUserTOTPConfig(long userId) { // replaces the user's totp secret with a new one
        try {
            DeleteQuery deleteOldSecret = new DeleteQueryImpl("TOTPDetails");
            deleteOldSecret.setCriteria(new Criteria(Column.getColumn("TOTPDetails", "USER_ID"), userId, 0));
            PersistenceDBUtil.getPersistence().delete(deleteOldSecret);
            DataObject totpConfigDO = DataAccess.constructDataObject();
            Row userConfigRow = constructUserTOTPEntry(userId);
            totpConfigDO.addRow(userConfigRow);
            userTOTPMap.put(userId, new TOTPInfo((String) userConfigRow.get("SECRET_KEY")));
            PersistenceDBUtil.getPersistence().add(totpConfigDO);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only USER_ID and SECRET_KEY are set here; CONFIGURED is left unset on the row.
     */
    private static Row constructUserTOTPEntry(Long userId) {
        Row userConfigRow = new Row("TOTPDetails");
        userConfigRow.set("USER_ID", userId);
        String secret = generateSecretKey();
        userConfigRow.set("SECRET_KEY", secret);
        return userConfigRow;
    }

    private static String generateSecretKey() {
        byte[] buffer = new byte[keyLength];
        new SecureRandom().nextBytes(buffer);
        // Copies the whole buffer, because the copy length equals the buffer length.
        byte[] secretKey = Arrays.copyOf(buffer, keyLength);
        String encodedKey = new Base32().encodeAsString(secretKey);
        return encodedKey;
    }

    /**
     * Builds an otpauth URI and renders it as a 115x115 QR code with no margin; on any exception
     * it logs and returns null.
     */
    private static BufferedImage generateQRCode(String userName, String secret) {
        BufferedImage bufferedImage = null;
        try {
            String productName = RebrandingUtil.getInstance().getRebrandProps().getProperty("productName");
            String uri = "otpauth://totp/%s?secret=%s&period=%s&issuer=%s";
            String label = getTOTPLabel(userName);
            // The label and issuer are URL-encoded, but the Base32 secret is inserted as is; the
            // period is TIME_PERIOD (30 seconds).
            String frmStr = String.format(uri, IAMEncoder.encodeURL(label, false), secret, TIME_PERIOD, IAMEncoder.encodeURL(productName, false));

            Writer writer = new QRCodeWriter();
            Map<EncodeHintType, Object> options = new HashMap<>(1);
            options.put(EncodeHintType.MARGIN, 0);
            BitMatrix matrix = writer.encode(frmStr, BarcodeFormat.QR_CODE, 115, 115, options);
            bufferedImage = MatrixToImageWriter.toBufferedImage(matrix);
        } catch (Exception ex) {
            OpManagerLogger.printLog(1, "Exception in generating QRBarCode" + ex);
        }
        return bufferedImage;
    }

    /**
     * The label is "<productName>:<userName>", so user admin under product P becomes "P:admin";
     * the QR URI and the session use the same label.
     */
    private static String getTOTPLabel(String userName) {
        String productName = RebrandingUtil.getInstance().getRebrandProps().getProperty("productName");
        String label = productName + ":" + userName;
        return label;
    }
}
