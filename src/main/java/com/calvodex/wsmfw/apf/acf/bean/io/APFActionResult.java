package com.calvodex.wsmfw.apf.acf.bean.io;

import java.io.Serializable;

/**
 * APFActionResult serves as output object of framework methods that carry a representation of the result
 * of the executed action or event. It carries,
 * <ol>
 *  <li>Application Config Id - this would identify the particular config of an app</li>
 *  <li>Entity Action Id - identifies the executed entity action</li>
 *  <li>Result</li>
 *  <li>Result Status - boolean</li>
 *  <li>Result Code - integer</li>
 *  <li>Whether a retry is needed - boolean</li>
 * </ol>
 */
public class APFActionResult implements Serializable, Cloneable {

  /**
   * Serialized results only deserialize while this value matches.
   */
  private static final long serialVersionUID = 1L;
  private Long appConfigId = null;
  private Long appEntityActionId = null;
  private Object result = null;
  private Integer resultCode = null;
  /**
   * Status and retry flag default to false, so a result counts as failed and not retryable until
   * set otherwise.
   */
  private boolean resultStatus = false;
  private boolean isRetryNeeded = false;
  
  /**
   * Default constructor for framework internal usage
   */
  public APFActionResult() {
  }
  
  public APFActionResult(Long appConfigId, Long appEntityActionId) {
    this.appConfigId = appConfigId;
    this.appEntityActionId = appEntityActionId;
  }

  /**
   * Leaves appConfigId null; setAppConfigId can fill it later.
   */
  public APFActionResult(Long appEntityActionId) {
    this.appEntityActionId = appEntityActionId;
  }

  /**
   * Method to set APF App config ID
   *
   * @param appConfigId - Application Config ID
   */
  public void setAppConfigId(Long appConfigId) {
    this.appConfigId = appConfigId;
  }

  /**
   * Method to set Entity Action ID
   *
   * @param appEntityActionId - Application Entity Action ID
   */
  public void setEntityActionId(Long appEntityActionId) {
    this.appEntityActionId = appEntityActionId;
  }

  /**
   * Method to set Result
   *
   * @param result - Result of the execution
   */
  public void setResult(Object result) {
    this.result = result;
  }

  /**
   * Method to set Result Code
   *
   * @param resultCode - Integer, Response code of the execution
   */
  public void setResultCode(Integer resultCode) {
    this.resultCode = resultCode;
  }

  /**
   * Method to set Result Status
   * For framework internal usage
   *
   * @param resultStatus - Boolean, Execution in success or failure
   */
  public void setResultStatus(boolean resultStatus) {
    this.resultStatus = resultStatus;
  }

  /**
   * Method to set Retry Needed flag
   *
   * @param isRetryNeeded - Boolean, whether a retry is needed
   */
  public void setRetryNeeded(boolean isRetryNeeded) {
    this.isRetryNeeded = isRetryNeeded;
  }


  /**
   * Method to get APF App config ID
   */
  public Long getAppConfigId() {
    return this.appConfigId;
  }

  /**
   * Method to get APF Entity Action ID
   */
  public Long getEntityActionId() {
    return this.appEntityActionId;
  }

  /**
   * Method to get APF Result
   */
  public Object getResult() {
    return this.result;
  }

  /**
   * Method to get APF Result Code
   */
  public Integer getResultCode() {
    return this.resultCode;
  }

  /**
   * Method to get APF Result Status
   */
  public boolean getResultStatus() {
    return this.resultStatus;
  }

  /**
   * Method to get APF Retry Needed flag
   */
  public boolean isRetryNeeded() {
    return this.isRetryNeeded;
  }

  /**
  * Method to reset APF Action Result
  *
  */
  public APFActionResult reset() {
	// Clears only the outcome fields. appConfigId and appEntityActionId are kept, and this is
	// returned for chaining.
	this.result = null;
	this.resultCode = null;
    this.resultStatus = false;
    this.isRetryNeeded = false;
    return this;
  }

  /**
  * Method to clone APF Action Result
  *
  */
  @Override
  public APFActionResult clone() throws CloneNotSupportedException {
    // Shallow copy: the result object is shared, so changes made through it show in both copies,
    // while the scalar fields are independent.
    APFActionResult actionResult = (APFActionResult) super.clone();
    return actionResult;
  }
}
