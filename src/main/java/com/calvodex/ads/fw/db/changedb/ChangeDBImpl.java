package com.calvodex.ads.fw.db.changedb;

/**
 * Base of the products' steps when the database server of an installation is changed.
 */
public class ChangeDBImpl {
}
