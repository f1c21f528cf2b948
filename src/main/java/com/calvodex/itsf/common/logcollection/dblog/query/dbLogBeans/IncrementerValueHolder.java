/*
 * Holds the current incrementer value of one criteria within one configuration, keyed by the two
 * IDs and kept as a string. The incrementer type has no getter or setter here, so it can only be
 * given through the constructor.
 */
package com.calvodex.itsf.common.logcollection.dblog.query.dbLogBeans;

//to save the current incrementer value of a criteria for a configuration
public class IncrementerValueHolder {

    private Long criteriaID;
    private Long configurationID;
    private String value;
    private Integer incrementerType;

    public IncrementerValueHolder(Long criteriaID, Long configurationID, String value, Integer incrementerType) {
        this.criteriaID = criteriaID;
        this.configurationID = configurationID;
        this.value = value;
        this.incrementerType = incrementerType;
    }

    public Long getCriteriaID() {
        return criteriaID;
    }

    public void setCriteriaID(Long criteriaID) {
        this.criteriaID = criteriaID;
    }

    public Long getConfigurationID() {
        return configurationID;
    }

    public void setConfigurationID(Long configurationID) {
        this.configurationID = configurationID;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
