/*
 * Holds one notification template as NotificationTemplateHandler reads it: the mail subject,
 * content and severity, the SMS text, and six recipient arrays. The handler fills the macro arrays
 * by adding to the arrays the getters return, because those arrays have no setters. Each macro
 * entry is an object whose SERVER_VALUE names a role.
 */
package com.calvodex.ads.fw.common.notificationtemplates;

import org.json.JSONArray;

/**
 * A mail and SMS template with its recipients: addresses and numbers, and macros (objects whose
 * SERVER_VALUE names a role whose users receive it).
 */
public class NotificationTemplate {

    private Long templateId;
    private String mailSubject;
    private String mailContent;
    private String smsContent;
    /**
     * Stays 0 when the template row has no MAIL_SEVERITY.
     */
    private int mailSeverity;
    /**
     * Every recipient array starts empty, so a template without recipients gives empty arrays
     * rather than nulls, unless a setter is passed null.
     */
    private JSONArray toMailIds = new JSONArray();
    private JSONArray ccMailIds = new JSONArray();
    private JSONArray toSmsMobiles = new JSONArray();
    private JSONArray toMacros = new JSONArray();
    private JSONArray ccMacros = new JSONArray();
    private JSONArray toSmsMacros = new JSONArray();

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getMailSubject() {
        return mailSubject;
    }

    public void setMailSubject(String mailSubject) {
        this.mailSubject = mailSubject;
    }

    public String getMailContent() {
        return mailContent;
    }

    public void setMailContent(String mailContent) {
        this.mailContent = mailContent;
    }

    public String getSmsContent() {
        return smsContent;
    }

    public void setSmsContent(String smsContent) {
        this.smsContent = smsContent;
    }

    public int getMailSeverity() {
        return mailSeverity;
    }

    public void setMailSeverity(int mailSeverity) {
        this.mailSeverity = mailSeverity;
    }

    /**
     * Returns the held array itself, so anything put into it changes this template.
     */
    public JSONArray getToMailIds() {
        return toMailIds;
    }

    public void setToMailIds(JSONArray toMailIds) {
        this.toMailIds = toMailIds;
    }

    public JSONArray getCcMailIds() {
        return ccMailIds;
    }

    public void setCcMailIds(JSONArray ccMailIds) {
        this.ccMailIds = ccMailIds;
    }

    public JSONArray getToSmsMobiles() {
        return toSmsMobiles;
    }

    public void setToSmsMobiles(JSONArray toSmsMobiles) {
        this.toSmsMobiles = toSmsMobiles;
    }

    /**
     * The only way to add to toMacros, ccMacros and toSmsMacros is to put into the array returned
     * here.
     */
    public JSONArray getToMacros() {
        return toMacros;
    }

    public JSONArray getCcMacros() {
        return ccMacros;
    }

    public JSONArray getToSmsMacros() {
        return toSmsMacros;
    }
}
