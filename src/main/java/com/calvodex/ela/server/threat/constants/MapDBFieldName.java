package com.calvodex.ela.server.threat.constants;

/**
 * List of map field names to retrieve value from the offheap threat store
 */
public enum MapDBFieldName {

    IP_FIELDS("IPFIELDS"),
    DOMAIN_FIELDS("DOMAINFIELDS"),
    URL_FIELDS("URLFIELDS"),
    IP_FIELD("IPFIELD"),
    DOMAIN_FIELD("DOMAINFIELD"),
    URL_FIELD("URLFIELD"),
    MESSAGE("MESSAGE"),
    SOURCE("SOURCE"),
    TIME("TIME");

    private final String value;

    MapDBFieldName(String field) {
        this.value = field;
    }

    /**
     * The stored key does not always match the constant name: IP_FIELDS yields IPFIELDS, with the
     * underscore dropped.
     */
    @Override
    public String toString() {
        return value;
    }

}
