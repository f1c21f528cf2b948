package com.calvodex.dataengine.controller.datarepository;

import com.calvodex.dataengine.controller.view.DEParams;

/**
 * Replaces the {{...}} tokens of a repository query with the values of one request. The product
 * plugs in its parser; the data engine runs it on every search before the query is executed.
 */
public abstract class DRGeneralQueryParser {

    public abstract String parseQuery(String query, DEParams deParams) throws Exception;
}
