/*
 * Contract for a pluggable mail back end. It has getters for the sender, the current user, the
 * bodies, the recipients and the headers, plus a per-message list of macro maps. Three send calls
 * report success as a boolean.
 */
package com.calvodex.idmf.fw.mail;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public interface IDMMailerInterface {

    /*
     * All methods must be mandatorily implemented by the user
     */
    String getFromAddress();

    String getCurrentUserEmail();

    String getEmailBody();

    String getEmailBodyText();

    String getEmailBodyHTML();

    List<String> getToAddresses();

    List<String> getCcAddresses();

    HashMap<String, String> getHTTPHeaders();

    List<HashMap<String, Object>> getMacroMap(IDMMailerInfo mailInfo);

    boolean sendMail(IDMMailerInfo mailInfo);

    boolean sendMail(IDMMailerInfo mailInfo, JSONObject additionalParams);

    boolean sendSyncMail(IDMMailerInfo mailInfo, JSONObject additionalParams);

}
