/*
 * Declares a single accessor that returns the name of a credential ID column.
 */
package com.calvodex.itsf.common.credential;

public interface CredentialAdapter {

    String getCredentialIDColumn();
}
