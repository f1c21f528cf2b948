/*
 * Carries an application error as one of four payloads: a table of native errors keyed by name, a
 * single message key, a key with format arguments, or a list of keys, plus an optional error code.
 * getMessage() returns only the raw key, while getMessage(request) resolves keys through the
 * request's resource bundle. getMultipleException turns the native-error table into plain message
 * strings and applies only to instances built from a Hashtable.
 */
package com.calvodex.adssp.server.exception;

import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ADSSPException extends RuntimeException {
    private static Logger logger = Logger.getLogger(ADSSPException.class.getName());
    private String detailMessage;
    private ArrayList msgList;
    private Object[] replaceArgument;
    private Hashtable hash;
        private String errorCode = null;
    
    public static final String DEMO_RESTRICTION = "DEMO_RESTRICTION";
    public static final String LICENSE_RESTRICTION = "LICENSE_RESTRICTION";
    public static final String INVALID_FILE_PATH = "INVALID_FILE_PATH";
    public static final String INVALID_CHECKSUM = "INVALID_CHECKSUM";
    
    /**
     * Constructor for internal native exceptions
     */
    public ADSSPException(Hashtable h) {
        this.hash = h;
    }

    /**
     * Constructor for internal static exceptions
     */
    public ADSSPException(String message) {
        this.detailMessage = message;
    }
        
        /**
         * Same as the single-key constructor but also records an error code for callers to read
         * through getErrorCode.
         */
        public ADSSPException(String message, String errorCode) {
        this(message);
        this.errorCode = errorCode;
        }

    /**
     * Constructor for internal dynamic exceptions
     */
    public ADSSPException(String message, Object[] arg) {
        this.detailMessage = message;
        this.replaceArgument = arg;
    }

    /**
     * Constructor for internal validation exceptions
     */
    public ADSSPException(ArrayList messageList) {
        this.msgList = messageList;
    }

    
    /**
     * Requires the Hashtable constructor, since hash is otherwise null, and String keys;
     * NativeException values become their own message text and any other value its toString.
     */
    public Hashtable getMultipleException() {
        Hashtable h = new Hashtable();
        Enumeration e = this.hash.keys();
        while (e.hasMoreElements()) {
            String nextKey = (String) e.nextElement();
            Object nextVal = hash.get(nextKey);
            String value = "";
            if (nextVal instanceof NativeException) {
                NativeException ne = (NativeException) nextVal;
                value = ne.getExceptionMsg();
            } else {
                value = nextVal.toString();
            }
            h.put(nextKey, value);
        }
        logger.log(Level.INFO, "Returning List of Native Exception Pairs : " + h);
        return h;
    }

    /**
     * Returns the raw key as given, not localized; it is null for instances built from a Hashtable
     * or a message list.
     */
    @Override
    public String getMessage() {
        return this.detailMessage;
    }

    
    public String getMessage(HttpServletRequest request) {
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        String errMsg = retErrorMsg(rb);
        return errMsg; 
    }

    /**
     * The message list wins over arguments: its entries are looked up one by one and joined with
     * no separator, e.g. keys A and B give the text of A immediately followed by the text of B.
     */
    private String retErrorMsg(ADSSPResourceBundle rb) {
        StringBuilder strBuilder = new StringBuilder(); 
        if(msgList!=null && !msgList.isEmpty()) {
            for(Object errorMsg : msgList) {
                strBuilder.append(rb.getString(errorMsg.toString()));
            }
            return strBuilder.toString();
        } else if(replaceArgument!=null) {
            // Arguments are substituted into the localized pattern by MessageFormat, so
            // placeholders such as {0} must exist in the bundle text, not in the key.
            return MessageFormat.format(rb.getString(this.detailMessage), this.replaceArgument);
        }
        logger.log(Level.INFO, "ADSSP Exception occured :"+rb.getString(this.detailMessage));
        return rb.getString(this.detailMessage);
    }
    
    public String getErrorCode() {
        return errorCode;
    }

    /**
     * A null argument is ignored, so a code set through the constructor is never cleared by this
     * setter.
     */
    public void setErrorCode(String errorCode) {
        if (errorCode != null) {
            this.errorCode = errorCode;
        }
    }
    
    
     /**
      * Reads the request URI that the servlet container stores for error dispatches; outside such
      * a dispatch the attribute is absent and "Unknown" is returned.
      */
     public String getURI(HttpServletRequest request) {
        String requestUri = (String) request.getAttribute("javax.servlet.error.request_uri");
        if (requestUri == null) {
            requestUri = "Unknown";
        }
        return requestUri;
    }
           
}
