/* Stand-in for the platform's table-view request: the query whose rows make the view. */
package com.adventnet.customview;

import com.adventnet.ds.query.SelectQuery;

public class CustomViewRequest {

    private final SelectQuery selectQuery;

    public CustomViewRequest(SelectQuery selectQuery) {
        this.selectQuery = selectQuery;
    }

    public SelectQuery getSelectQuery() {
        return selectQuery;
    }
}
