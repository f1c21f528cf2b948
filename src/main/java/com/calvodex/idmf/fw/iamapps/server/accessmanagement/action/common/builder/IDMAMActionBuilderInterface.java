/*
 * Contract for builder classes that populate an action builder bean; implementations are loaded by
 * class name.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.builder;

public interface IDMAMActionBuilderInterface {
    
    public void doBuild(IDMAMActionBuilderBean actionBuilderBean) throws Exception;
    
}
