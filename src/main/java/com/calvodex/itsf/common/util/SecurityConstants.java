/*
 * Keeps a shared mutable list of whitelisted paths, seeded at class load with the canonical
 * server.home directory; a failure is printed and leaves it empty.
 */
package com.calvodex.itsf.common.util;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;

public class SecurityConstants {
	public static ArrayList<String> whiteListedPaths = new ArrayList<String>();

	static {
		try {
			whiteListedPaths
					.add(Paths.get(System.getProperty("server.home") + File.separator).toFile().getCanonicalPath());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
}
