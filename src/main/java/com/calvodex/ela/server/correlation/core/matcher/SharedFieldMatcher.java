/*
 * Checks that shared field values agree across a rule's actions. For each shared field of
 * configuredAction, at least one recorded value must meet the action's own delimiter. That same
 * value must also be recorded under every linked remote action's field, meeting that remote
 * action's delimiter. The data comes from the RuleContainer's per-action field containers, and the
 * remote delimiters from CorrelationRuleContainer.
 */
package com.calvodex.ela.server.correlation.core.matcher;

import com.calvodex.ela.server.correlation.core.CorrelationRuleContainer;
import com.calvodex.ela.server.correlation.core.criteria.ActionDelimiter;
import com.calvodex.ela.server.correlation.core.data.RuleContainer;
import com.calvodex.ela.server.correlation.core.data.SortedContainer;

import java.util.List;
import java.util.Map;

public class SharedFieldMatcher {

    private static SharedFieldMatcher instence=null;

    public static SharedFieldMatcher get(){
        if(instence==null){
            instence = new SharedFieldMatcher();
        }
        return instence;
    }

    /**
     * A null reference map means no shared fields, so it matches; an empty map also matches
     * through allMatch.
     */
    public boolean match(Long configuredAction, Map<String,List<Map.Entry<Long,String>>> sharedFieldRef,ActionDelimiter relation,RuleContainer container){
        if(sharedFieldRef==null){
            return true;
        }
        // Outer key: shared field name. Inner key: recorded field value, whose history is a
        // SortedContainer. Example: {"user": [(B, "account")]} matches when A's "user" holds a
        // value such as "alice" whose history meets A's delimiter, and B's "account" also holds
        // "alice" meeting B's delimiter.
        Map<String,Map<String, SortedContainer>> currentInitiatedAction =container.getFieldDataContainer(configuredAction).getDirectMap();
        return sharedFieldRef.entrySet().stream().allMatch(entry->{
            String keyValyue = entry.getKey();
            List<Map.Entry<Long,String>> refLink = entry.getValue();
            Map<String, SortedContainer> localDataContainer = currentInitiatedAction.get(keyValyue);
            // A shared field with no recorded data fails the whole match.
            if(localDataContainer==null){
                return false;
            }
            return localDataContainer.entrySet().stream().anyMatch(valueEntry->{
                String fieldSource = valueEntry.getKey();
                SortedContainer sortedContainer = valueEntry.getValue();
                if(!CommonRelationMatcher.get().match(relation,sortedContainer)){
                    return false;
                }
                return refLink.stream().allMatch(refEntry->{
                    Long remoteAction=refEntry.getKey();
                    String remoteField = refEntry.getValue();
                    // Each remote action is checked against its own delimiter. A null delimiter
                    // passes any non-empty history.
                    ActionDelimiter remoteActionDelimiter =CorrelationRuleContainer.getActionDelimiter(container.getId(), remoteAction);
                    Map<String, SortedContainer>  remoteDataContainer = container.getFieldDataContainer(remoteAction).getDirectMap().get(remoteField);
                    // A missing remote field or value makes this value fail, and the next local
                    // value is tried.
                    if(remoteDataContainer==null){
                        return false;
                    }
                    SortedContainer remoteSortedContainer = remoteDataContainer.get(fieldSource);
                    if(remoteSortedContainer==null){
                        return false;
                    }
                    return CommonRelationMatcher.get().match(remoteActionDelimiter,remoteSortedContainer);
                });
            });
        });
    }
}
