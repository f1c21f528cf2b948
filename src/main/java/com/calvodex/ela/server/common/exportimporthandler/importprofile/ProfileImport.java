/*
 * Defines the hooks an importer implements for one profile kind: setting up per-user state,
 * checking for a name clash, backing a profile up by renaming it, restoring or deleting that
 * backup, importing, and cleaning up afterwards.
 */
package com.calvodex.ela.server.common.exportimporthandler.importprofile;

import com.calvodex.ela.server.common.exportimporthandler.ProfileExportImportDataClass;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ProfileImport {
    
    /**
     * Shared state for the subclass: its init fills this holder, and the other hooks read it, such
     * as the user id and admin flag.
     */
    public ProfileExportImportDataClass dataInstance = new ProfileExportImportDataClass();
    
    public abstract void init(Long userId, boolean isAdmin, Long clientViewid) throws JSONException;
    
    public abstract JSONObject doImport(String tagValue, Map commonData);
    
    public abstract boolean checkExistingProfile(String profileName);
    
    public abstract boolean createBackUpProfile(Long profileId);
    
    public abstract void restoreBackUpProfile(Long profileId, String profileName);
    
    public abstract boolean deleteBackupProfile(Long notifId);
    
    public abstract boolean doCleanUp(JSONObject result, Map commonData) throws Exception;
    
}
