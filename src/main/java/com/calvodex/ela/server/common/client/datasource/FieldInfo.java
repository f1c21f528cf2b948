/*
 * Holds a field's key, an identifier and an optional type, with setters that return the same
 * object so calls can be chained; the string form, hash and equality are all derived from key and
 * type, never from the identifier.
 */
package com.calvodex.ela.server.common.client.datasource;

public class FieldInfo <T> {
	
	protected T fieldKey = null;
	protected Object fieldID = null;
	protected String fieldType = null;
	
	public Object getFieldID() {
		return fieldID;
	}
	public FieldInfo<T> setFieldID(Object fieldID) {
		this.fieldID = fieldID;
		return this;
	}
	public T getFieldKey() {
		return fieldKey;
	}
	public FieldInfo<T> setFieldKey(T fieldKey) {
		this.fieldKey = fieldKey;
		return this;
	}
	
	public String getFieldType() {
		return fieldType;
	}
	public FieldInfo<T> setFieldType(String type) {
		this.fieldType = type;
		return this;
	}
	@Override
	public String toString(){
		// With type date and key time this gives date_time; without a type it is just the key's
		// string value.
		return fieldType!=null ? (fieldType+"_"+fieldKey) : String.valueOf(fieldKey);
	}
	
	public int hashCode(){
		return toString().hashCode();
	}
	
	@SuppressWarnings("unchecked")
	public boolean equals(Object obj){
		
		// Compares the text of this key with the other object's key, so only an equal String key
		// matches; the cast throws ClassCastException for non-FieldInfo arguments, and when this
		// type is null any type on the other side is accepted.
		FieldInfo<T> field2 = (FieldInfo<T>)obj;
		if(String.valueOf(fieldKey).equals(field2.fieldKey)){

			if(fieldType!=null && fieldType.equals(field2.fieldType)){
				return true;
			}
			else if(fieldType == null){
				return true;
			}
		}
		return false;
	}
}
