/*
 * A checked exception that carries only a message.
 */
package com.calvodex.dsp.framework.objects.reports.view;

public class UndefinedViewException extends Exception {

    public UndefinedViewException(String message) {
        super(message);
    }

}
