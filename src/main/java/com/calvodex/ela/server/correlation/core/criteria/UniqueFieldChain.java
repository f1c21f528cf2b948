/*
 * Builds a linked chain of (field name, comparator) nodes: create starts a chain whose node is its
 * own head, and add appends a node after the receiver and links it both ways. Only the head owns
 * the two field sets, and every node reaches them through getHead, so all nodes share one
 * classification. A field is filed as unique or non-unique by the first comparator that names it.
 * toString renders the receiver and, recursively, every node after it.
 */
package com.calvodex.ela.server.correlation.core.criteria;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class UniqueFieldChain {
	
	private UniqueFieldChain head = null;
	private UniqueFieldChain next = null;
	private UniqueFieldChain previous = null;	
	public static final int UNIQUE = 102;
	public static final int NOT_UNIQUE = 103;
	private Set<String> uniqueFieldSet = null;
	private Set<String> nonUniqueFiedlSet = null;
	
	private final String fieldName;
	private final int comparator;
	
	/**
	 * The private constructor leaves both sets null, so nodes must come from create, which
	 * allocates them on the head, or from add, whose node reads them through its head.
	 */
	private UniqueFieldChain(String fieldName, int comparator){
		this.fieldName = fieldName;
		this.comparator = comparator;
	}
	
	
	public static UniqueFieldChain create(String fieldName, int comparator){
		UniqueFieldChain crossAction = new UniqueFieldChain(fieldName, comparator);
		crossAction.uniqueFieldSet = new HashSet<>();
		crossAction.nonUniqueFiedlSet = new HashSet<>();
		crossAction.setHead(crossAction);
		crossAction.addToSet(fieldName,comparator);
		return crossAction;	
	}
	
	
	/**
	 * The new node inherits the receiver's head and is returned, so callers keep appending to the
	 * result to grow the chain.
	 */
	public UniqueFieldChain add(String fieldName, int comparator){
		UniqueFieldChain crossAction = new UniqueFieldChain(fieldName, comparator);
		crossAction.setPrevious(this);
		crossAction.setHead(this.getHead());
		setNext(crossAction);
		crossAction.addToSet(fieldName,comparator);
		return crossAction;		
	}
	
	
	/**
	 * The first classification wins: UNIQUE "ip" then NOT_UNIQUE "ip" leaves "ip" only in the
	 * unique set. A comparator other than 102 or 103 adds the field to neither set.
	 */
	private void addToSet(String fieldName, int comparator){
		UniqueFieldChain head = getHead();
		if(comparator == UNIQUE && !head.nonUniqueFiedlSet.contains(fieldName)){
				head.uniqueFieldSet.add(fieldName);
		}
		else if(comparator == NOT_UNIQUE && !head.uniqueFieldSet.contains(fieldName)){
				head.nonUniqueFiedlSet.add(fieldName);
		}
		
	}
	
	public UniqueFieldChain next(){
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

	
	public boolean isNonUnique(String fieldName) {
		return getNonUniqueFiedlSet().contains(fieldName);
	}
	
	public boolean hasNonUnique(){
		return getNonUniqueFiedlSet().size()>0;
	}
	
	
	public Set<String> getUniqueFieldSet() {
		return getHead().uniqueFieldSet;
	}
	public Set<String> getNonUniqueFiedlSet() {
		return getHead().nonUniqueFiedlSet;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// A failure from JSONObject.put is swallowed, leaving this node's part of the text empty
		// while later nodes are still appended.
		try{
			  builder.append(" (").append(String.valueOf((new JSONObject()).put("FIELDNAME", this.fieldName)
			  .put("COMPARATOR", this.comparator).toString())).append(") ");
		}
		catch(Exception ex){
		}
		// String.valueOf(next) calls next.toString(), so each successor appears nested in its own
		// parentheses.
		if(next != null){
			builder.append(" (").append(String.valueOf(next)).append(") ");
		}
		return builder.toString();
	}
	
	
}
