/*
 * Fills SCIM user fields from Active Directory: the USER_ID in userProps selects an AaaLogin row
 * whose DOMAINNAME, together with loginName, is used to read mail, givenName, sn, displayName and
 * sAMAccountName, and the results are written back into userProps as EMAIL, FIRST_NAME, LAST_NAME
 * and LOGON_NAME.
 */
package com.calvodex.adssp.server.api.idmf;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.idmf.fw.directory.ad.IDMBaseActiveDirectoryImpl;

import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class ActiveDirectoryImpl extends IDMBaseActiveDirectoryImpl {

    @Override
    public void fillSCIMUserProps(JSONObject userProps, String loginName, Long directoryId) {
        try {
            // optLong yields 0 when USER_ID is absent, so the lookup then targets LOGIN_ID 0.
            Criteria userCriteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), Long.valueOf(userProps.optLong("USER_ID")), 0);
            Row userRow = DBUtil.getFirstRow("AaaLogin", userCriteria);
            String[] attribs = {"mail", "givenName", "sn", "displayName", "sAMAccountName"};
            Properties props = UserUtil.getUserObjectDetails(loginName, userRow.get("DOMAINNAME").toString(), attribs);
            String displayName = (String) props.get("displayName");
            String firstName = (String) props.get("givenName");
            String lastName = (String) props.get("sn");
            String samAccountName = (String) props.get("sAMAccountName");
            // Empty names fall back to displayName, then to sAMAccountName; with sn missing and
            // displayName empty, LAST_NAME becomes the sAMAccountName.
            firstName = StringUtil.isEmpty(firstName) ? (StringUtil.isEmpty(displayName) ? samAccountName : displayName) : firstName ;
            lastName = StringUtil.isEmpty(lastName) ? (StringUtil.isEmpty(displayName) ? samAccountName : displayName) : lastName;
            userProps.put("EMAIL", (String) props.get("mail"));
            userProps.put("FIRST_NAME", firstName);
            userProps.put("LAST_NAME", lastName);
            userProps.put("LOGON_NAME", samAccountName);
           } catch (Exception e) {
               logger.log(Level.SEVERE, "Exception in fillSCIMUserProps"+e.getMessage(),e);
           }
    } 

}
