package com.calvodex.idmf.fw.iamapps.server.interfaces;

/**
 * Authentication of the password-sync connectors against the application they write passwords
 * to: authenticate(details) checks the configured admin account.
 */
public interface AuthenticationInterface extends IDMAppAuthenticationInterface
{
}
