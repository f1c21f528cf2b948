package com.calvodex.apminsight.server.dao;

/**
 * Web (HTTP) and background transactions, with the name space prefix agents give their names.
 */
public enum TransactionType {
    HTTP("transaction/http/"),
    BGT("transaction/bckgrnd/");

    private final String txnNamePrefix;

    private TransactionType(String txnNamePrefix) {
        this.txnNamePrefix = txnNamePrefix;
    }

    public String getTxnNamePrefix() {
        return txnNamePrefix;
    }
}
