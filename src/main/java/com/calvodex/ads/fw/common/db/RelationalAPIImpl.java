package com.calvodex.ads.fw.common.db;

/**
 * Base of the products' helpers over the relational API.
 */
public class RelationalAPIImpl implements RelationalAPIAdapter {
}
