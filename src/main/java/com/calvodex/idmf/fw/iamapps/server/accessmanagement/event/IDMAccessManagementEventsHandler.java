/*
 * Loads the app configuration's "INITIAL_OPERATION" event with its action tree and runs its
 * actions at once.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.event;

public class IDMAccessManagementEventsHandler 
{
	public static void fetchAndStoreAppInformations(Long appConfigId) throws Exception
	{
		IDMAccessManagementEvent event = new IDMAccessManagementEvent(appConfigId, "INITIAL_OPERATION");
		event.execute();
	}
}
