/*
 * Holds the two data sources the named queries run on, and the kind of database behind them.
 * fromServerDatabase builds it from the server's RelationalAPI. SQLQueryAPI keeps a single
 * instance of it.
 */
package com.calvodex.apminsight.framework.db;

import com.adventnet.db.api.RelationalAPI;

import javax.sql.DataSource;

/**
 * The databases the queries run on: the default one for meta data and the one for raw data. Here
 * both are the server's database.
 */
public class QueryEnvironment {

    /**
     * The database kinds the server can run on. Callers can branch on this value when the SQL text
     * differs per kind.
     */
    public enum DBType {
        POSTGRES,
        MYSQL,
        MSSQL
    }

    private final DataSource defaultAdapter;
    private final DataSource rawDataAdapter;
    private final DBType dbType;

    QueryEnvironment(DataSource defaultAdapter, DataSource rawDataAdapter, DBType dbType) {
        this.defaultAdapter = defaultAdapter;
        this.rawDataAdapter = rawDataAdapter;
        this.dbType = dbType;
    }

    /**
     * Matches on the adapter's type name in lower case. A name containing "mssql" gives MSSQL, one
     * containing "mysql" gives MYSQL, and any other name falls back to POSTGRES.
     */
    static QueryEnvironment fromServerDatabase() {
        RelationalAPI api = RelationalAPI.getInstance();
        String type = api.getDBAdapter().getDBType().toLowerCase();
        DBType dbType = type.contains("mssql") ? DBType.MSSQL : type.contains("mysql") ? DBType.MYSQL : DBType.POSTGRES;
        // The meta data adapter and the raw data adapter are the same DataSource here.
        return new QueryEnvironment(api.getDataSource(), api.getDataSource(), dbType);
    }

    public DataSource getDefaultAdapter() {
        return defaultAdapter;
    }

    public DataSource getRawDataDBAdapter() {
        return rawDataAdapter;
    }

    public DBType getDBType() {
        return dbType;
    }
}
