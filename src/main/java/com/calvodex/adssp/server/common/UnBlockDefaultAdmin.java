/*
 * Command-line tool that starts the standalone persistence server, clears the default admin's
 * block through MFAUtil, then stops the database.
 */
package com.calvodex.adssp.server.common;

import com.adventnet.persistence.StandAlonePersistence;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;

import java.io.File;
import java.io.PrintWriter;

public class UnBlockDefaultAdmin {
	private String separator = File.separator;

	public static void main(String[] args) throws Exception {
		PrintWriter out = new PrintWriter(System.out,true);
		try {
			out.println("Unblocking default admin");
			unBlockDefaultAdmin();
		} catch (Exception e) {
			out.println("Unblocking ADSelfService Plus default admin has failed. " + e.getMessage());
		}
	}

	private static void unBlockDefaultAdmin() throws Exception {
		PrintWriter out = new PrintWriter(System.out,true);
		StandAlonePersistence standAlonePersistence = new StandAlonePersistence();
		try {
			standAlonePersistence.startServer();
			MFAUtil.unblockDefaultAdmin();
		} catch (Exception e) {
			out.println("ADSelfService Plus default admin unblocking has failed. " + e);
			// The failure is reported here and again by main, which catches the rethrown
			// exception; the stop in finally still runs.
			throw new Exception(e);
		}finally {

			try {
				standAlonePersistence.stopDB();
			}catch(Exception e) {
				e.printStackTrace();
			}

		}
		out.println("Admin Unblocked.");
		// Reached only after a successful unblock and database stop.
		System.exit(0);
	}


}
