package com.calvodex.itsf.common.correlation.core.matcher;

import com.calvodex.itsf.common.correlation.core.criteria.ActionDelimiter;
import com.calvodex.itsf.common.correlation.core.data.RuleContainer;
import com.calvodex.itsf.common.correlation.core.data.SortedContainer;

import java.util.List;
import java.util.Map;

public class SharedFieldMatcher {

    /**
     * Created lazily without synchronization; the class holds no state, so any extra instance
     * behaves the same.
     */
    private static SharedFieldMatcher instance = null;

    public static SharedFieldMatcher get() {
        if (instance == null) {
            instance = new SharedFieldMatcher();
        }
        return instance;
    }

    /**
     * This method is used for matching shared field values based on the given
     * action delimiter and data stored inside the correlation engine.
     *
     * @param configuredAction current action ID
     * @param sharedFieldRef   shared field reference with other correlation rules
     * @param relation         correlation time relation delimiter
     * @param container        {@link RuleContainer} to be used for validation
     * @return true if all fields matched, false otherwise
     */
    public boolean match(Long configuredAction, Map<String, List<Map.Entry<Long, String>>> sharedFieldRef, ActionDelimiter relation, RuleContainer container) {
        // With no shared field references there is nothing to constrain, so the match passes.
        if (sharedFieldRef == null) {
            return true;
        }

        // Maps field name to field value to container for the configured action.
        Map<String, Map<String, SortedContainer>> currentInitiatedAction = container.getFieldDataContainer(configuredAction).getDirectMap();

        // Every shared field must pass, any one of its values may satisfy it, and for that value
        // every referenced remote rule must match.
        return sharedFieldRef.entrySet().stream().allMatch(entry -> {
            // field which is shared across with remote rule
            String keyValyue = entry.getKey();
            // rule id , remote field name
            List<Map.Entry<Long, String>> refLink = entry.getValue();
            /* sample Data
                 * currentInitiatedAction keyValue {
                 *  key : value,
                 *  devicename : a,
                 * }
                 * localDataContainer {
                 * key : {
                 *          value1 : <SortedcContainer>
                 *          f123 : <SortedcContainer>
                 *       },
                 * devicename : {
                 *          a : <SortedcContainer>,
                 *          203.0.113.3 : <SortedcContainer>
                 *          }
                 * }
                 * refLink {
                 *     <ref id>  : value,
                 * }
                 */
            Map<String, SortedContainer> localDataContainer = currentInitiatedAction.get(keyValyue);
            // A shared field with no stored data fails the whole match.
            if (localDataContainer == null) {
                return false;
            }
            return localDataContainer.entrySet().stream().anyMatch(valueEntry -> {
                String fieldSource = valueEntry.getKey();
                SortedContainer sortedContainer = valueEntry.getValue();
                // match local relation
                if (!CommonRelationMatcher.get().match(relation, sortedContainer)) {
                    return false;
                }
                return refLink.stream().allMatch(refEntry -> {
                    // remote ID
                    Long remoteAction = refEntry.getKey();
                    // remote field name
                    String remoteField = refEntry.getValue();
                    // get remote relation
                    ActionDelimiter remoteActionDelimiter = container.getCorrelationAction(remoteAction).getActionDelimiter();
                    // get data container for required remoteField
                    Map<String, SortedContainer> remoteDataContainer = container.getFieldDataContainer(remoteAction).getDirectMap().get(remoteField);
                    if (remoteDataContainer == null) {
                        return false;
                    }
                    // get container against fieldSource
                    SortedContainer remoteSortedContainer = remoteDataContainer.get(fieldSource);
                    if (remoteSortedContainer == null) {
                        return false;
                    }
                    return CommonRelationMatcher.get().match(remoteActionDelimiter, remoteSortedContainer);
                });
            });
        });
    }
}
