package com.calvodex.adssp.server.db.api;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.adssp.server.reports.querygenerator.AuditMsSQLGenerator;
import com.calvodex.adssp.server.reports.querygenerator.AuditMySQL5Generator;
import com.calvodex.adssp.server.reports.querygenerator.AuditPgSQLGenerator;
import com.calvodex.adssp.server.reports.querygenerator.AuditQueryGenerator;

/**
 * Gives the audit query generator for the database the product runs on (configuration value
 * DBName): MS SQL, MySQL, else PostgreSQL.
 */
public class QueryGeneratorFactory
{
	public static AuditQueryGenerator getInstance()
	{
		String dbName = PersistenceInitializer.getConfigurationValue("DBName");
		if ("mssql".equalsIgnoreCase(dbName)) {
			return new AuditMsSQLGenerator();
		}
		if ("mysql".equalsIgnoreCase(dbName)) {
			return new AuditMySQL5Generator();
		}
		return new AuditPgSQLGenerator();
	}
}
