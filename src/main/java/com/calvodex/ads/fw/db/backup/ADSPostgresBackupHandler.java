package com.calvodex.ads.fw.db.backup;

import com.adventnet.db.adapter.postgres.PostgresBackupHandler;

/**
 * The backup handler of the products' PostgreSQL database.
 */
public class ADSPostgresBackupHandler extends PostgresBackupHandler {
}
