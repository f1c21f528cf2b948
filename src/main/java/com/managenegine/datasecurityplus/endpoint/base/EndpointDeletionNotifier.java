/*
 * Answers a source-deletion request by checking DspEndpointDetails for endpoints tied to the
 * source. Any match, or any error while checking, refuses the deletion. One shared instance is
 * made lazily through getInstance.
 */
package com.managenegine.datasecurityplus.endpoint.base;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.dsp.framework.component.base.SourceDeletionNotifier;
import com.calvodex.dsp.framework.component.base.SourceDeletionResult;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A domain (source) cannot be removed while endpoints of it are configured.
 */
public class EndpointDeletionNotifier implements SourceDeletionNotifier {

    private static final Logger LOGGER = Logger.getLogger(EndpointDeletionNotifier.class.getName());
    /**
     * Created lazily; volatile makes the double check in getInstance see a fully built object.
     */
    private static volatile EndpointDeletionNotifier instance;

    public static EndpointDeletionNotifier getInstance() {
        if (instance == null) {
            synchronized (EndpointDeletionNotifier.class) {
                if (instance == null) {
                    instance = new EndpointDeletionNotifier();
                }
            }
        }
        return instance;
    }

    @Override
    public SourceDeletionResult deleteSourceReference(Long sourceID) {
        try {
            // One matching endpoint row is enough to refuse.
            if (!CommonUtil.getPersistence().get("DspEndpointDetails",
                    new Criteria(Column.getColumn("DspEndpointDetails", "SOURCE_ID"), sourceID, QueryConstants.EQUAL)).isEmpty()) {
                return SourceDeletionResult.FAILURE;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Endpoint deleteSourceReference", ex);
            // A lookup error also refuses, so the source is kept when the check cannot be made.
            return SourceDeletionResult.FAILURE;
        }
        return SourceDeletionResult.SUCCESS;
    }
}
