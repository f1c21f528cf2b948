package com.calvodex.ela.server.common.application.callback;

import com.calvodex.itsf.common.callback.CallBackArguments;
import com.calvodex.itsf.common.callback.CommonCallBack;

/**
 * Call back of an application of a log format: the OPERATION argument (ADD, UPDATE or DELETE)
 * selects the handler; APP_ID and HOST_ID name the application and its device.
 */
public abstract class ApplicationOperationCallBack implements CommonCallBack {

    public static final String OPERATION = "OPERATION";
    public static final String ADD = "ADD";
    public static final String UPDATE = "UPDATE";
    public static final String DELETE = "DELETE";

    @Override
    public void callBack(CallBackArguments args) {
        Object operation = args.get(OPERATION);
        if (ADD.equals(operation)) {
            onAddition(args);
        } else if (UPDATE.equals(operation)) {
            onUpdate(args);
        } else if (DELETE.equals(operation)) {
            onDelete(args);
        }
    }

    protected abstract void onAddition(CallBackArguments args);

    protected abstract void onUpdate(CallBackArguments args);

    protected abstract void onDelete(CallBackArguments args);
}
