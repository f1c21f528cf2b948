package com.calvodex.ads.fw.agent.passwordmanager;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The password sync agents' API (/RestAPI/PasswordSelfServiceAPI, User-Agent PwdSyncAgent). The agent
 * on a domain controller posts each password change of a user (userName, domainName, machineName,
 * RESET_TIME in milliseconds, action), signed as the product's authorization checks it, with the
 * password encrypted with the key of its domain and machine ({@link PMHandler#getEncryptionKey}) as
 * comma-separated byte values. A new instance of the product's {@link PasswordManager}
 * (PASSWORD_MANAGER_IMPL) decides whether the change is taken up, and takes it.
 */
public class PasswordManagerAPI {

    private static final Logger LOGGER = Logger.getLogger(PasswordManagerAPI.class.getName());

    private static final PasswordManagerAPI INSTANCE = new PasswordManagerAPI();

    public static PasswordManagerAPI getInstance() {
        return INSTANCE;
    }

    public void passwordChange(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String userName = request.getParameter("userName");
        String domainName = request.getParameter("domainName");
        String machineName = request.getParameter("machineName");
        String encryptedPassword = request.getParameter("password");
        JSONObject status = new JSONObject().put("STATUS", "Failed");
        String implClass = ObjectFactory.getImplClass("PASSWORD_MANAGER_IMPL");
        if (implClass == null || StrUtil.isEmpty(userName) || StrUtil.isEmpty(encryptedPassword)) {
            status.put("STATUS_MSG", "INVALID_REQUEST");
        } else {
            PasswordManager manager = (PasswordManager) Class.forName(implClass).newInstance();
            String resetTime = request.getParameter("RESET_TIME");
            JSONObject remoteAddr = new JSONObject().put("HOST_NAME", machineName).put("HOST_IP", request.getRemoteAddr())
                    .put("RESET_TIME", StrUtil.isEmpty(resetTime) ? System.currentTimeMillis() : Long.parseLong(resetTime))
                    .putOpt("action", request.getParameter("action"));
            if (!manager.isValidUser(userName, domainName, remoteAddr)) {
                status.put("STATUS_MSG", "USER_NOT_ALLOWED");
            } else {
                String password = decrypt(encryptedPassword, domainName, machineName);
                if (password == null) {
                    status.put("STATUS_MSG", "DECRYPTION_FAILED");
                } else {
                    manager.passwordReset(userName, password, domainName, remoteAddr);
                    status.put("STATUS", "Success").put("STATUS_MSG", "SUCCESS");
                }
            }
        }
        LOGGER.log(Level.INFO, "Password change from {0} of {1}: {2}", new Object[] {machineName, domainName, status});
        CommonUtil.setResponseJSON(response, status.toString());
    }

    private static String decrypt(String encryptedPassword, String domainName, String machineName) {
        String key = PMHandler.getEncryptionKey(domainName, machineName);
        String[] values = encryptedPassword.split(",");
        if (key == null) {
            return null;
        }
        try {
            int[] bytes = new int[values.length];
            for (int i = 0; i < values.length; i++) {
                bytes[i] = Integer.parseInt(values[i].trim());
            }
            return new ADSNativeHandler().getDecryptedText(bytes, key);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Password of the agent on " + machineName + " not decrypted", e);
            return null;
        }
    }
}
