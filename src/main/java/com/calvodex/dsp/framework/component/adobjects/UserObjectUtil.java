/*
 * Refreshes one stored user record from the directory: it collects the LDAP names of all columns
 * in the user object's report, searches the domain's default naming context for a person whose
 * given attribute equals the escaped account name, and writes the first hit back through
 * ObjectUpdateUtil. Any exception is printed and swallowed, so callers get no signal of failure.
 */
package com.calvodex.dsp.framework.component.adobjects;

import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.dsp.framework.component.domain.DomainHandler;
import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.common.server.model.ObjectClass;

import java.util.ArrayList;
import java.util.Properties;

public class UserObjectUtil {
    
    public static void updateUserFromAccountName(Long sourceID,String accountName, String dcName, String ldapStr){
        try{
            ObjectClass object = DirectoryObjectAPI.getInstance().getObjectClass("user");
            
            Integer reportId = object.getReportId();
            
            ArrayList arrayList=ObjectAttributeHandler.getInstance().getTotalColumn(reportId);
            ArrayList attributeList=new ArrayList();
            for(Object object2:arrayList){
                Properties properties=(Properties)object2;
                attributeList.add(properties.getProperty("ATTRIB_LDAP_NAME"));
            }
            accountName=StrUtil.ldapEscape(accountName);
            // For ldapStr x and account name y the filter reads
            // (&(objectClass=user)(objectCategory=person)(x=y)).
            String searchString="(&(objectClass=user)(objectCategory=person)("+ldapStr+"="+accountName+"))";
            Properties domainDetails=DomainHandler.getConfiguredValues(sourceID, Long.valueOf(1), dcName);
            ArrayList objectsList=ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, searchString);
            // Only the first result is stored; no result leaves the record unchanged.
            if(objectsList!=null && !objectsList.isEmpty()){
                Properties properties=(Properties)objectsList.get(0);
                ObjectUpdateUtil.updateObjects(reportId, properties, sourceID, false);
            }
        }catch (Exception e) {
           e.printStackTrace();
        }
    }
}
