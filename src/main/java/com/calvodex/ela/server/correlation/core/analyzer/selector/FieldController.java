/*
 * Identifies the owning action and the field dependents read.
 */
package com.calvodex.ela.server.correlation.core.analyzer.selector;

public interface FieldController {

    Long getOwner();

    String getField();

    void addField(String field);
}
