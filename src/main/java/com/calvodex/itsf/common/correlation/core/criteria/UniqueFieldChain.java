/*
 * Records a chain of field names, each marked UNIQUE or NOT_UNIQUE, and keeps two shared sets of
 * those names on the head node. create makes the head and its sets; add links a new node after the
 * one it is called on and records the field in the head's sets, so every node answers set queries
 * through its head. A name lands only in the set of the first mark it gets.
 */
package com.calvodex.itsf.common.correlation.core.criteria;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class UniqueFieldChain {

    public static final int UNIQUE = 102;
	public static final int NOT_UNIQUE = 103;
	private UniqueFieldChain head = null;
	private UniqueFieldChain next = null;
	private UniqueFieldChain previous = null;
	private Set<String> uniqueFieldSet = null;
	private Set<String> nonUniqueFiedlSet = null;

	private final String fieldName;
	private final int comparator;

	private UniqueFieldChain(final String fieldName,int comparator){
		this.fieldName = fieldName;
		this.comparator = comparator;
	}

	public static UniqueFieldChain create(final String fieldName,int comparator){
		UniqueFieldChain crossAction = new UniqueFieldChain(fieldName,comparator);
		// Only the head owns the sets; nodes made by add leave them null and read them through
		// getHead().
		crossAction.uniqueFieldSet = new HashSet<>();
		crossAction.nonUniqueFiedlSet = new HashSet<>();
		crossAction.setHead(crossAction);
		crossAction.addToSet(fieldName,comparator);
		return crossAction;
	}

	public UniqueFieldChain add(final String fieldName,int comparator){
		UniqueFieldChain crossAction = new UniqueFieldChain(fieldName,comparator);
		crossAction.setPrevious(this);
		crossAction.setHead(getHead());
		// Overwrites any existing next link of this node.
		this.setNext(crossAction);
		crossAction.addToSet(fieldName,comparator);
		return crossAction;
	}

	private void addToSet(final String fieldName,int comparator){
		UniqueFieldChain head= getHead();
		// A name already in the other set is ignored, so create("host", UNIQUE).add("host",
		// NOT_UNIQUE) leaves unique {host} and non-unique empty; any other comparator value
		// records nothing.
		if(comparator==UNIQUE){
			if(!head.nonUniqueFiedlSet.contains(fieldName)){
				head.uniqueFieldSet.add(fieldName);
			}
		}else if(comparator==NOT_UNIQUE){
			if(!head.uniqueFieldSet.contains(fieldName)){
				head.nonUniqueFiedlSet.add(fieldName);
			}
		}
	}

	public UniqueFieldChain next() {
		return next;
	}

	private void setNext(UniqueFieldChain next) {
		this.next = next;
	}

	public UniqueFieldChain getHead() {
		return head;
	}

	private void setHead(UniqueFieldChain head) {
		this.head = head;
	}

	public UniqueFieldChain getPrevious() {
		return previous;
	}

	private void setPrevious(UniqueFieldChain previous) {
		this.previous = previous;
	}

	public String getFieldName() {
		return fieldName;
	}

	public int getComparator() {
		return comparator;
	}

	/*
	* Check whether field name occurred in nonUniqueField Set
	* */
	public boolean isNonUnique(String field){
		return getNonUniqueFiedlSet().contains(field);
	}

	public boolean hasNonUnique(){
		return getNonUniqueFiedlSet().size()>0;
	}

	/**
	 * Returns the head's live set, not a copy, so callers' changes alter the chain's state.
	 */
	public Set<String> getUniqueFieldSet() {
		return getHead().uniqueFieldSet;
	}

	public Set<String> getNonUniqueFiedlSet() {
		return getHead().nonUniqueFiedlSet;
	}


	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		try {
			builder.append(" (").append(String.valueOf(new JSONObject().put("FIELDNAME", fieldName).put("COMPARATOR", comparator).toString())).append(") ");
		} catch (Exception exception) {
			// ignored
		}	
		if(next!=null){
			builder.append(" (").append(String.valueOf(next)).append(") ");
		}
		return builder.toString();
	}
}
