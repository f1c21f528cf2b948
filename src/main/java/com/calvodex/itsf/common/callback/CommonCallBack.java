package com.calvodex.itsf.common.callback;

/**
 * Receives the outcome of a step, with its values in named arguments.
 */
public interface CommonCallBack {

    void callBack(CallBackArguments args);
}
