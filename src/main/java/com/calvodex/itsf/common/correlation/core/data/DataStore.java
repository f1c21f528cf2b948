/*
 * Defines how correlation data is loaded and cleared, and supplies default methods that reshape
 * stored index data. The migration path takes, per action, an index of field key to field value to
 * time to document ids. populateActionBasedCorrelationMigrationData regroups it per document.
 * convertMigrationDataToFieldMappingContainer then pivots it into controller field, controller
 * value, field key and field value to time, the nested shape that ControllerFieldvalueSelector
 * walks.
 */
package com.calvodex.itsf.common.correlation.core.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public interface DataStore {
    Map<String, Map<String, SortedContainer>> initializeAndLoadAvailableDataFromStore(Object identity, Set<String> fields,
            String controllerField);

    void clearLiveData();

    String getControllerField(Object identity);

    /**
     * Runs the regroup and pivot once per action id, looking up each action's controller field by
     * the same id. An action with no controller field passes null, so no key counts as the
     * controller and every document lacks controllerData.
     */
    default Map<Object, Map<String, Map<String, Map<String, Map<String, Long>>>>> correlationDataKeyBasedMigrator(
        Map<Object, String> controllerField,
            Map<Object, Map<String, Map<String, NavigableMap<Long, List<String>>>>> data) {

        Map<Object, Map<String, Map<String, Map<String, Map<String, Long>>>>> fieldMappingContainer = new ConcurrentHashMap<>();
        data.forEach((actionId, actionMap) -> {
            Map<String, CorrelationMigrationDocData> correlationMigrationDocDataMap = populateActionBasedCorrelationMigrationData(
                    controllerField.get(actionId),
                    actionMap);
            Map<String, Map<String, Map<String, Map<String, Long>>>> actionData = convertMigrationDataToFieldMappingContainer(
                    correlationMigrationDocDataMap);
            fieldMappingContainer.put(actionId, actionData);
        });
        return fieldMappingContainer;
    }

    default Map<String, Map<String, Map<String, Map<String, Long>>>> convertMigrationDataToFieldMappingContainer(
            Map<String, CorrelationMigrationDocData> correlationMigrationDocDataMap) {

        Map<String, Map<String, Map<String, Map<String, Long>>>> fieldMappingContainer = new ConcurrentHashMap<>();
        try {
            correlationMigrationDocDataMap.forEach((docId, correlationMigrationDocData) -> {
                CorrelationMigrationDocData.CorrelationMigrationDocValue correlationMigrationControllerData = correlationMigrationDocData.controllerData;
                // Each document contributes under its own controller key and value. For example, a
                // document with controller host=a, time 5 and value user=u1 yields host, then a,
                // then user, then {u1: 5}. If two documents give the same field value under one
                // controller value, the later one's time replaces the earlier.
                fieldMappingContainer.putIfAbsent(correlationMigrationControllerData.key, new ConcurrentHashMap<>());
                fieldMappingContainer.get(correlationMigrationControllerData.key)
                        .putIfAbsent(correlationMigrationControllerData.value, new ConcurrentHashMap<>());
                correlationMigrationDocData.values.forEach(correlationMigrationDocValue -> {
                    Map<String, Map<String, Long>> fieldMapping = fieldMappingContainer
                            .get(correlationMigrationControllerData.key)
                            .get(correlationMigrationControllerData.value);
                    fieldMapping.putIfAbsent(correlationMigrationDocValue.key, new ConcurrentHashMap<>());
                    fieldMapping.get(correlationMigrationDocValue.key).put(correlationMigrationDocValue.value,
                            correlationMigrationDocData.time);
                    fieldMappingContainer.get(correlationMigrationControllerData.key)
                            .put(correlationMigrationControllerData.value, fieldMapping);
                });
            });
            return fieldMappingContainer;
        } catch (Exception e) {
            return fieldMappingContainer;
        }
    }

    default Map<String, CorrelationMigrationDocData> populateActionBasedCorrelationMigrationData(String controllerField,
            Map<String, Map<String, NavigableMap<Long, List<String>>>> correlationActionData) {
        // Insertion order keeps documents in the order first met while walking keys, values and
        // times.
        Map<String, CorrelationMigrationDocData> dataMap = new LinkedHashMap<>();
        correlationActionData.forEach((key, valueMap) -> {
            valueMap.forEach((value, docMap) -> {
                docMap.forEach((time, docList) -> {
                    docList.forEach(docId -> {
                        CorrelationMigrationDocData correlationMigrationDocData = dataMap.get(docId);
                        // The first sighting of a document fixes its time; later sightings under
                        // other keys only add field data. A document's time therefore comes from
                        // the first key, value and time entry that lists it.
                        if (correlationMigrationDocData == null) {
                            correlationMigrationDocData = new CorrelationMigrationDocData(controllerField, key, value, time);
                            dataMap.put(docId, correlationMigrationDocData);
                        } else {

                            correlationMigrationDocData.addFieldData(controllerField, key, value);
                        }
                    });
                });
            });
        });

        return dataMap;
    }

    /**
     * Gathers one document's entries: the entry whose key equals the controller field becomes
     * controllerData, and all others go into values. A later controller entry replaces an earlier
     * one.
     */
    class CorrelationMigrationDocData {
        List<CorrelationMigrationDocValue> values = new ArrayList<>();
        CorrelationMigrationDocValue controllerData;
        public final Long time;

        public CorrelationMigrationDocData(String controllerField, String key, String value, Long time) {
            if (!key.equals(controllerField)) {

                values.add(new CorrelationMigrationDocValue(key, value));
            } else {
                this.controllerData = new CorrelationMigrationDocValue(key, value);
            }
            this.time = time;
        }

        public void addFieldData(String controllerField, String key, String value) {
            if (!key.equals(controllerField)) {
                values.add(new CorrelationMigrationDocValue(key, value));
            } else {
                this.controllerData = new CorrelationMigrationDocValue(key, value);
            }
        }

        public static class CorrelationMigrationDocValue {
            String key;
            String value;
            public CorrelationMigrationDocValue(String key, String value) {
                this.key = key;
                this.value = value;
            }
        }
    }
}
