/*
 * Static entry point for mail. The class holds one IDMMailerInterface, chosen by IDMAPIFactory
 * when the class is first loaded. Each public method passes its arguments to that adapter and
 * returns the adapter's result unchanged. The adapter is fixed for the life of the class and is
 * never replaced.
 */
package com.calvodex.idmf.fw.mail;

import com.calvodex.idmf.fw.api.IDMAPIFactory;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IDMMailHandler {

    private static final Logger LOGGER = Logger.getLogger(IDMMailHandler.class.getName());

    /**
     * Shared by all callers; null if the factory call threw during class initialisation.
     */
    private static final IDMMailerInterface MAILER_ADAPTER;

    static {
        IDMMailerInterface mailerAdapter = null;
        try {
            mailerAdapter = IDMAPIFactory.getMailConfigurationImpl();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while initialising MAILER_ADAPTER :: ", e);
        } finally {
            // Assigning from a local inside finally gives the final field exactly one assignment
            // on both the success and the exception path; after a failure it holds null, and every
            // method below then throws NullPointerException.
            MAILER_ADAPTER = mailerAdapter;
        }
    }

    public static String getFromAddress() {
        return MAILER_ADAPTER.getFromAddress();
    }

    public static String getCurrentUserEmail() {
        return MAILER_ADAPTER.getCurrentUserEmail();
    }

    public static String getEmailBody() {
        return MAILER_ADAPTER.getEmailBody();
    }

    public static String getEmailBodyText() {
        return MAILER_ADAPTER.getEmailBodyText();
    }

    public static String getEmailBodyHTML() {
        return MAILER_ADAPTER.getEmailBodyHTML();
    }

    public static List<String> getToAddresses() {
        return MAILER_ADAPTER.getToAddresses();
    }

    public static List<String> getCcAddresses() {
        return MAILER_ADAPTER.getCcAddresses();
    }

    public static HashMap<String, String> getHTTPHeaders() {
        return MAILER_ADAPTER.getHTTPHeaders();
    }

    public static List<HashMap<String, Object>> getMacroMap(IDMMailerInfo mailInfo) {
        return MAILER_ADAPTER.getMacroMap(mailInfo);
    }

    public static boolean sendMail(IDMMailerInfo mailInfo) {
        return MAILER_ADAPTER.sendMail(mailInfo);
    }

    /**
     * additionalParams is handed to the adapter without being read here.
     */
    public static boolean sendMail(IDMMailerInfo mailInfo, JSONObject additionalParams) {
        return MAILER_ADAPTER.sendMail(mailInfo, additionalParams);
    }

    public static boolean sendSyncMail(IDMMailerInfo mailInfo, JSONObject additionalParams) {
        return MAILER_ADAPTER.sendSyncMail(mailInfo, additionalParams);
    }
}
