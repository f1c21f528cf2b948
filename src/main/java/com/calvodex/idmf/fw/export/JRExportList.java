/*
 * Holds report objects or paths to saved ones. get treats any stored string as a file path and
 * loads it through JRLoader on every call, returning the string itself if loading fails; other
 * entries come back unchanged.
 */
package com.calvodex.idmf.fw.export;

import java.io.File;
import java.util.ArrayList;

import net.sf.jasperreports.engine.util.JRLoader;

public class JRExportList extends ArrayList {

    @Override
    public Object get(int index) {
        Object obj = super.get(index);
        if (obj instanceof String) {
            try {
                File jrFile = new File((String) obj);
                return JRLoader.loadObject(jrFile);
            } catch (Exception e) {
                e.printStackTrace();
                return obj;
            }
        }
        return obj;
    }

    public void deleteJRFiles(){
        for (Object obj : this) {
            if (obj instanceof String){
                /*
                *Yet to implement
                */
            }
        }
    }

}
