/*
 * Creates, mails and checks time-limited links for password reset and account unlock. A link token
 * is the SHA-512 hex hash of the login id, the current time and a 22-character random code.
 * SecureLinkHandler stores the token with the request details and an expiry instant, and the URL
 * is built as access URL + "/accounts/secureLink?operation=…&Token=…". sendSecureLink mails that
 * URL to the user's directory mail attributes and registered secondary addresses, and
 * getSecureLink only returns it. validateLink later looks up the token for the operation and
 * compares the stored expiry instant with the current time.
 */
package com.calvodex.adssp.server.selfservice.securelink;

import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.admin.SecondaryAttributesHandler;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.notifications.PolicyNotifications;
import com.calvodex.adssp.server.selfservice.pss.PasswordSelfServiceConstants;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class will construct and send the secure link to the user's mail
 *
 */
public class SendSecureLink implements PasswordSelfServiceConstants
{
     /**
     * The Logger which is used for logging the message
     */
    static final Logger LOGGER = Logger.getLogger(SendSecureLink.class.getName());

    /**
     *  This method will validate the secure link 
     *
     * @param request {@link HttpServletRequest} which contains the Token parameter
     * @param props The {@link JSONObject} which contains operation
     * @return true : if it is a valid link <br>
     * false : if it is invalid link
     */
    public static boolean validateLink(HttpServletRequest request, JSONObject props)
    {
        try
        {
            // optString gives an empty string when OPERATION is absent, so the lookup then matches
            // rows stored with an empty operation only.
            String operation = props.optString("OPERATION");
            // When no row matches, getSecureLinkParams returns an empty object, so the get on the
            // next line throws and the catch makes the method return false. The stored expiry
            // comes back as a string because every column is read with toString.
            JSONObject jobj = SecureLinkHandler.getSecureLinkParams(request.getParameter("Token"), operation);
            Long expiryTime = Long.parseLong((String)jobj.get("EXPIRY_TIME"));
            // The link stays valid up to and including the stored millisecond.
            if (System.currentTimeMillis() <= expiryTime) 
            {
                return true;    
            }
            return false;     
        }
	catch(Exception ex)
        {
            ex.printStackTrace();
        }
         return false;
    }

    /**
     * This method will construct and send secure link to mail  
     * @param details {@link JSONObject} contains domain name, user name and operation 
     * @return the mail status; "error" when mail is not configured or sending fails, "false" for an unknown operation
     *
     */
    public static String sendSecureLink(JSONObject details)
    {
        StringBuffer secureLink = null;
        // The value "error" is returned unchanged when mail is not configured or when any step
        // below throws.
        String mailStatus = "error";
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        try
        {
            if(!MailHandler.isMailConfigured())
            {
                return mailStatus;
            }
          
            String userName=details.optString(USER_NAME,null);
            String domainName=details.optString(DOMAIN_NAME,null);
            String operation = details.optString(OPERATION,null);
            Long loginId = ADSSPUserHandler.getLoginId(userName,domainName);

            // Login id, current millis and a 22-character random code are fed one after another
            // into SHA-512, which gives a 128-character lower-case hex token.
            String token = sha512Hex(String.valueOf(loginId), String.valueOf(System.currentTimeMillis()), Generator.RandomCode.generate());
            JSONObject data= new JSONObject();
            data.put("LOGIN_ID",loginId);
            data.put("KEY", token);
            data.put("OPERATION", operation);
            data.put("PARAMS", details);
            data.put("EXPIRY", 30);
            // The minutes are multiplied as a float before the cast, so fractional settings work.
            // For example, 15 minutes gives now + 900000 ms, and 0.5 gives now + 30000 ms.
            data.put("EXPIRY_TIME", (long)(System.currentTimeMillis()+(60*1000*getSecureLinkExpireTime())));

            // The row is saved before the operation is checked. Because setSecureLinkParams
            // overwrites the row for the same login id and operation, an earlier link for that
            // operation no longer matches any stored key.
            SecureLinkHandler.setSecureLinkParams(data);
            // The token holds only the characters 0-9 and a-f, so URL encoding leaves it
            // unchanged.
            token = URLEncoder.encode(token);
            secureLink = new StringBuffer(AccessURLHandler.getAccessURL());
             secureLink.append("/accounts/secureLink?operation=" + operation + "&Token=" + token);
            ArrayList attrList = new ArrayList();
            // The list of attributes to fetch is the domain's mail attributes plus "name" and
            // "objectGUID", which the mail details need further down.
            ArrayList mailAttributes = SecondaryAttributesHandler.getAttributes(domainName, "MAIL");
            attrList.addAll(mailAttributes);
            attrList.add("name");
            attrList.add("objectGUID");
            ArrayList mailIds = new ArrayList();
            Properties mailDetails = new Properties();
            Properties userProp = UserUtil.getObjValList(userName,DomainHandler.getConfiguredValues(domainName,new Long(1)), attrList);
            // When secondary notification is off, the break below keeps only the first valid
            // address of each mail attribute. It leaves the inner loop only, so every attribute
            // can still add one address.
            Boolean notifyAll = "true".equals(ADSSPPersUtil.getSyMParameter("NOTIFY_SECONDARY"));
            for (int i = 0; i < mailAttributes.size(); i++)
            {
                String mail = (String) mailAttributes.get(i);
                ArrayList mailList = (ArrayList) userProp.get(mail);
                if (mailList != null)
                {
                    for (int j = 0; j < mailList.size(); j++)
                    {
                        String email = (String) mailList.get(j) ;
         
                         if (StringUtil.isValidEmailID(email))
                        {
                            mailIds.add(email);
                            if(!notifyAll)
                            {
                                break;
                            }
                        }
                    }
                }
            }           
            // Registered secondary addresses are added whenever they are valid, whatever the
            // notifyAll setting.
            JSONArray secMailIds = UserUtil.getMailMobileData(loginId,"MAIL",false);
           
            for (int i = 0; i < secMailIds.length(); i++)
            {
                JSONObject email = secMailIds.getJSONObject(i);
                if(StringUtil.isValidEmailID(email.optString("REGISTERED_CONTACT_VALUE")))
                {
                  mailIds.add(email.optString("REGISTERED_CONTACT_VALUE"));
                }
            }
            mailDetails.put("mail",mailIds);
            mailDetails.put("secMail", secMailIds);
            mailDetails.put("notifySecondary", notifyAll);
            mailDetails.put("nId", "4");
            mailDetails.put("domainName", domainName);
            mailDetails.put("samAccountName", userName);
            mailDetails.put("sendVia", "MAIL");
            // If the directory returned no name or objectGUID, this throws, and the catch makes
            // the method return "error".
            mailDetails.put("name", ((ArrayList)userProp.get("name")).get(0));
            mailDetails.put("objectGUID", ((ArrayList)userProp.get("objectGUID")).get(0));
            // Evaluates to true only when both lists are empty; secMailIds counts every registered
            // entry, valid or not.
            mailDetails.put("IS_CONTACT_EMPTY", String.valueOf((mailIds.isEmpty() && secMailIds.isEmpty())));
            mailDetails.put("IS_CC_ADDRESS_REQUIRED",false);
            // The operation is matched ignoring case. A null operation throws here and yields
            // "error", and any other value returns "false" after the row has already been saved.
            if(operation.equalsIgnoreCase("reset"))
            {
                mailDetails.put("subject",rb.getString("adssp.workflow.text.reset_secure_link_subject"));
                mailDetails.put("mailText",MessageFormat.format(rb.getString("adssp.workflow.text.reset_secure_link"),userName,secureLink.toString()));
            }
            else if(operation.equalsIgnoreCase("unlock"))
            {
                mailDetails.put("subject",rb.getString("adssp.workflow.text.unlock_secure_link_subject"));
                mailDetails.put("mailText",MessageFormat.format(rb.getString("adssp.workflow.text.unlock_secure_link"),userName,secureLink.toString()));
            }
            else
            {
                return "false";
            }
            // The policy id is attached only when the permission lookup returns one.
            Hashtable policyHash=PolicyHandler.checkPermission(domainName,userName);
            Long policyId=(Long)policyHash.get("policyId");
            if(policyId!=null)
            {
                mailDetails.put("policyId", policyId);
            }    
           mailStatus = PolicyNotifications.sendVCMailNotification(mailDetails);
            return mailStatus;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return mailStatus;
    }

    /**
     *
     * This method will construct secure link
     * @param props {@link JSONObject} contains LOGIN_ID, operation and the parameters to store with the link 
     * @return secure link URL 
     */
    public static String getSecureLink(JSONObject props)
    {
        StringBuffer secureLink = null;
        try
        {
            // getLong throws when LOGIN_ID is absent. The catch then leaves secureLink null, so
            // the return line throws NullPointerException to the caller.
            Long loginId = props.getLong("LOGIN_ID");
            String operation = props.optString("OPERATION", null);
            Iterator i;
            String key;
            JSONObject param = new JSONObject();
            // Every key of props, including LOGIN_ID and OPERATION, is copied into the stored
            // params object; the loop body runs in the for-update part.
            for(i = props.keys(); i.hasNext(); param.put(key, props.get(key)))
                key = (String)i.next();

            String token = sha512Hex(String.valueOf(loginId), String.valueOf(System.currentTimeMillis()), Generator.RandomCode.generate());
            JSONObject data = new JSONObject();
            data.put("LOGIN_ID", loginId);
            data.put("KEY", token);
            data.put("OPERATION", operation);
            data.put("PARAMS", param);
            data.put("EXPIRY", 30);
            data.put("EXPIRY_TIME", (long)(System.currentTimeMillis() + 60 * 1000 * getSecureLinkExpireTime()));
            SecureLinkHandler.setSecureLinkParams(data);
            token = URLEncoder.encode(token);
            secureLink = new StringBuffer(AccessURLHandler.getAccessURL());
            secureLink.append("/accounts/secureLink?operation=" + operation + "&Token=" + token);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return secureLink.toString();
    }

    /**
     * Service to return the SHA512 Hash of the given strings
     * 
     * @param inputs The strings to be hashed
     * @return The 512 Bit Hash as a hex string
     */
    public static synchronized String sha512Hex(String... inputs) throws Exception
    {
        // A fresh MessageDigest is created on each call, and the method is synchronized.
        MessageDigest md = MessageDigest.getInstance("SHA-512");
        for (String input : inputs)
        {
            // The inputs are concatenated with no separator, so ("12","3") and ("1","23") hash the
            // same. A null input throws NullPointerException.
            md.update(input.getBytes("UTF-8"));
        }
        byte[] b = md.digest();
        return BASE16_ENCODE(b);
    }

    private static final char[] HEX = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    public static String BASE16_ENCODE(byte[] input)
    {
        // Each byte becomes two hex characters, so a 64-byte SHA-512 digest gives 128 characters.
        char[] b16 = new char[input.length * 2];
        int i = 0;
        for (byte c : input)
        {
            int low = c & 0x0f;
            // Masking before the shift avoids sign extension. Byte 0xA7 is the int -89
            // (0xFFFFFFA7); masking with 0xf0 gives 0xA0, and shifting right by 4 gives 10, so the
            // output is 'a' then '7'.
            int high = (c & 0xf0) >> 4;
            b16[i++] = HEX[high];
            b16[i++] = HEX[low];
        }
        return new String(b16);
    }

   
    public static String BASE32_ENCODE(byte[] input)
    {
        // Uses the commons-codec Base32 alphabet; the output is padded with '=' when the byte
        // count is not a multiple of 5.
        Base32 base32 = new Base32();
        return base32.encodeAsString(input);
    }

    public enum Generator
    {
        /**
         * 22 characters drawn from 36 symbols, meaning upper-case letters and digits.
         */
        RandomCode(22, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");
        private int length = 0;
        private String charset = null;

        Generator(int len, String cset)
        {
            this.length = len;
            this.charset = cset;
        }

        public String generate()
        {
            int len=length;
            SecureRandom random = null;
            try
            {
                // Asks for the SUN provider's SHA1PRNG and falls back to the default SecureRandom
                // when that fails.
                random = SecureRandom.getInstance("SHA1PRNG", "SUN");
            }
            catch(Exception e)
            {
                LOGGER.log(Level.WARNING, "Exception at SecureRandom for Generator. So initializing with default provider ", e);
                random = new SecureRandom();
            }

            // RandomCode has a non-null charset, so it always takes this branch. The other branch
            // turns a length into len*5/8 random bytes in Base32; for example, 16 gives 10 bytes
            // and 16 characters.
            if ((this.charset) != null)
            {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < len; i++)
                {
                    // Each position is an independent uniform pick from the charset.
                    int pos = random.nextInt(charset.length());
                    sb.append(charset.charAt(pos));
                }
                return sb.toString();
            }
            else
            {
                int byteSize = len * 5 / 8;
                byte[] secretKeyInBytes = new byte[byteSize]; // 1 byte = 8 bits
                random.nextBytes(secretKeyInBytes);
                return BASE32_ENCODE(secretKeyInBytes);
            }
        }
    }
    /**
     * Returns the link lifetime in minutes from SECURE_LINK_EXPIRY_TIME; a missing, zero or
     * negative value gives 30. For example, "45" gives 45.0. A non-numeric value throws
     * NumberFormatException, which the callers above catch.
     */
    public static float getSecureLinkExpireTime()
    {
        if(ADSSPPersUtil.getSyMParameter("SECURE_LINK_EXPIRY_TIME") == null || (Float.valueOf(ADSSPPersUtil.getSyMParameter("SECURE_LINK_EXPIRY_TIME")) <= 0.0F))
        {
            return 30;
        }
        return Float.valueOf(ADSSPPersUtil.getSyMParameter("SECURE_LINK_EXPIRY_TIME"));
    }
}
