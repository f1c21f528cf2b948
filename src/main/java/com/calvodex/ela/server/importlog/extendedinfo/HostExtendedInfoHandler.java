/*
 * Builds, without saving it, the extended-info row for a host import, in the table named for the
 * bean's protocol. The row holds the protocol config id and the bean's port.
 */
package com.calvodex.ela.server.importlog.extendedinfo;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolBean;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolUtils;

public class HostExtendedInfoHandler extends BaseExtendedInfoHandler{

@Override 
	public Row getExtendedInfoConfigRow(ImportProtocolBean importProtocolBean , Long protocolConfigId ) throws DataAccessException {
		String extendedInfoTableName= ImportProtocolUtils.getExtendedTableName(importProtocolBean.getProtocolId());
		Row extendedInfoTable =  new Row(extendedInfoTableName);
		extendedInfoTable.set("PROTOCOL_CONFIG_ID",protocolConfigId);
		// The bean's port is stored under the CUSTOM_PORT column.
		extendedInfoTable.set("CUSTOM_PORT",importProtocolBean.getPort());
		return extendedInfoTable;
	}
}
