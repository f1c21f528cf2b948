/*
 * Builds a doubly linked chain of action steps, each with an action ID, an optional time limit and
 * an occurrence count. create makes the first node, which is its own head, and each add appends
 * after the node it is called on and returns the new node, so calls are chained from the tail.
 * Every node keeps a pointer to the same head, which lets any node sum the limits of the whole
 * chain.
 */
package com.calvodex.itsf.common.correlation.core.criteria;

import org.json.JSONObject;

public class CrossActionChain {
	private CrossActionChain head = null;
	private CrossActionChain next = null;
	private CrossActionChain previous = null;
	
	private Long timeLimit = null;
	private Long configActionID = null;
	private Integer occurance = null; // no:of occurrence
	
	private CrossActionChain(Long configActionID,Long timeLimit, Integer occurance){
		setTimeLimit(timeLimit);
		setConfigActionID(configActionID);
		setOccurance(occurance);
	}
	
	public static CrossActionChain create(final Long configActionID,Long timeLimit, Integer occurance){
		CrossActionChain crossAction = new CrossActionChain(configActionID,timeLimit, occurance);
		crossAction.setHead(crossAction);
		return crossAction;
	}
	
	/**
	 * Sets this node's next to the new node, so calling add on a node that already has a next
	 * replaces that link.
	 */
	public CrossActionChain add(final Long configActionID,Long timeLimit, Integer occurance){
		CrossActionChain crossAction = new CrossActionChain(configActionID,timeLimit, occurance);
		crossAction.setPrevious(this);
		crossAction.setHead(getHead());
		this.setNext(crossAction);
		return crossAction;
	}
	
	/**
	 * Walks from the head rather than from this node and skips null limits; limits 500, null and
	 * 1000 sum to 1500.
	 */
	public Long getTotalPossibleTimeLimit(){
        CrossActionChain initial = getHead();
        Long totalPossibleTime = 0L;
        while(initial != null) {
            if(initial.getTimeLimit()!=null){
                totalPossibleTime+=initial.getTimeLimit();
            }
            initial=initial.next();

        }
        return totalPossibleTime;
    }

    public Long getTimeLimit(){
		return timeLimit;
	}
	
	private void setTimeLimit(Long timeLimit) {
		this.timeLimit = timeLimit;
	}

	public Long getConfigActionID() {
		return configActionID;
	}

	private void setConfigActionID(Long configActionID) {
		this.configActionID = configActionID;
	}

	/**
	 * A missing count is read as one occurrence.
	 */
	public Integer getOccurance() {
		if(occurance==null){
			return 1;
		}
		return occurance;
	}

	private void setOccurance(Integer occurance) {
		this.occurance = occurance;
	}
	public CrossActionChain next(){
		return next;
	}
	public boolean hasNext(){
		return next != null;
	}
	public boolean hasPrevious(){
		return previous != null;
	}
	private void setNext(CrossActionChain next){
		this.next = next;
	}
	public CrossActionChain getHead() {
		return head;
	}
	private void setHead(CrossActionChain head) {
		this.head = head;
	}

	public CrossActionChain getPrevious() {
		return previous;
	}

	private void setPrevious(CrossActionChain previous) {
		this.previous = previous;
	}
	
	/**
	 * A JSON failure is swallowed and leaves out this node's own part, while each following node's
	 * text is still nested in recursively.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		try {
			builder.append(" (").append(String.valueOf(new JSONObject().put("CONFIGACTIONID", configActionID).put("TIMELIMIT", timeLimit).put("OCCURANCE", occurance).toString())).append(") ");
		} catch (Exception exception) {
			// ignored
		}	
		if(next!=null){
			builder.append(" (").append(String.valueOf(next)).append(") ");
		}
		return builder.toString();
	}
}
