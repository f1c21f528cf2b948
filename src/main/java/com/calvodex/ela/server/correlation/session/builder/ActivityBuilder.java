/*
 * Assembles an ActivityProviderInfo through chained setters, then build() wires it into the
 * correlation engine. build() validates the profile and removes any correlation registered under
 * the provider's rule ID. It then registers one shared listener for both the initiator and
 * terminator rule IDs and creates the rule container keyed by those IDs and their linked fields.
 * Last, it attaches a MultiActionAnalyzer whose chain runs from initiator to terminator. The order
 * matters: the container must be set on the provider before addTerminatorAnalyzer runs, because
 * the analyzer input reads it back.
 */
package com.calvodex.ela.server.correlation.session.builder;

import com.google.common.collect.ImmutableSet;
import com.calvodex.ela.server.correlation.core.CorrelationRuleContainer;
import com.calvodex.ela.server.correlation.core.action.CorrelationAction;
import com.calvodex.ela.server.correlation.core.analyzer.AnalyzerInput;
import com.calvodex.ela.server.correlation.core.analyzer.MultiActionAnalyzer;
import com.calvodex.ela.server.correlation.core.builder.CorrelationBuilder;
import com.calvodex.ela.server.correlation.core.config.CorrConfigInfo;
import com.calvodex.ela.server.correlation.core.constants.CorrelationStatus;
import com.calvodex.ela.server.correlation.core.criteria.CrossActionChain;
import com.calvodex.ela.server.correlation.core.data.DataStore;
import com.calvodex.ela.server.correlation.core.data.DocDataManager;
import com.calvodex.ela.server.correlation.core.data.RuleContainer;
import com.calvodex.ela.server.correlation.core.executors.CorrelationExecutor;
import com.calvodex.ela.server.correlation.core.status.StatusHandlerImpl;
import com.calvodex.ela.server.correlation.session.info.ActivityBreakerInfo;
import com.calvodex.ela.server.correlation.session.info.ActivityInitiatorInfo;
import com.calvodex.ela.server.correlation.session.info.ActivityProviderInfo;
import com.calvodex.ela.server.correlation.session.info.ActivityTerminatorInfo;
import com.calvodex.ela.server.correlation.session.listener.ActivitySuccessListener;
import com.calvodex.ela.server.correlation.session.listener.helper.ListenerHelper;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ActivityBuilder {

    private final ActivityProviderInfo provider;
    /**
     * Defaults to JAVAHEAP in the constructor, and setStoreType replaces it. It is passed to the
     * container at build time.
     */
    private DataStore.StoreType storeType;

    public ActivityBuilder(Long providerID, Long ruleID) {
        this.provider = new ActivityProviderInfo(providerID, ruleID);
        this.storeType = DataStore.StoreType.JAVAHEAP;
    }

    public ActivityBuilder terminator(ActivityTerminatorInfo terminator) {
        this.provider.setTerminator(terminator);
        return this;
    }

    public ActivityBuilder initiator(ActivityInitiatorInfo initiatorInfo) {
        this.provider.setInitiator(initiatorInfo);
        return this;
    }

    public ActivityBuilder breaker(ActivityBreakerInfo breakerInfo) {
        this.provider.setBreaker(breakerInfo);
        return this;
    }

    public ActivityBuilder addLinkedFields(Map<String, String> linkedFields) {
        this.provider.setLinkedFields(linkedFields);
        return this;
    }

    public ActivityBuilder setColdDataPeriod(Long timeLimit) {
        this.provider.setDataTimeLimit(timeLimit);
        return this;
    }

    public ActivityBuilder setType(Integer providerType) {
        this.provider.setType(providerType);
        return this;
    }

    public ActivityBuilder setStatus(CorrelationStatus status) {
        this.provider.setStatus(status);
        return this;
    }

    public ActivityBuilder setStoreType(DataStore.StoreType storeType) {
        this.storeType = storeType;
        return this;
    }

    /**
     * Reads the container stored on the provider, so it is only called from build() after
     * setContainer. The analyzer becomes the provider's executor and reports through
     * ActivitySuccessListener.
     */
    private void addTerminatorAnalyzer() {
        CrossActionChain chain = CrossActionChain.create(this.provider.getInitiator().getRuleID(), null, 1);
        chain.add(this.provider.getTerminator().getRuleID(), null, 1);
        AnalyzerInput input = new AnalyzerInput(this.provider.getRuleID(), chain, this.provider.getContainer());
        CorrelationExecutor analyzer = new MultiActionAnalyzer(input, ActivitySuccessListener.get(), new StatusHandlerImpl(), CorrConfigInfo.getCorrelationExecutorTimeout());
        this.provider.setExecutor(analyzer);
    }

    public ActivityProviderInfo build() {
        // The validity check comes before any side effect, so an invalid profile throws without
        // deleting or loading anything.
        if (!provider.isValid()) {
            throw new IllegalStateException("Invalid ActivityProfile");
        }
        Map<Long, Set<String>> fields = new HashMap<>();
        // If the initiator and terminator share a rule ID, the set holds one ID, and the second
        // fields.put below overwrites the first.
        Set<Long> configuredActions = ImmutableSet.of(this.provider.getInitiator().getRuleID(), this.provider.getTerminator().getRuleID());
        fields.put(this.provider.getInitiator().getRuleID(), this.provider.getInitLinkedFields());
        fields.put(this.provider.getTerminator().getRuleID(), this.provider.getTermLinkedFields());
        // Drops any correlation already registered under this provider's rule ID, so a rebuild
        // replaces it instead of adding a second.
        CorrelationBuilder.create().setIdentity(provider.getRuleID()).delete();
        Map<Long, CorrelationAction> actionMap = new HashMap<>();
        // One listener instance handles both actions, so it can tell them apart only by the rule
        // ID it is invoked for.
        ListenerHelper activityListener = ActivityUtil.getListener(this.provider);
        actionMap.put(this.provider.getInitiator().getRuleID(), activityListener);
        actionMap.put(this.provider.getTerminator().getRuleID(), activityListener);
        CorrelationRuleContainer.load(provider.getRuleID(), actionMap, provider.getStatus(), 2);
        // The container receives the configured actions, the linked fields per action, one
        // controller field per action and the cold-data time limit.
        RuleContainer container = DocDataManager.get().createRuleContainer(provider.getRuleID(), 2).initialize(configuredActions, fields, constructControllerFieldsForActivity(fields), new HashMap<Long, String>(), this.provider.getDataTimeLimit(), this.storeType);
        this.provider.setContainer(container);
        addTerminatorAnalyzer();
        return provider;
    }

    /**
     * Picks one field per action: the first one returned by the set's iterator, which is only the
     * insertion order if the set keeps that order. {10:{"user"}} gives {10:"user"}. An empty set
     * throws NoSuchElementException and a null set throws NullPointerException.
     */
    public Map<Long, String> constructControllerFieldsForActivity(Map<Long, Set<String>> fields) {
        Map<Long, String> fieldMap = new HashMap<Long, String>();
        for (Long key : fields.keySet()) {
            fieldMap.put(key, fields.get(key).iterator().next());
        }
        return fieldMap;

    }
}
