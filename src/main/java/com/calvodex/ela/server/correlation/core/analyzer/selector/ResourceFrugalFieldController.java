/*
 * Records, for one owning action, the keys chosen for a shared field in the order they were
 * picked, and hands the most recent one to dependent field selectors.
 */
package com.calvodex.ela.server.correlation.core.analyzer.selector;

import java.util.ArrayList;
import java.util.List;

public class ResourceFrugalFieldController implements FieldController {
    
    private final Long owner;
    private List<String> fields =null;
    
    public ResourceFrugalFieldController(Long owner){
        this.owner = owner;
        this.fields = new ArrayList<>();
    }

    @Override
    public Long getOwner() {
        return this.owner;
    }

    /**
     * Returns null before any field is added, because index -1 throws inside getField(int) and is
     * caught there.
     */
    @Override
    public String getField() {
        return getField(fields.size()-1);
    }
    
    /**
     * Any index out of range yields null instead of an exception.
     */
    public String getField(int index) {
        try {
            return fields.get(index);
        } catch(Exception e) {
            return null;
        }
    }

    public List<String> getFields() {
        return fields;
    }
    
    @Override
    public void addField(String field) {
        fields.add(field);
    }
    
    @Override
    public String toString()
    {
        return "{ "+"OWNER: "+owner+", FIELD: "+fields+" }";
    }
    
}
