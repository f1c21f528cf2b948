package com.calvodex.ads.fw.globalsearch;

/**
 * The base of a product's global search: the product's class builds the tree of tabs, sub-tabs
 * and actions the search runs over, with {@link GlobalSearchUtil}.
 */
public class GlobalSearchDefaultImpl {
}
