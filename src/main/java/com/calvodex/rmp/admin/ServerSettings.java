package com.calvodex.rmp.admin;

import com.calvodex.ads.fw.mail.MailHandler;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ServerSettings {

    /**
     * The stored mail server settings (ADMIN_MAIL_ID among them); empty when none are stored.
     */
    public static JSONObject getMailerSettings(HttpServletRequest request) {
        return MailHandler.getMailSettings();
    }
}
