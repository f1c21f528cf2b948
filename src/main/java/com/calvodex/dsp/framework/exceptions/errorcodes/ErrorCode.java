/*
 * Immutable pair of a code and its error string, set once in the constructor and read through two
 * getters.
 */
package com.calvodex.dsp.framework.exceptions.errorcodes;

public class ErrorCode {
    private String code;
    private String errorString;

    public ErrorCode(String code,String errorString)
    {
        this.code=code;
        this.errorString=errorString;
    }

    public String getCode()
    {
        return code;
    }

    public String getErrorString()
    {
        return errorString;
    }
}
