package com.calvodex.ela.server.dataenrichment.uem.common;

import com.calvodex.itsf.common.data.collection.uem.UEMCommonUtil;

/**
 * Connection details of the UEM server that data enrichment reads from.
 */
public abstract class UEMELACommonUtil extends UEMCommonUtil {
}
