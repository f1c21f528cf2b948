package com.calvodex.dataengine.controller.view;

import com.calvodex.dataengine.controller.datarepository.DRQuery;

/**
 * Maps the product's legacy report views onto data repository queries: which views are served by
 * the data engine, and the query of each.
 */
public abstract class DELegacyViewHandler {

    public abstract boolean isDEView(long cvId);

    /** The view's query, or null when the view has none. */
    public abstract DRQuery buildDRQuery(long cvId) throws Exception;
}
