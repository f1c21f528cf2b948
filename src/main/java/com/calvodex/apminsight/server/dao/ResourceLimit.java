/*
 * Holds six fixed counts, one for each kind of item an application of the account may hold: web
 * transactions, background transactions, components, database operations, exceptions and
 * application parameters. All fields are final and set only by the constructor, so a limit object
 * cannot change once built.
 */
package com.calvodex.apminsight.server.dao;

/**
 * How many of each kind of item an application of the account may hold.
 */
public class ResourceLimit {

    private final int webTxnLimit;
    private final int bgTxnLimit;
    private final int compLimit;
    private final int dbOpnsLimit;
    private final int excLimit;
    private final int appParamLimit;

    public ResourceLimit(int webTxnLimit, int bgTxnLimit, int compLimit, int dbOpnsLimit, int excLimit, int appParamLimit) {
        this.webTxnLimit = webTxnLimit;
        this.bgTxnLimit = bgTxnLimit;
        this.compLimit = compLimit;
        this.dbOpnsLimit = dbOpnsLimit;
        this.excLimit = excLimit;
        this.appParamLimit = appParamLimit;
    }

    public int getWebTxnLimit() {
        return webTxnLimit;
    }

    public int getBgTxnLimit() {
        return bgTxnLimit;
    }

    public int getCompLimit() {
        return compLimit;
    }

    public int getDbOpnsLimit() {
        return dbOpnsLimit;
    }

    public int getExcLimit() {
        return excLimit;
    }

    public int getAppParamLimit() {
        return appParamLimit;
    }
}
