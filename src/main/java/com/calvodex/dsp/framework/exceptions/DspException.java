/*
 * Checked exception that can carry an optional ErrorCode beside the usual message and cause;
 * constructors given an ErrorCode but no message use its error string as the message.
 */
package com.calvodex.dsp.framework.exceptions;

import com.calvodex.dsp.framework.exceptions.errorcodes.ErrorCode;

public class DspException extends Exception {
  /**
   * Stays null when built by a constructor that takes no ErrorCode.
   */
  ErrorCode ec;
	public DspException()
	{
		super();
	}

	public DspException(ErrorCode ec)
	{
		super(ec.getErrorString());
		this.ec=ec;
	}

	public DspException(String message)
	{
		super(message);
	}

	public DspException(ErrorCode ec,String message)
	{
		super(message);
		this.ec=ec;
	}

	public DspException(Throwable cause)
	{
		super(cause);
	}
	
	public DspException(ErrorCode ec,Throwable cause)
	{
		super(ec.getErrorString(),cause);
		this.ec=ec;
	}

	public DspException(String message, Throwable cause)
	{
		super(message,cause);
	}
	
	public DspException(ErrorCode ec,String message,Throwable cause)
	{
		super(message,cause);
		this.ec=ec;
	}

  /**
   * Joins code and error string with a pipe, e.g. TAG_1|TAG_NAME_EMPTY; with no ErrorCode it
   * returns an empty string.
   */
  public String getErrorCode() {
    if (ec != null) {
      return ec.getCode() + "|" + ec.getErrorString();
    }

    return "";
  }

  @Override
  public String toString() {
    // Parts are appended with no separator, so ErrorCode("TAG_1","TAG_NAME_EMPTY") alone gives
    // "Error Code: TAG_1|TAG_NAME_EMPTYError Message: TAG_NAME_EMPTY".
    StringBuilder sb = new StringBuilder();
    sb.append("Error Code: ");
    sb.append(getErrorCode());

    String errMsg = getMessage();
    if (errMsg != null) {
      sb.append("Error Message: ");
      sb.append(errMsg);
    }

    return sb.toString();
  }
}
