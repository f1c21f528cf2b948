/*
 * Routes a log-collection callback to one of three subclass hooks, chosen by the operation enum
 * stored in the arguments under the OPERATION key. Subclasses supply the pre-processing,
 * post-processing and indexing steps, and the remaining key constants name the other values they
 * read from the same arguments.
 */
package com.calvodex.itsf.common.logcollection.dblog.callback;

import com.calvodex.itsf.common.callback.CallBackArguments;
import com.calvodex.itsf.common.callback.CommonCallBack;
import com.calvodex.itsf.common.logcollection.dblog.constants.SQLConstants;

public abstract class DBLogCommonCallBack implements CommonCallBack {
    //    Argument Keys
    public static final String OPERATION="OPERATION";
    public static final String CONFIG="CONFIGURATION_ID";
    public static final String INSTRUMENT_ID="INSTRUMENT_ID";
    public static final String DATE_FORMAT="DATE_FORMAT";
    public static final String VALUE="VALUE";
    public static final String STATUS="STATUS";
    public static final String MONITORING_INTERVAL="MONITORING_INTERVAL";

    @Override
    public void callBack(CallBackArguments args) {

        // The value under OPERATION must be a DBLogCommonCallBackOperation: another type fails the
        // cast, and a missing key gives null, which makes the switch throw NullPointerException.
        // An enum value with no case falls to default and runs no hook.
        SQLConstants.DBLogCommonCallBackOperation operation = (SQLConstants.DBLogCommonCallBackOperation) args.get(OPERATION);
        switch (operation) {
            case PREPROCESS:
                preProcess(args);
                break;
            case POSTPROCESS:
                postProcess(args);
                break;
            case INDEXINGPROCESS:
                indexingMapToRecordReader(args);
                break;
            default:
                break;
        }
    }



    /**
     * Runs for INDEXINGPROCESS; it receives the same arguments object as the dispatcher.
     */
    protected  abstract void indexingMapToRecordReader(CallBackArguments arguments);



    public abstract void preProcess(CallBackArguments arguments);

    protected abstract void postProcess(CallBackArguments arguments);
}
