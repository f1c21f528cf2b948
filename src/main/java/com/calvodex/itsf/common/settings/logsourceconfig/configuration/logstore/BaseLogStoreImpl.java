/*
 * Tracks the lifecycle of a log store and writes an audit entry for it. Enable, disable, update
 * and delete only record an audit entry and return true. Configure runs a chain of steps: check
 * the collector ID, build the parent configuration data object, add config info, then persist that
 * object. It writes an "added" audit entry only when every step returns true. The LogStoreInfo is
 * shared by all the steps: it carries the request JSON and the config data object, and subclasses
 * override individual steps to add their own persistence.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.ITSFLogSourceUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BaseLogStoreImpl implements LogStore {

    private static final Logger LOGGER = Logger.getLogger(BaseLogStoreImpl.class.getName());

    @Override
    public boolean enable(LogStoreInfo logStoreInfo) throws BaseStatusCode {
        addAuditEntry(logStoreInfo, ITSFLogSourceUtil.ActionType.ENABLED);
        return true;
    }

    @Override
    public boolean disable(LogStoreInfo logStoreInfo) throws BaseStatusCode {
        addAuditEntry(logStoreInfo, ITSFLogSourceUtil.ActionType.DISABLED);
        return true;
    }

    @Override
    public boolean update(LogStoreInfo logStoreInfo) throws BaseStatusCode {
        addAuditEntry(logStoreInfo, ITSFLogSourceUtil.ActionType.UPDATED);
        return true;
    }

    @Override
    public boolean delete(LogStoreInfo logStoreInfo) throws BaseStatusCode {
        addAuditEntry(logStoreInfo, ITSFLogSourceUtil.ActionType.DELETED);
        return true;
    }

    @Override
    public boolean configure(LogStoreInfo storeInfo) throws BaseStatusCode {
        // The steps run in this order and stop at the first one that returns false, so nothing is
        // committed or audited after a failed step. includeParentConfig has to come before
        // commitConfigInfo, because it sets the config data object that commitConfigInfo persists.
        if (validateCollectorID(storeInfo)
                && includeParentConfig(storeInfo)
                && includeConfigInfo(storeInfo)
                && commitConfigInfo(storeInfo)) {
            postConfigureAction(storeInfo);
            return true;
        }

        return false;
    }

    protected boolean includeParentConfig(LogStoreInfo storeInfo) throws BaseStatusCode {
        try {
            storeInfo.setConfigDO(LogStoreHandler.initializeLogStoreConfigDO(storeInfo));
            return true;
        } catch (Exception exp) {
            // Any failure, unchecked ones included, becomes status 7427, and the original
            // exception is not logged here.
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    protected boolean commitConfigInfo(LogStoreInfo storeInfo) throws BaseStatusCode {
        try {
            // Writes every row gathered on the config data object in one update call, including
            // rows that subclasses added in earlier steps.
            PersistenceHandler.getPersistence().update(storeInfo.getConfigDO());
            return true;
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, exp.getMessage(), exp);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    protected void postConfigureAction(LogStoreInfo storeInfo) {
        addAuditEntry(storeInfo, ITSFLogSourceUtil.ActionType.ADDED);
    }

    private void addAuditEntry(LogStoreInfo storeInfo, ITSFLogSourceUtil.ActionType action) {
        try {
            // Picks the source from the request by checking "source", then "url", then
            // "bucketName". For example, {"url":"u","bucketName":"b"} yields "u". If none of the
            // three keys is present, source ends up null.
            String source = storeInfo.getRequestInfo().optString("source", storeInfo.getRequestInfo().optString("url", (String) storeInfo.getRequestInfo().opt("bucketName")));
            // The stored SOURCE parameter row is looked up only when a config data object exists.
            // It is used only if the request gave no source.
            Row storeConfigRow = storeInfo.getConfigDO() != null ? storeInfo.getConfigDO()
                    .getRow("ITSStoreConfigParams", new Criteria(Column.getColumn("ITSStoreConfigParams", "PARAM_NAME"), "SOURCE", 0)) : null;
            if (source == null && storeConfigRow != null) {
                source = (String) storeConfigRow.get("PARAM_VALUE");
            }
            ImplProvider.getAuditImpl().addAuditEntry(storeInfo.getLogFormat().getFormatName(), action.getActionName(), source);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while performing add audit entry. Exception: ", e);
        }
    }
}
