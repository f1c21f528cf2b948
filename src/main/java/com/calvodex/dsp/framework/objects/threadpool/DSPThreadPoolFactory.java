/*
 * Creates each pool thread with a name made of the pool name, a colon, a running count starting at
 * 1 and a trailing space, such as "X:1 " and then "X:2 ".
 */
package com.calvodex.dsp.framework.objects.threadpool;

import java.util.concurrent.ThreadFactory;

public class DSPThreadPoolFactory implements ThreadFactory {
    private String threadName="DSP_THREAD";
    private int counter;

    public DSPThreadPoolFactory(String threadName){
        this.threadName = threadName;
        counter = 1;
    }   
    @Override
    public Thread newThread(Runnable r) {
        Thread t=new Thread(r,threadName+":"+counter+" ");
        counter++;
        return t;
        }
}
