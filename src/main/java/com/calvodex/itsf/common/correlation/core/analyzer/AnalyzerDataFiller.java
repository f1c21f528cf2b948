/*
 * Marks, in a response container, how many entries to take from each time key of a cursor's
 * window, walking keys in ascending order and keeping a running count against the chain's required
 * occurrence. In limited mode it stops once the count is reached and trims the last key. Otherwise
 * it marks every key in full. It returns whether enough entries were seen.
 */
package com.calvodex.itsf.common.correlation.core.analyzer;

import com.calvodex.itsf.common.correlation.core.criteria.CrossActionChain;
import com.calvodex.itsf.common.correlation.core.data.ResponseContainer;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

class AnalyzerDataFiller {

    public static boolean fillDataFromDataPool(
            AnalyzerCursor cursor,
            CrossActionChain caChain,
            ResponseContainer responseContainer,
            boolean fillLimited
    ) {
        Iterator<Map.Entry<Long, List<String>>> itr = cursor.getDerivedContainer().entrySet().iterator();
        int check = 0;
        int occurance = caChain.getOccurance();
        while (itr.hasNext()) {
            Map.Entry<Long, List<String>> entry = itr.next();
            List<String> values = entry.getValue();
            int size = values.size();
            check += size;
            if (fillLimited) {
                // Example with occurrence 5 and key sizes 3 and 4. The first key gets a limit of
                // 3. At the second key the count is 7, so its limit is 5 + 4 - 7 = 2 and the
                // method returns true.
                if (check > occurance) {
                    responseContainer.setLimit(entry.getKey(), (occurance + size) - (check));
                    return true;
                } else if (check == occurance) {
                    responseContainer.setLimit(entry.getKey(), size);
                    return true;
                }
            }
            responseContainer.setLimit(entry.getKey(), size);
        }
        // Reached only when limited filling never hit the occurrence, or when filling is
        // unlimited. An empty window gives true only when the occurrence is 0 or less.
        return check >= occurance;
    }
}
