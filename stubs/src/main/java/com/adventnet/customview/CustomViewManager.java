/* Stand-in for the platform's table-view service, looked up as "TableViewManager": runs a view's query into a table model. */
package com.adventnet.customview;

import com.adventnet.persistence.DataAccessException;

public interface CustomViewManager {

    ViewData getData(CustomViewRequest request) throws DataAccessException;
}
