/*
 * Session listener that logs session creation and, when a session is destroyed, looks up an
 * ObjectUpdateQueue stored under "reportQueue" and shuts it down. This ties the queue's lifetime
 * to the session's.
 */
package com.calvodex.fap.listener;

import com.calvodex.dsp.framework.component.adobjects.ObjectUpdateQueue;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class FAPSessionListener implements HttpSessionListener
{
    static Logger out = Logger.getLogger(FAPSessionListener.class.getName());

    public FAPSessionListener()
    {
        out.log(Level.INFO, "sessionListener constructor");
    }

    public void sessionCreated(HttpSessionEvent httpSessionEvent)
    {
        out.log(Level.FINE, "sessionCreated invoked");
    }

    public void sessionDestroyed(HttpSessionEvent e)
    {
        //shutdown the objectupdatequeue instance for the session id and release the memory
        out.log(Level.FINE, "sessionDestroyed invoked");
        HttpSession session = e.getSession();
        // Sessions without this attribute yield null and are skipped.
        ObjectUpdateQueue queue  = (ObjectUpdateQueue)session.getAttribute("reportQueue");
        if(queue != null){
            // Stops the queue before the session's attributes are discarded.
            queue.shutDown();
        }
    }

}
