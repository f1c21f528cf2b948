package com.calvodex.itsf.common.correlation.core.analyzer.selector;

import com.calvodex.itsf.common.correlation.core.data.ControllerFieldvalueSelector;
import com.calvodex.itsf.common.correlation.core.data.SortedContainer;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * fieldSelector is a starter for all actionSelector. This is used to compute and call next call (top id set) in the
 * local container and hand over to action selector.
 * Local container is a map holding idSet values with chained field name, which is sorted based on times.
 */
public interface FieldSelector {

    /**
     * Drops key from the selectable fields and returns its container from the derived map.
     */
    SortedContainer remove(String key);

    boolean hasNext();

    SortedContainer getCurrentResult();

    void clean(Long time, List<String> data);

    /**
     * Set by ActionSelector when the field yields no result, and cleared once it yields one again.
     */
    boolean isFieldBroken();

    void setFieldBroken(boolean isFieldBroken);

    boolean setSelectorToThisField();


    Map<String, SortedContainer> getDerivedContainer();

    boolean isEmpty();

    boolean isIndependent();//used in executionhandler

    void setFieldSet(Set<String> fieldSet);
    void setIterator(Iterator<String> iterator);
    void setCurrentResult(SortedContainer currentResult);
    Iterator<String> getIterator();
    Set<String> getFieldSet();
    String getCurrentFieldName();
    ControllerFieldvalueSelector getControllerFieldvalueSelector();

    boolean checkSelectorContainerStatus();

    FieldController getController();
}
