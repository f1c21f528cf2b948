/*
 * Lets an implementation add its own conditions to the LogMe sources query before it runs.
 */
package com.calvodex.itsf.common.logme.adapter;

import com.adventnet.ds.query.SelectQuery;

public interface LogMeAdapter {

	public  void  addCustomCriteria(SelectQuery selectQuery );

}
