/* Stand-in for the platform's union query. */
package com.adventnet.ds.query;

public interface UnionQuery extends Query {

    Query getLeftQuery();

    Query getRightQuery();

    boolean isRetainDuplicateRows();

    UnionQuery union(Query query, boolean retainDuplicateRows);

}
