/*
 * Holds fixed install-mode codes 100 to 102 and three boolean switches, all compile-time constants
 * in a final class.
 */
package com.calvodex.ela.server.logcollection.logcollector;

public final class LogCollectorConstants {
	
    public  static final int MANUAL_REMCOMINSTALL=100;
    public  static final int MANUAL_WMIINSTALL=101;
    public  static final int AUTO_AGENTREQUESTINSTALL=102;
    public  static final boolean REQUIRE_TLD = true;			// No I18N
    public  static final boolean ALLOW_UNDERSCORES = false;		// No I18N
    public  static final boolean ALLOW_TRAILING_DOT = false;	// No I18N
}
