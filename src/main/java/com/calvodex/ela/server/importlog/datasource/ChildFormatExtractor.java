/*
 * Resolves a sub-format identifier by reflectively calling a static getInstance on the named
 * class, falling back to SubFormatIdentifier when the name is null or empty or when any reflective
 * step or the cast fails.
 */
package com.calvodex.ela.server.importlog.datasource;

import org.elasticsearch.common.Strings;

public interface ChildFormatExtractor {
    
    static BaseSubFormatIdentifier getChildFormatIdentifer(String className){
        try{
            if(!Strings.isNullOrEmpty(className)){
                return (BaseSubFormatIdentifier) Class.forName(className).getDeclaredMethod("getInstance").invoke(null);
            }else{
                return SubFormatIdentifier.getInstance();
            }
        }catch(Exception e){
            e.printStackTrace();
            return SubFormatIdentifier.getInstance();
        }
    }
}
