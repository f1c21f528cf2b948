package com.calvodex.ads.fw.common.table.filter;

/**
 * Base of the classes whose static methods give the options of a UI table's filters
 * (ADSUITableFilters); a product groups its option providers under it.
 */
public class ADSUITableFilterDataProviderOptions {
}
