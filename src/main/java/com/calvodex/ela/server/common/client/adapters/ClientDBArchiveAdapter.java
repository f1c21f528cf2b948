package com.calvodex.ela.server.common.client.adapters;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Reads the archived rows of a table view, after its live rows.
 */
public interface ClientDBArchiveAdapter {

    /**
     * The archived rows of the query at the offset (0 is the first archived row).
     */
    LinkedList<HashMap<Column, Object>> page(SelectQuery selectQuery, int offset, int limit);

    long getTotalCount(SelectQuery selectQuery);
}
