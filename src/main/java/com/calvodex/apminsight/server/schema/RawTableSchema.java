package com.calvodex.apminsight.server.schema;

/**
 * The columns of the raw and meta data tables. Some names are also the keys under which agents
 * send values that are renamed before they are stored (hbytes, hbytesin, hreqsize).
 */
public class RawTableSchema {

    public enum Column {
        instanceid,
        applicationid,
        transactionid,
        operationid,
        componentid,
        exceptionid,
        parameterkey,
        collectiontime,
        responsetime,
        minresponsetime,
        maxresponsetime,
        count,
        apdex,
        satisfied,
        tolerating,
        frustrated,
        errorcount,
        warning,
        fatal,
        cputime,
        errorresponsetime,
        bytesout,
        minbytesout,
        maxbytesout,
        bytesoutcount,
        bytesin,
        minbytesin,
        maxbytesin,
        bytesincount,
        iserror,
        min,
        max,
        total,
        detail,
        traceinfo,
        iserrortrace,
        exceptions,
        exccount,
        operations,
        sqltime,
        methodcount,
        distributedtracecount,
        parameters,
        httpstatuscode,
        hbytes,
        hbytesin,
        hreqsize
    }
}
