package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One action block of a workflow (named by ADSIMBlockType.CLASS_NAME). It gets the block's inputs
 * by attribute name, does its work, puts "status" ("true" or "false") into the status and records
 * what happened as audit entries of the execution.
 */
public abstract class IMBlockAction {

    protected Logger logger = Logger.getLogger(getClass().getName());
    protected ADSResourceBundle rb;
    protected Long executionId;
    protected Long blockId;

    /** Sets the execution the block runs in; called before execute. */
    public void init(Long executionId, Long blockId, ADSResourceBundle rb) {
        this.executionId = executionId;
        this.blockId = blockId;
        this.rb = rb;
    }

    public abstract void execute(HashMap input, Properties status);

    /** Adds an entry (severity 1 info, 2 success, 3 failure) to the execution's audit. */
    protected void addExecutionAudit(int severity, String message) {
        try {
            DataObject dataObject = DBHandler.getPersistenceObject().constructDataObject();
            Row row = new Row("ADSIMExecutionAudit");
            row.set("EXECUTION_ID", executionId);
            row.set("BLOCK_ID", blockId);
            row.set("SEVERITY", severity);
            row.set("MESSAGE", message);
            row.set("AUDIT_TIME", System.currentTimeMillis());
            dataObject.addRow(row);
            DBHandler.getPersistenceObject().add(dataObject);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Audit of execution " + executionId + " not written: " + message, e);
        }
    }
}
