package com.calvodex.itsf.common.correlation.core.analyzer.selector;

/**
 * Tracks field selector and action selector controller - Selects from controller or the action belongs to.
 */
public interface FieldController {

    /**
     * Returns the id of the action owning this controller.
     */
    Long getOwner();

    /**
     * Returns controller field name. Used in field selector creation to pick the controlled container.
     */
    String getField();

    /**
     * Adds a field name to the controller.
     */
    void addField(String field);
}
