/*
 * Builds NotificationTemplate objects from the template table and its four recipient tables, one
 * id at a time. For each id it reads the template row and then queries each recipient table by
 * NOTIFICATION_TEMPLATE_ID. Mail addresses and mail macros are split into to and cc by
 * RECIPIENT_TYPE. SMS numbers and SMS macros all go to the to side. Macro rows become objects
 * whose SERVER_VALUE holds MACRO_VALUE. The result keeps the order of the requested ids.
 */
package com.calvodex.ads.fw.common.notificationtemplates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Reads notification templates: ADSNotificationTemplates (NOTIFICATION_TEMPLATE_ID,
 * MAIL_SUBJECT, MAIL_CONTENT, SMS_CONTENT, MAIL_SEVERITY) with their recipients in
 * ADSNotificationTemplatesVsEmailRcpts (EMAIL_ID, RECIPIENT_TYPE 1 to, 2 cc),
 * ADSNotificationTemplatesRcptMacros (MACRO_VALUE, RECIPIENT_TYPE),
 * ADSNotificationTemplatesVsSmsRcpts (MOBILE_NO) and ADSNotificationTemplatesSmsRcptMacros
 * (MACRO_VALUE).
 */
public class NotificationTemplateHandler {

    private static final String TEMPLATES = "ADSNotificationTemplates";
    private static final String EMAIL_RECIPIENTS = "ADSNotificationTemplatesVsEmailRcpts";
    private static final String RECIPIENT_MACROS = "ADSNotificationTemplatesRcptMacros";
    private static final String SMS_RECIPIENTS = "ADSNotificationTemplatesVsSmsRcpts";
    private static final String SMS_RECIPIENT_MACROS = "ADSNotificationTemplatesSmsRcptMacros";
    private static final String TEMPLATE_ID = "NOTIFICATION_TEMPLATE_ID";
    /**
     * The RECIPIENT_TYPE that means a to recipient; isTo sends any other type to cc.
     */
    private static final int TO = 1;

    private static final NotificationTemplateHandler INSTANCE = new NotificationTemplateHandler();

    public static NotificationTemplateHandler getInstance() {
        return INSTANCE;
    }

    /**
     * The templates of the ids, in their order; the criteria, when given, narrows the templates
     * read.
     */
    public List<NotificationTemplate> getTemplatesProperties(List<Long> templateIds, Criteria criteria) throws Exception {
        List<NotificationTemplate> templates = new ArrayList<NotificationTemplate>();
        // Each id costs five queries. A duplicate id gives a duplicate template, and a null list
        // throws before any query runs.
        for (Long templateId : templateIds) {
            Criteria templateCriteria = new Criteria(Column.getColumn(TEMPLATES, TEMPLATE_ID), templateId, QueryConstants.EQUAL);
            // An extra criteria is joined to the id match with and, so it can only remove
            // templates, never add any.
            DataObject templateDO = DBHandler.getPersistenceObject().get(TEMPLATES, criteria == null ? templateCriteria : templateCriteria.and(criteria));
            // Ids without a row, or whose row the criteria excludes, are skipped, so the result
            // can be shorter than the id list.
            if (templateDO.isEmpty()) {
                continue;
            }
            Row row = templateDO.getFirstRow(TEMPLATES);
            NotificationTemplate template = new NotificationTemplate();
            template.setTemplateId(templateId);
            template.setMailSubject((String) row.get("MAIL_SUBJECT"));
            template.setMailContent((String) row.get("MAIL_CONTENT"));
            template.setSmsContent((String) row.get("SMS_CONTENT"));
            // Only a non-null severity is set; a null value leaves the template's severity at 0.
            if (row.get("MAIL_SEVERITY") != null) {
                template.setMailSeverity(((Number) row.get("MAIL_SEVERITY")).intValue());
            }
            // Rows are read in the order the data object returns them, so recipient order is not
            // sorted.
            for (Row recipient : getRows(EMAIL_RECIPIENTS, templateId)) {
                (isTo(recipient) ? template.getToMailIds() : template.getCcMailIds()).put(recipient.get("EMAIL_ID"));
            }
            for (Row macro : getRows(RECIPIENT_MACROS, templateId)) {
                (isTo(macro) ? template.getToMacros() : template.getCcMacros()).put(new JSONObject().put("SERVER_VALUE", macro.get("MACRO_VALUE")));
            }
            // The SMS tables are not checked for RECIPIENT_TYPE; every row becomes a to recipient.
            for (Row recipient : getRows(SMS_RECIPIENTS, templateId)) {
                template.getToSmsMobiles().put(recipient.get("MOBILE_NO"));
            }
            for (Row macro : getRows(SMS_RECIPIENT_MACROS, templateId)) {
                template.getToSmsMacros().put(new JSONObject().put("SERVER_VALUE", macro.get("MACRO_VALUE")));
            }
            templates.add(template);
        }
        return templates;
    }

    /**
     * A null type counts as to, and any value other than 1 counts as cc. For example, type 2 goes
     * to cc, and so does type 3.
     */
    private static boolean isTo(Row recipient) {
        Object type = recipient.get("RECIPIENT_TYPE");
        return type == null || ((Number) type).intValue() == TO;
    }

    private static List<Row> getRows(String tableName, Long templateId) throws Exception {
        List<Row> rows = new ArrayList<Row>();
        // Collects every row of the table whose NOTIFICATION_TEMPLATE_ID matches, or an empty list
        // when none does.
        Iterator iterator = DBHandler.getPersistenceObject().get(tableName, new Criteria(Column.getColumn(tableName, TEMPLATE_ID), templateId, QueryConstants.EQUAL)).getRows(tableName);
        while (iterator.hasNext()) {
            rows.add((Row) iterator.next());
        }
        return rows;
    }
}
