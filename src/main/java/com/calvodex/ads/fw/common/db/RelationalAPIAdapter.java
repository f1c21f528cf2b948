package com.calvodex.ads.fw.common.db;

/**
 * Type of the products' helpers over the relational API.
 */
public interface RelationalAPIAdapter {
}
