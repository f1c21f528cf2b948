/*
 * Describes one table column by a generic key, an optional numeric ID and an optional type string,
 * with setters that return this so calls can be chained. toString and hashCode use only the type
 * and key: type str with key ip gives str_ip, and with no type just ip.
 */
package com.calvodex.itsf.common.table.datasource;

public class FieldInfo<T> {

    protected T fieldKey = null;
    protected Long fieldID = null;
    protected String fieldType = null;

    public Long getFieldID() {
        return fieldID;
    }

    public FieldInfo<T> setFieldID(Long fieldID) {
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

    public String toString() {
        return ((fieldType != null) ? (fieldType + "_" + fieldKey) : String.valueOf(fieldKey));
    }

    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * Compares the text form of this key with the other key, ignores fieldID, and lets a null type
     * on this side match any type; the argument is cast unchecked, so an object that is not a
     * FieldInfo throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public boolean equals(Object obj) {
        FieldInfo<T> field2 = (FieldInfo<T>) obj;
        if (String.valueOf(this.fieldKey).equals(field2.fieldKey)) {
            if ((this.fieldType != null && this.fieldType.equals(field2.fieldType)) || (this.fieldType == null)) {
                return true;
            }
        }
        return false;
    }

}
