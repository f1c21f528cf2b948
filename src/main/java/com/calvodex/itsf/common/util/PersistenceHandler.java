/*
 * Static pass-throughs that return Persistence objects from DBHandler, forwarding the varargs
 * flags unchanged.
 */
package com.calvodex.itsf.common.util;

import com.adventnet.persistence.Persistence;
import com.calvodex.ads.fw.common.db.DBHandler;

public class PersistenceHandler {
	public static Persistence getPersistenceLite() {
		return DBHandler.getPersistenceLiteObject();
	}

	public static Persistence getPersistence(boolean... flag) {
		return DBHandler.getPersistenceObject(flag);
	}
}
