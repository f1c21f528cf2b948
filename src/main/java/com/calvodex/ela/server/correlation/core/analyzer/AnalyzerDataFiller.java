package com.calvodex.ela.server.correlation.core.analyzer;

import com.calvodex.ela.server.correlation.core.criteria.CrossActionChain;
import com.calvodex.ela.server.correlation.core.data.ResponseContainer;

import java.util.List;
import java.util.Map;

final class AnalyzerDataFiller {

    private AnalyzerDataFiller() {
    }

    /**
     * Records in the response, in key order, how many entries are taken at each key of the
     * cursor's window. With fillLimited it stops once the occurrence count of the action is
     * reached, taking only part of the last key. True when the window holds enough entries.
     */
    static boolean fillDataFromDataPool(AnalyzerCursor cursor, CrossActionChain caChain,
            ResponseContainer responseContainer, boolean fillLimited) {
        int check = 0;
        int occurance = caChain.getOccurance();
        for (Map.Entry<Long, List<String>> entry : cursor.getDerivedContainer().entrySet()) {
            int size = entry.getValue().size();
            check += size;
            if (fillLimited && check >= occurance) {
                responseContainer.setLimit(entry.getKey(), size - (check - occurance));
                return true;
            }
            responseContainer.setLimit(entry.getKey(), size);
        }
        return check >= occurance;
    }
}
