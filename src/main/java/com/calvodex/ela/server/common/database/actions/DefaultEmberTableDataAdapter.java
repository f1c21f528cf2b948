/*
 * Declares an empty class with no fields or methods.
 */
package com.calvodex.ela.server.common.database.actions;

public class DefaultEmberTableDataAdapter {

}
