/*
 * An empty checked exception subclass that adds no fields, constructors or methods to Exception.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.auth;

public class IDMAccessManagementAuthException extends Exception {
	
}
