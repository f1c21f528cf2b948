package com.calvodex.ads.fw.db.changedb.password;

/**
 * Base of the products' encryption of the database password when the database server is
 * changed.
 */
public class ADSChangeDBPasswordProvider {
}
