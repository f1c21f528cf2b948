/*
 * Creates a job by handing a ThreadJobInfo to the AdapterThreadJobBase instance from ImplSwitcher,
 * then returns whatever setThreadJobInfo gives back.
 */
package com.calvodex.dsp.framework.zcp.impl.utils;

import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterThreadJobBase;
import com.calvodex.dsp.framework.zcp.utils.ThreadJobInfo;

public class ThreadJobManager {

    public static AdapterThreadJobBase  createNewJob(ThreadJobInfo clz) throws Exception {
        return ImplSwitcher.getInstance(AdapterThreadJobBase.class).setThreadJobInfo(clz);
    }

}
