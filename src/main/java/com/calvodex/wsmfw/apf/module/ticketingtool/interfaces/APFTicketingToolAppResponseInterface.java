/*
 * Contract for storing ticketing-tool response data through add-or-index and update-or-index
 * calls, with a closeIndexer hook that does nothing by default.
 */
package com.calvodex.wsmfw.apf.module.ticketingtool.interfaces;

import org.json.JSONObject;

public abstract interface APFTicketingToolAppResponseInterface
{
	public abstract String addOrIndexData(JSONObject data, JSONObject details, boolean flag);

	public abstract void updateOrIndexData(JSONObject data, JSONObject details);

	default void closeIndexer()
	{
	}
}
