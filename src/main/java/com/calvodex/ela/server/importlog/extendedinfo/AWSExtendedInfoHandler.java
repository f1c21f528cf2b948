/*
 * Builds, without saving it, the extended-info row for an AWS cloud import, in the table that
 * belongs to the bean's protocol. The row holds the protocol config id and the bucket's name and
 * region.
 */
package com.calvodex.ela.server.importlog.extendedinfo;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolBean;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolUtils;

public class AWSExtendedInfoHandler extends BaseExtendedInfoHandler{
	public Row getExtendedInfoConfigRow(ImportProtocolBean importProtocolBean , Long protocolConfigId ) throws DataAccessException {
		Row extendedInfoTable =  new Row(ImportProtocolUtils.getExtendedTableName(importProtocolBean.getProtocolId()));
		extendedInfoTable.set("PROTOCOL_CONFIG_ID",protocolConfigId);
		extendedInfoTable.set("BUCKET_NAME", importProtocolBean.getBucketName());
		// The bucket region is stored in the BUCKET_LOCATION column.
		extendedInfoTable.set("BUCKET_LOCATION", importProtocolBean.getBucketRegion());
		return extendedInfoTable;
	}

}
