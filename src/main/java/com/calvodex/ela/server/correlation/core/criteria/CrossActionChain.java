package com.calvodex.ela.server.correlation.core.criteria;

import org.json.JSONObject;

/**
 * Doubly linked chain of the actions of a rule, in their configured order. Every node refers to
 * the head.
 */
public class CrossActionChain {
    private CrossActionChain head = null;
    private CrossActionChain next = null;
    private CrossActionChain previous = null;

    private final Long timeLimit;
    private final Long configActionID;
    private final Integer occurance;

    private CrossActionChain(Long configActionID, Long timeLimit, Integer occurance) {
        this.configActionID = configActionID;
        this.timeLimit = timeLimit;
        this.occurance = occurance;
    }

    public static CrossActionChain create(final Long configActionID, Long timeLimit, Integer occurance) {
        CrossActionChain crossAction = new CrossActionChain(configActionID, timeLimit, occurance);
        crossAction.head = crossAction;
        return crossAction;
    }

    /**
     * Links a new node after this one and returns it.
     */
    public CrossActionChain add(final Long configActionID, Long timeLimit, Integer occurance) {
        CrossActionChain crossAction = new CrossActionChain(configActionID, timeLimit, occurance);
        crossAction.previous = this;
        crossAction.head = getHead();
        this.next = crossAction;
        return crossAction;
    }

    /**
     * Sum of the time limits of the whole chain; a missing limit counts as 0.
     */
    public Long getTotalPossibleTimeLimit() {
        CrossActionChain initial = getHead();
        long totalPossibleTime = 0L;
        while (initial != null) {
            if (initial.getTimeLimit() != null) {
                totalPossibleTime += initial.getTimeLimit();
            }
            initial = initial.next();
        }
        return totalPossibleTime;
    }

    public Long getTimeLimit() {
        return timeLimit;
    }

    public Long getConfigActionID() {
        return configActionID;
    }

    /**
     * A missing count is read as a single occurrence.
     */
    public Integer getOccurance() {
        if (occurance == null) {
            return 1;
        }
        return occurance;
    }

    public CrossActionChain next() {
        return next;
    }

    public boolean hasNext() {
        return next != null;
    }

    public CrossActionChain getHead() {
        return head;
    }

    public CrossActionChain getPrevious() {
        return previous;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(" (").append(new JSONObject().put("CONFIGACTIONID", configActionID).put("TIMELIMIT", timeLimit).put("OCCURANCE", occurance)).append(") ");
        if (next != null) {
            builder.append(" (").append(next).append(") ");
        }
        return builder.toString();
    }
}
