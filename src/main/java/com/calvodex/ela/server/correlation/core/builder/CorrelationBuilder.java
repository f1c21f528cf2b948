/*
 * Fluent builder that sets up one correlation rule by its id and then builds, enables, disables or
 * deletes it across CorrelationRuleContainer, CorrelationRuleExecutor, DocDataManager and the
 * diagnostics store. Each setter rejects null and returns the same instance, so calls can be
 * chained. build() needs the id, data object and callback; enable(), disable() and delete() need
 * only the id. Every diagnostics step runs only while CorrConfigInfo's diagnostics flag is on.
 */
package com.calvodex.ela.server.correlation.core.builder;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.correlation.callback.CorrelationCallBack;
import com.calvodex.ela.server.correlation.core.CorrelationRuleContainer;
import com.calvodex.ela.server.correlation.core.action.CorrelationAction;
import com.calvodex.ela.server.correlation.core.config.CorrConfigInfo;
import com.calvodex.ela.server.correlation.core.constants.CorrelationStatus;
import com.calvodex.ela.server.correlation.core.criteria.ActionDelimiter;
import com.calvodex.ela.server.correlation.core.data.DocDataManager;
import com.calvodex.ela.server.correlation.core.diagnostics.CorrelationDiagnosticsDataContainer;
import com.calvodex.ela.server.correlation.core.executors.CorrelationRuleExecutor;

import java.util.Objects;

import org.json.JSONException;

public class CorrelationBuilder {

    private DataObject dataContainer;
    private CorrelationCallBack callBAck;
    private Long ruleID;
    private CorrelationStatus status;

    /**
     * The constructor is private, so instances come only from create(); status starts as ENABLE,
     * so build() loads the rule enabled unless setStatus is called first.
     */
    private CorrelationBuilder() {
        this.status = CorrelationStatus.ENABLE;
    }

    public static CorrelationBuilder create() {
        return new CorrelationBuilder();
    }

    public CorrelationBuilder setDataContainer(DataObject dobj) {
        this.dataContainer = Objects.requireNonNull(dobj);
        return this;
    }

    public CorrelationBuilder setIdentity(Long ruleID) {
        this.ruleID = Objects.requireNonNull(ruleID);
        return this;
    }

    public CorrelationBuilder setCallBack(CorrelationCallBack callBack) {
        this.callBAck = Objects.requireNonNull(callBack);
        return this;
    }

    public CorrelationBuilder setStatus(CorrelationStatus status) {
        this.status = Objects.requireNonNull(status);
        return this;
    }

    /**
     * Status is not checked here because it always has a value, either the default or one set
     * through setStatus. A missing id, data object or callback makes this throw before any state
     * is touched.
     */
    public void build() throws NullPointerException, IllegalAccessException, BaseStatusCode, DataAccessException, JSONException {
        if (this.ruleID == null || this.dataContainer == null || this.callBAck == null) {
            throw new NullPointerException();
        } else {

            //initiate rule
            CorrelationInitializer.CorrelationInitializedRule correlationInitializedRule =
                    CorrelationInitializer.initializeCorrelationRule(this.ruleID, this.dataContainer, this.callBAck);


            // Prepare diagnostics data container when correlation diagnostics flag true
            if (CorrConfigInfo.getCorrelationDiagnosticsFlag()) {
                // Only for rules tracked in the enabled correlation rule map
                if (CorrelationDiagnosticsDataContainer.getEnabledCorrelationRuleMap()
                        .containsKey(this.ruleID)) {
                    //Update Data store for Diagnostics.
                    CorrelationDiagnosticsDataContainer.handleDataStoreForDiagnostics(ruleID,
                            DocDataManager.get().getRuleContainer(this.ruleID).getConfiguedActions(),
                            DocDataManager.get().getRuleContainer(this.ruleID).getDirectMap());
                }

                // Iterate configured action list and initialize threshold count.
                for (Long actionID : correlationInitializedRule.getActionMap().keySet()) {
                    // Each value in the action map is cast to CorrelationAction, so a value of any
                    // other type would throw ClassCastException here. Actions with no delimiter, a
                    // null id or a null occurrence count add no threshold entry.
                    ActionDelimiter actionDelimiter =
                            ((CorrelationAction) correlationInitializedRule.getActionMap().get(actionID)).getActionDelimiter();
                    if (actionDelimiter != null) {
                        Integer thresholdHits = actionDelimiter.getOccurrence();
                        if (actionID != null && thresholdHits != null) {
                            CorrelationDiagnosticsDataContainer.updateThresholdHitsMap(actionID, thresholdHits);
                        }
                    }
                }
            }

            // The rule's actions are loaded with the chosen status only after the diagnostics
            // steps. The action listener is built last, once the actions are already in the
            // container.
            CorrelationRuleContainer.load(this.ruleID, correlationInitializedRule.getActionMap(), this.status, 1);

            correlationInitializedRule.getActionListener().build();

        }
    }

    public void enable() {
        if (this.ruleID == null) {
            throw new NullPointerException();
        }

        // Set enabled correlation rules for Diagnostics
        if (CorrConfigInfo.getCorrelationDiagnosticsFlag()) {
            // The enabled-rule map read by build() decides whether the data store is updated.
            // Rules are recorded here with the ENABLE value, and disable() records the DISABLE
            // value.
            CorrelationDiagnosticsDataContainer.setEnabledCorrelationRuleList(ruleID,
                    CorrelationStatus.ENABLE.getValue());
        }

        CorrelationRuleContainer.enable(this.ruleID);
    }

    public void disable() {
        if (ruleID == null) {
            throw new NullPointerException();
        }

        // The rule is unloaded from the executor but only marked disabled in the container. Its
        // container entry stays, unlike delete(), which unloads it from both.
        CorrelationRuleExecutor.unloadRule(this.ruleID);

        // Mark disabled correlation rules for Diagnostics
        if (CorrConfigInfo.getCorrelationDiagnosticsFlag()) {
            CorrelationDiagnosticsDataContainer.setEnabledCorrelationRuleList(ruleID,
                    CorrelationStatus.DISABLE.getValue());
        }
        CorrelationRuleContainer.disable(this.ruleID);
    }

    public void delete() {
        if (ruleID == null) {
            throw new NullPointerException();
        }
        CorrelationRuleExecutor.unloadRule(this.ruleID);
        CorrelationRuleContainer.unload(this.ruleID);

        // Remove deleted correlation rules for Diagnostics
        if (CorrConfigInfo.getCorrelationDiagnosticsFlag()) {
            // Once the key is removed, a later build() for the same id skips the diagnostics data
            // store update until the rule is entered in that map again.
            CorrelationDiagnosticsDataContainer.getEnabledCorrelationRuleMap().remove(this.ruleID);
        }
        // The cached document data for the rule is dropped last, after the executor, the container
        // and diagnostics no longer hold the rule.
        DocDataManager.get().removeRuleCache(this.ruleID);
    }

}
