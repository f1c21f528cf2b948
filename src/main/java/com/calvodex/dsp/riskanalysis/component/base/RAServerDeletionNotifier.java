/*
 * Lets the framework ask whether a source may be deleted, and refuses while any risk analysis
 * server configuration still points at that source. One shared instance is created lazily through
 * getInstance.
 */
package com.calvodex.dsp.riskanalysis.component.base;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.dsp.framework.component.base.SourceDeletionNotifier;
import com.calvodex.dsp.framework.component.base.SourceDeletionResult;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RAServerDeletionNotifier implements SourceDeletionNotifier {

	private static Logger logger = Logger.getLogger("RiskAnalysisLogger");
	private static volatile RAServerDeletionNotifier instance = null;

	public static RAServerDeletionNotifier getInstance() {
		if (instance == null) {
			synchronized (RAServerDeletionNotifier.class) {
				if (instance == null) {
					instance = new RAServerDeletionNotifier();
				}
			}
		}
		return instance;
	}

	private RAServerDeletionNotifier() {

	}

	/**
	 * Fails when the source is still referenced by a risk analysis server configuration.
	 */
	@Override
	public SourceDeletionResult deleteSourceReference(Long sourceID) {
		try {
			// Looks up RAServerConfig rows whose SOURCE_ID equals the given id, and any match
			// means the source is still in use.
			DataObject dataObj = CommonUtil.getPersistence().get("RAServerConfig",
					new Criteria(Column.getColumn("RAServerConfig", "SOURCE_ID"), sourceID, QueryConstants.EQUAL));
			if (!dataObj.isEmpty()) {
				return SourceDeletionResult.FAILURE;
			}
		} catch (Exception ex) {
			// A failed lookup is logged and also reported as FAILURE, so deletion does not go
			// ahead when the check cannot be made.
			logger.log(Level.INFO, "Exception in RA-deleteSourceReference" + ex.getStackTrace());
			return SourceDeletionResult.FAILURE;
		}
		// Reached only when the lookup succeeds and no configuration row references the source.
		return SourceDeletionResult.SUCCESS;
	}

}
