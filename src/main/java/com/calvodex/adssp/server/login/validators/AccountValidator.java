/*
 * Holds the result of one account check: a subclass's validate() sets the validity, login and
 * password-expiry flags, the login id and an error message, and callers read them afterwards
 * through the getters. Before validate runs the flags are false, the login id is 0 and the error
 * is null.
 */
package com.calvodex.adssp.server.login.validators;

public abstract class AccountValidator
{
    protected String loginName;
    protected boolean isAccountValid = false;
    protected boolean isLoginAllowed = false;
    protected boolean isPasswordExpired = false;
    protected Long loginId;
    protected String errorMessage;

    public AccountValidator(String loginName)
    {
        this.loginName = loginName;
        this.loginId = 0l;
        this.errorMessage = null;
    }

    public abstract void validate();

    public boolean isAccountValid()
    {
        return isAccountValid;
    }

    public boolean isLoginAllowed()
    {
        return isLoginAllowed;
    }

    public boolean isPasswordExpired()
    {
        return isPasswordExpired;
    }

    public Long getLoginId()
    {
        return loginId;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }


    protected void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }
}
