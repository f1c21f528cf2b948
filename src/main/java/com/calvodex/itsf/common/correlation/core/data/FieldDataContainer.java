/*
 * Base for per-identity field data. On construction it asks the data store to load the available
 * containers for the given fields and takes the store's controller field. It keeps the result as
 * an immutable outer map of field key to field value to SortedContainer. Subclasses decide how
 * getContainer resolves a key and value, and the store methods route a time and document id to
 * that container.
 */
package com.calvodex.itsf.common.correlation.core.data;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.calvodex.itsf.common.correlation.constants.CorrelationConstants;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

public abstract class FieldDataContainer implements Serializable {
    private static final long serialVersionUID = 1l;

    private static final Logger LOGGER = Logger.getLogger(FieldDataContainer.class.getName());
    protected Map<String, Map<String, SortedContainer>> container;
    private final DataStore dataStore;
    private final Object identity;
    private final long coldDataPeriod;
    private final String controllerField;

    public FieldDataContainer(DataStore dataStore, Object identity, long coldDataPeriod) {
        // Without explicit fields, only the default field is loaded and no controller field is
        // passed to the store.
        this(dataStore, identity, ImmutableSet.of(CorrelationConstants.DEFAULT_FIELD), null, coldDataPeriod);
    }

    public FieldDataContainer(DataStore dataStore, Object identity, Set<String> fields, String controllerField, long coldDataPeriod) {
        this.coldDataPeriod = coldDataPeriod;
        this.dataStore = Objects.requireNonNull(dataStore);
        this.identity = Objects.requireNonNull(identity);
        Map<String, Map<String, SortedContainer>> availableFieldMap = dataStore.initializeAndLoadAvailableDataFromStore(identity, fields, controllerField);
        // The controller field comes from the store for this identity, not from the
        // controllerField argument, which is only passed on to the load.
        this.controllerField = dataStore.getControllerField(identity);
        // Guava's copyOf fixes the outer map's keys and throws on a null map, key or value. The
        // inner maps are kept as the store returned them.
        container = ImmutableMap.copyOf(availableFieldMap);
    }

    public DataStore getDataStore() {
        return dataStore;
    }

    public Object getIdentity() {
        return this.identity;
    }

    public long getColdDataPeriod() {
        return this.coldDataPeriod;
    }

    /**
     *
     * @param key the key to lookup
     * @param value the value to lookup
     * @param time The time of the creation
     */
    public void store(String key, String value, Long time, String docID) {

        SortedContainer dataContainer = getContainer(key, value);

        // A null container from getContainer means the key and value are not tracked, and the
        // entry is dropped without error.
        if (dataContainer != null) {
            dataContainer.store(time, docID);
        }
    }

    public void store(Long time, String docID) {

        SortedContainer dataContainer = getContainer();

        if (dataContainer != null) {
            dataContainer.store(time, docID);
        }
    }

    public SortedContainer getContainer() {
        return getContainer(CorrelationConstants.DEFAULT_FIELD, CorrelationConstants.DEFAULT_FIELD_VALUE);
    }

    public abstract SortedContainer getContainer(String key, String value);

    public String getControllerField() {
        return controllerField;
    }

    public Map<String, Map<String, SortedContainer>> getDirectMap() {
        return container;
    }

    @Override
    public String toString() {
        return "FieldDataContainer{" + "container=" + container + '}';
    }

}
