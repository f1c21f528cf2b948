/*
 * Represents one factor in a multi-factor authentication chain and converts it to and from a JSON
 * string holding authenticatorId, priority, isMandatory and isVerified. The id is the key into the
 * authenticator details table from MFAConfigurationHandler, which supplies the factor's name,
 * component and class name. toAuthenticator creates that class by reflection through its public
 * no-argument constructor. toString and the String constructor use the same four keys, so a token
 * can be stored as text and rebuilt.
 */
package com.calvodex.adssp.server.mfa;

import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.mfa.authenticators.MultiFactAuthenticatorInterface;
import com.calvodex.adssp.server.mfa.authenticators.userenumeration.SQAAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.userenumeration.VCMailAuthenticator;

import org.json.JSONObject;

public class AuthFactorToken implements MFAConstants
{
    public long authenticatorId;
    public int priority;
    public boolean isMandatory;
    public boolean isVerified;
    /**
     * The Long id is unboxed into a long, so passing null throws NullPointerException.
     */
    public AuthFactorToken(Long authenticatorId, boolean isMandatory, boolean isVerified, int priority) throws Exception
    {
        this.authenticatorId = authenticatorId;
        this.priority = priority;
        this.isMandatory = isMandatory;
        this.isVerified = isVerified;
    }
    /**
     * A malformed string only prints a stack trace, leaving the fields at 0 and false.
     */
    public AuthFactorToken(String factor)
    {
        parse(factor);
    }
    MultiFactAuthenticatorInterface toAuthenticator() throws Exception
    {
        return (MultiFactAuthenticatorInterface) Class.forName(getAuthClassName()).getConstructor().newInstance();
    }
    /**
     * For user-enumeration actions the configured class is replaced: the security-question id maps
     * to SQAAuthenticator and every other id to VCMailAuthenticator.
     */
    MultiFactAuthenticatorInterface toAuthenticator(Boolean isUserEnumerationAction) throws Exception{
        String className;
        if(isUserEnumerationAction){
            className = (authenticatorId == MFAConfigurationHandler.SQA_VERIFICATION_ID) ? SQAAuthenticator.class.getName() : VCMailAuthenticator.class.getName();
        }
        else {
            className = getAuthClassName();
        }
        return (MultiFactAuthenticatorInterface) Class.forName(className).getConstructor().newInstance();
    }
    /**
     * getJSONObject throws when the id has no entry in the details table, while optString returns
     * null when only the attribute is missing.
     */
    public String getAuthName()
    {
        return MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(authenticatorId)).optString("AUTHENTICATOR_NAME",null);
    }  
    public String getAuthComponentName()
    {
        return MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(authenticatorId)).optString("VERIFICATION_AUTH_COMPONENT",null);
    }
    public String getAuthClassName()
    {
        return MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(authenticatorId)).optString("AUTHENTICATOR_CLASS",null);
    }
    public void parse(JSONObject factor)
    {
        try 
        {
            // The opt methods turn missing keys into 0 or false, so partial JSON still gives a
            // token rather than an error.
            authenticatorId = factor.optLong("authenticatorId");
            priority = factor.optInt("priority");
            isMandatory = factor.optBoolean("isMandatory");
            isVerified = factor.optBoolean("isVerified");
        } catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
    public void parse(String factor)
    {
        try 
        {
            parse(new JSONObject(factor));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public String toString() 
    {
        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("authenticatorId", authenticatorId);
            jsonObject.put("priority", priority);
            jsonObject.put("isMandatory", isMandatory);
            jsonObject.put("isVerified", isVerified);
            return jsonObject.toString();        
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return super.toString();
        }
    }
}
