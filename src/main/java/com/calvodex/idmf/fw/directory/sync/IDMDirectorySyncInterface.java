package com.calvodex.idmf.fw.directory.sync;

import org.json.JSONObject;

/**
 * Lifecycle of one directory sync. executeSync is the entry point; in IDMAbstractDirectorySync it
 * calls onInit, onSync and onComplete in turn.
 */
public interface IDMDirectorySyncInterface {

    public abstract Long getDirectoryID();
    /***
     *	Starting Point of all Sync
     */
    public void executeSync() throws Exception;

    /***
     * Initialize Sync Properties
     * @throws Exception
     */
    public void onInit() throws Exception;

    /***
     * Abstract Method to add or update Sync Data
     */
    public void onSync();

    /***
     * Add a synced object
     */
    public abstract void addObject(JSONObject entryAttrs);

    /***
     * Update Sync properties
     */
    public void onComplete();

}
