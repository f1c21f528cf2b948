/*
 * Builds a binary tree of field comparisons joined by AND or OR and renders it as query text. A
 * leaf holds a single FieldCriterion; and() and or() make a new connector node whose left child is
 * the receiver and right child is the argument, so a.and(b).or(c) yields OR(AND(a,b), c).
 * loadFormattedCriteria walks the tree recursively into one shared buffer, and toString starts
 * that walk at the root.
 */
package com.calvodex.itsf.common.correlation.core.criteria;

import com.calvodex.itsf.common.correlation.core.constants.CriteriaConstants;

public class FieldCriteria {
	private FieldCriteria leftCriteria 		= null;
	private FieldCriteria rightCriteria 	= null;
	private FieldCriterion criterion 			= null;
	/**
	 * Set only by and() and or(); the rendering walk tells leaves from connectors by a null
	 * criterion instead.
	 */
	private boolean isConnector = false;
	private int connector;




	/**
	 * Empty criteria, used as a connector node
	 * 
	 */
	private FieldCriteria(){
	}

	/**
	 * Creates a field criteria for the field and value and comparator. Case sensitive is set to false.
	 * @param field
	 * @param fieldValue
	 * @param comparator CriteriaConstants.EQUAL / CriteriaConstants.NOTEQUAL / CriteriaConstants.CONTAINS / CriteriaConstants.STARTSWITH / CriteriaConstants.ENDSWITH.
	 */
	public FieldCriteria(String field ,Object fieldValue ,int comparator){		
		// Leaves built here are always case-insensitive, overriding the true default in
		// FieldCriterion; the inner class needs this enclosing instance.
		this.setCriterion(new FieldCriterion(field,fieldValue ,comparator,false));

	}

	/**
	 * Formulate Search Query in Nested Format based on Search Criteria (m()).AND(m()).OR(m()).AND().AND()
	 * 
	 * @param criteria
	 * @param buffer
	 * @param isRight
	 */
	public static void loadFormattedCriteria(FieldCriteria criteria, StringBuffer buffer,boolean isRight) {
		FieldCriteria right = null;
		FieldCriteria left = null;
		// Connector nodes have no criterion; a connector built with a null child throws a
		// NullPointerException when the walk reaches that child.
		if(criteria.getCriterion() == null){
			left = criteria.getLeftCriteria();
			loadFormattedCriteria(left,buffer,false);
			buffer.append(" ").append(getConnector(criteria.getConnector())).append(" "); 
			right = criteria.getRightCriteria();
			loadFormattedCriteria(right,buffer,true);

		}else {
			// A right leaf is appended at the end, while a left leaf is inserted at index 0 of the
			// whole buffer, before everything already written; for a.and(b) the text reads "
			// (a==1)  AND  (b==2) ".
			if(isRight){
				buffer.append(getCriterian(criteria.getCriterion()));
			}else {
				buffer.insert(0,getCriterian(criteria.getCriterion()));
			}
		}
	}
	/**
	 * Criteria formulation
	 * @param criterian
	 */
	private static StringBuffer getCriterian(FieldCriterion criterian){
		StringBuffer local = new StringBuffer();
		// Each leaf prints as field, operator and value inside spaced parentheses, for example
		// field status with EQUAL and value 1 gives " (status==1) ".
		local.append(" (").append(criterian.getField()).append(getCondn(criterian.getComparator(),criterian.getFieldvalue())).append(") ");
		return local;
	}
	private static String getConnector(int con){
		// Any code other than AND, including unknown ones, prints as OR.
		switch (con) {
		case CriteriaConstants.AND:
			return "AND";			
		default:
			return "OR";
		}
	}
	private static StringBuffer getCondn(int con,Object fieldvalue){
		StringBuffer condition = new StringBuffer();
		switch (con) {
		case CriteriaConstants.EQUAL:			
			condition.append("==").append(fieldvalue);
			break;
		case CriteriaConstants.NOTEQUAL:			
			condition.append("!=").append(fieldvalue);
			break;
		case CriteriaConstants.CONTAINS:			
			condition.append("*").append(fieldvalue).append("*");
			break;
		case CriteriaConstants.STARTSWITH:			
			condition.append(fieldvalue).append("*");
			break;
		case CriteriaConstants.ENDSWITH:			
			condition.append("*").append(fieldvalue);
			break;			
		// Any other comparator code, including the linked and constant codes, renders as "!*"
		// before the value.
		default:
			condition.append("!*").append(fieldvalue);
			break;
		}
		return condition;
	}
	/**
	 * Nested And Query
	 * @param criteria
	 */
	public FieldCriteria and(FieldCriteria criteria){
		// The receiver and argument are linked as they are, not copied, so later changes to either
		// show in the new tree.
		FieldCriteria newCriteria = new FieldCriteria();
		newCriteria.setLeftCriteria(this);
		newCriteria.setRightCriteria(criteria);
		newCriteria.setConnector(CriteriaConstants.AND);
		newCriteria.setIsConnector(true);
		return newCriteria;
	}


	/**
	 * Nested OR Query
	 * @param criteria
	 */
	public FieldCriteria or(FieldCriteria criteria){
		FieldCriteria newCriteria = new FieldCriteria();
		newCriteria.setLeftCriteria(this);
		newCriteria.setRightCriteria(criteria);
		newCriteria.setConnector(CriteriaConstants.OR);
		newCriteria.setIsConnector(true);
		return newCriteria;
	}


	public int getConnector() {
		return connector;
	}

	public FieldCriteria getLeftCriteria() {
		return leftCriteria;
	}
	public void setLeftCriteria(FieldCriteria leftCriteria) {
		this.leftCriteria = leftCriteria;
	}
	public FieldCriteria getRightCriteria() {
		return rightCriteria;
	}
	private void setRightCriteria(FieldCriteria rightCriteria) {
		this.rightCriteria = rightCriteria;
	}
	public FieldCriterion getCriterion() {
		return criterion;
	}
	private void setCriterion(FieldCriterion criterion) {
		this.criterion = criterion;
	}
	public boolean isConnector() {
		return isConnector;
	}
	private void setConnector(int connector) {
		this.connector = connector;
	}
	private void setIsConnector(boolean isConnector) {
		this.isConnector = isConnector;
	}
	/**
	 * Starts with isRight true, so a lone leaf is appended to the empty buffer.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		FieldCriteria.loadFormattedCriteria(this, buffer, true);
		return buffer.toString();
	}


	/**
	 *  Inner Class Represent Field Criterion
	 *  
	 * Criteria Search Collection
	 * 
	 */
	public class FieldCriterion {
		private String field = null;
		private Object fieldvalue = null;
		private int comparator;
		/**
		 * The true default is always overwritten by the constructor.
		 */
		private boolean caseSensitive = true;
		public FieldCriterion(String field, Object value, int comparator, boolean caseSensitive){
			this.setField(field);		
			this.setFieldvalue(value);
			this.setComparator(comparator);
			this.setCaseSensitive(caseSensitive);
		}
		public Object getFieldvalue() {
			return fieldvalue;
		}
		private void setFieldvalue(Object fieldvalue) {
			this.fieldvalue = fieldvalue;
		}
		public String getField() {
			return field;
		}
		private void setField(String field) {
			this.field = field;
		}
		public int getComparator() {
			return comparator;
		}
		private void setComparator(int comparator) {
			this.comparator = comparator;
		}
		public boolean isCaseSensitive() {
			return caseSensitive;
		}
		private void setCaseSensitive(boolean caseSensitive) {
			this.caseSensitive = caseSensitive;
		}





	}


}
