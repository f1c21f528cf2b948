/*
 * Maps FIM device roles to numeric role IDs: unknown is 0 and file server is 1.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.fim.constants;

public class FIMConstants {


	public enum DeviceRole 
	{
		ROLE_UNKNOWN(0L),
		FILE_SERVER(1L);

		long roleId;

		DeviceRole(long id)
		{
			this.roleId = id;
		}

		public long getRoleId()
		{
			return roleId;
		}
	}

}
