/*
 * Reads the basic attributes of a share file and lists its permission entries.
 * getShareFileProperties stores the path and source id on the instance and passes the object to
 * ADHandler.impersonateAndCalldoAction. As an Impersonatable, the object supplies getSourceId and
 * doAction, and doAction fills the map that getShareFileProperties returns. getShareFilePermission
 * is static and turns the folder permission records from ADHandler into name and permission maps.
 */
package com.calvodex.fap.common.server.dlp;

import com.calvodex.dsp.framework.objects.impersonation.Impersonatable;
import com.calvodex.fap.common.server.ADHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

public class MetaDataUtil implements Impersonatable {

    private static Logger logger = Logger.getLogger("RAScanLogger");
    private String filename;
    private HashMap<Object, Object> returnListMap;
    Long sourceId;

    public HashMap getShareFileProperties(String filename, Long sourceId) {
        // Each call replaces the map. With a null sourceId, the map comes back empty and the file
        // is not read.
        returnListMap = new HashMap<>();
        if(sourceId != null){
            this.sourceId = sourceId;
            this.filename = filename;
            try {
                ADHandler.impersonateAndCalldoAction(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return returnListMap;
    }

    public boolean doAction() {
        File file = new File(filename);
        Path filePathObj = file.toPath();
        BasicFileAttributes fileAttr;
        try{
            // If the attributes cannot be read, the trace is printed and the map stays empty.
            // doAction still returns true.
            fileAttr = Files.readAttributes(filePathObj, BasicFileAttributes.class);
            returnListMap.put("size",fileAttr.size());
            returnListMap.put("creationTime",fileAttr.creationTime());
            returnListMap.put("lastAccessTime",fileAttr.lastAccessTime());
            returnListMap.put("lastModifiedTime",fileAttr.lastModifiedTime());
            // The type is the text after the last dot: "a.b.docx" gives "docx". A name with no dot
            // gives lastIndexOf of -1, so the whole name is returned.
            returnListMap.put("fileType",filename.substring(filename.lastIndexOf(".")+1));
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return true;
    }

    public Long getSourceId() throws Exception {
        if(sourceId != null) {
            return sourceId;
        }
        // Thrown when getSourceId is called before getShareFileProperties has stored a source id.
        throw new Exception("sourceId Id null for impersonatable object");
    }

    public static ArrayList getShareFilePermission(String filename, Long sourceId)
    {
        ArrayList aceList = new ArrayList();
        try {
            HashMap fileProps = Policy.getFileDetails(filename);
            String serverName = (String) fileProps.get("serverName");
            ArrayList fileProperties  = ADHandler.getFolderPermissions(sourceId, serverName, filename, true);
            // The loop starts at index 1, so the first record returned by getFolderPermissions is
            // never added.
            for (int i = 1; i < fileProperties.size(); i++) {
                Properties eachRecord = (Properties) fileProperties.get(i);
                String aceType = (String) eachRecord.get("aceType");
                String permission = (String) eachRecord.get("permission");
                String trustee = (String) eachRecord.get("trustee");
                // Records without an aceType are dropped. Example: permission "Read" with aceType
                // "Allow" becomes "Read (Allow)".
                if (aceType != null) {
                    HashMap eachAce = new HashMap();
                    eachAce.put("name", trustee);
                    eachAce.put("permission", permission + " (" + aceType + ")");
                    aceList.add(eachAce);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return aceList;
    }
}
