/*
 * Records the owning action ID and the one field key last passed to addField, so selectors sharing
 * this controller can read the key chosen by the selector that drives them.
 */
package com.calvodex.itsf.common.correlation.core.analyzer.selector;

/**
 * A class for holding field name in a particular selector
 * @see FieldController
 */
public class HighThroughPutFieldController implements FieldController {

    private final Long owner;
    private String fields = null;
    
    public HighThroughPutFieldController(Long owner) {
        this.owner = owner;
    }
    
    @Override
    public Long getOwner() {
        return this.owner;
    }
    
    @Override
    public String getField() {
        return this.fields;
    }
    
    @Override
    public void addField(String field) {
        // Overwrites rather than accumulates; getField returns null until the first call.
        this.fields = field;
    }
    
    @Override
    public String toString() {
        return "{ OWNER: " + this.owner
                + ", FIELD: " + this.fields
                + " }";
    }
    
}
