package com.calvodex.idmf.fw.iamapps.server;

/**
 * Pairs a value with a multi-valued flag; neither is checked against the other.
 */
public class IDMAppAttribute <T> {
	
	T attribValue ;
	
	boolean isMultiValued ;

	public IDMAppAttribute(T attribValue, boolean isMultiValued) {
		
		this.attribValue = attribValue;
		this.isMultiValued = isMultiValued;
	}

	public T getAttribValue() {
		return attribValue;
	}

	public boolean isMultiValued() {
		return isMultiValued;
	}

	/**
	 * The value as text, as a mapped user name built from the attribute reads it.
	 */
	@Override
	public String toString() {
		return String.valueOf(attribValue);
	}
	
	

}
