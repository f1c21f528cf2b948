/*
 * Loads one ADSIMDataTemplate row by id into final fields that the getters return; the object is a
 * snapshot and does not see later database changes.
 */
package com.calvodex.ads.fw.incident.imworkflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

/**
 * One workflow template (an ADSIMDataTemplate row: TEMPLATE_ID, TEMPLATE_NAME, STATUS,
 * CREATED_BY).
 */
public class IMDataTemplate {

    private final Long templateId;
    private final String templateName;
    private final Integer status;
    private final Long createdBy;

    /** The stored template; throws when there is none. */
    public IMDataTemplate(Long templateId) throws Exception {
        // An id with no row throws IllegalArgumentException, so a constructed object always has a
        // stored template behind it.
        DataObject dataObject = DBHandler.getPersistenceObject().get("ADSIMDataTemplate", new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"), templateId, 0));
        if (dataObject.isEmpty()) {
            throw new IllegalArgumentException("No workflow template " + templateId);
        }
        Row row = dataObject.getFirstRow("ADSIMDataTemplate");
        this.templateId = templateId;
        this.templateName = (String) row.get("TEMPLATE_NAME");
        // STATUS is read through Number so any numeric column type maps to an int; a null STATUS
        // stays null.
        this.status = row.get("STATUS") == null ? null : ((Number) row.get("STATUS")).intValue();
        this.createdBy = (Long) row.get("CREATED_BY");
    }

    public Long getTemplateId() {
        return templateId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public Integer getStatus() {
        return status;
    }

    public Long getCreatedBy() {
        return createdBy;
    }
}
