package com.calvodex.apminsight.server.dao;

/**
 * A web or background transaction of an application; a key transaction id above 0 marks it as
 * watched with its own configuration.
 */
public class TransactionInfo {

    private long transactionId;
    private long applicationId;
    private String name;
    private String type;
    private long keyTransactionId;

    private TransactionInfo() {
    }

    public TransactionInfo(long transactionId, long applicationId, String name, String type, long keyTransactionId) {
        this.transactionId = transactionId;
        this.applicationId = applicationId;
        this.name = name;
        this.type = type;
        this.keyTransactionId = keyTransactionId;
    }

    public String getType() {
        return type;
    }

    public long getKeyTransactionId() {
        return keyTransactionId;
    }
}
