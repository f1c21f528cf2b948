/*
 * Picks the export or import handler for a profile type and returns whatever that handler's
 * getInstance supplies, without constructing one itself. Both methods test the same type code, so
 * a given type always gets a matching pair of export and import handlers.
 */
package com.calvodex.ela.server.common.exportimporthandler;

import com.calvodex.ela.server.common.exportimporthandler.exportprofile.ProfileExport;
import com.calvodex.ela.server.common.exportimporthandler.exportprofile.alert.AlertProfileExport;
import com.calvodex.ela.server.common.exportimporthandler.exportprofile.correlation.CorrelationRuleExport;
import com.calvodex.ela.server.common.exportimporthandler.importprofile.ProfileImport;
import com.calvodex.ela.server.common.exportimporthandler.importprofile.alert.AlertProfileImport;
import com.calvodex.ela.server.common.exportimporthandler.importprofile.correlation.CorrelationRuleImport;

public class ProfileExportImportObjectFactory {
    // -1002 denotes a correlation rule; every other type is handled as an alert profile
    public static ProfileExport getExportInstance(Long type){
        if(type.longValue() == -1002L ){
            return CorrelationRuleExport.getInstance();
        }else{
            return AlertProfileExport.getInstance();
        }
    }

    /**
     * The type is unboxed with longValue, so a null type throws NullPointerException here, just as
     * it does in getExportInstance.
     */
    public static ProfileImport getImportInstance(Long type){
        if(type.longValue() == -1002L ){
            return CorrelationRuleImport.getInstance();
        }else {
            return AlertProfileImport.getInstance();
        }
    }

}
