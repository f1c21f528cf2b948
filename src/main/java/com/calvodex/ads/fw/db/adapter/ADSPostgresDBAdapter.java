package com.calvodex.ads.fw.db.adapter;

import com.adventnet.db.adapter.postgres.PostgresDBAdapter;

/**
 * The database adapter of the products' PostgreSQL database.
 */
public class ADSPostgresDBAdapter extends PostgresDBAdapter {
}
