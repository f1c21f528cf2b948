/*
 * Holds the progress of one background search: its id, its submission time, a state that starts as
 * QUEUED, the hit and page totals, and an optional failure message. asJSON renders these for
 * callers of the search API. The mutable fields are volatile because the background search thread
 * writes them while request threads read them.
 */
package com.zoho.za.dae.rest.search.async;

import org.json.JSONObject;

/**
 * State of a search submitted to run in the background.
 */
public class AsyncRequestStatus {

    public enum State {
        QUEUED, RUNNING, COMPLETED, FAILED
    }

    private final String requestID;
    private final long submittedTime = System.currentTimeMillis();
    private volatile State state = State.QUEUED;
    private volatile long totalHits = 0;
    private volatile long totalPages = 0;
    private volatile String message = null;

    public AsyncRequestStatus(String requestID) {
        this.requestID = requestID;
    }

    public long totalPages() {
        return totalPages;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public void setTotals(long totalHits, long totalPages) {
        this.totalHits = totalHits;
        this.totalPages = totalPages;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Produces the keys request_id, status, submitted_time (epoch milliseconds), total_hits and
     * total_pages. message is added only after setMessage has stored a non-null value.
     */
    public JSONObject asJSON() {
        JSONObject json = new JSONObject();
        json.put("request_id", requestID);
        json.put("status", state.name());
        json.put("submitted_time", submittedTime);
        json.put("total_hits", totalHits);
        json.put("total_pages", totalPages);
        if (message != null) {
            json.put("message", message);
        }
        return json;
    }
}
