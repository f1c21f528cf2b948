/*
 * Enumerates three actions: add, delete and edit.
 */
package com.calvodex.itsf.common.settings.devicegroup.actions;

public enum Actions {
    ADD, DELETE, EDIT

}
