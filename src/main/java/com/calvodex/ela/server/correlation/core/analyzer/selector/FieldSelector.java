/*
 * Contract for one field of an action selector. It exposes a current result, whether it can
 * advance, a broken flag, and the field set, iterator and derived containers that the
 * CorrelationExecutionHandler uses to step it.
 */
package com.calvodex.ela.server.correlation.core.analyzer.selector;

import com.calvodex.ela.server.correlation.core.data.ControllerFieldvalueSelector;
import com.calvodex.ela.server.correlation.core.data.SortedContainer;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface FieldSelector {

    SortedContainer remove(String key);

    boolean hasNext();

    SortedContainer getCurrentResult();
    
    /**
     * Removes the given entries at that time from the selector's derived data.
     */
    void clean(Long time, List<String> dataCopy );
    
    public boolean isFieldBroken();

    void setFieldBroken(boolean fieldBroken);

    boolean isEmpty();
    
    public boolean setSelectorToThisField();
    public boolean checkSelectorContainerStatus();
    public ControllerFieldvalueSelector getControllerFieldvalueSelector();

    Map<String, SortedContainer> getDerivedContainer();

    boolean isIndependent();

    void setFieldSet(Set<String> fieldSet);

    void setIterator(Iterator<String> iterator);

    Iterator<String> getIterator();
    
    Set<String> getFieldSet();

    void setCurrentResult(SortedContainer currentResult);

    String getCurrentFieldName();

    FieldController getController();
}
