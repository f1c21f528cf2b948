/*
 * On every callback it ignores the arguments and starts a newly created LCUpdateTask, so each call
 * gets its own task instance.
 */
package com.calvodex.ela.server.common.connection;

import com.calvodex.ela.server.logcollection.logcollector.LCUpdateTask;
import com.calvodex.itsf.common.callback.CallBackArguments;
import com.calvodex.itsf.common.callback.CommonCallBack;

public class ConnectionChangeCallBack implements CommonCallBack{

    @Override
    public void callBack(CallBackArguments arg) {
        new LCUpdateTask().start();
    }

}
