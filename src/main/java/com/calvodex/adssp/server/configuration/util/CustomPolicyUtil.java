/*
 * Builds an HTML bulleted list of password-policy message placeholders and writes it to a
 * per-domain file under the server's webapps/adssp/html directory, and reports a maximum password
 * age in milliseconds. writePwdPolicy resolves the file path from the server.home system property
 * and the domain's table name, then fills it with the list from getPwdPolicy(Properties). The list
 * gets one item for each policy attribute that has a value. getMaxPwdAge reads the age either from
 * the first PSO in the given list or from the domain's default policy.
 */
package com.calvodex.adssp.server.configuration.util;

import com.calvodex.adssp.server.domain.DomainConstants;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.util.ADSSPPersUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONObject;

public class CustomPolicyUtil 
{
	public static void writePwdPolicy(String domain, Properties pwdProps)
	{
		FileOutputStream pwdFilestream = null;
		try
		{
			String productHomeDir=System.getProperty("server.home");
			String fileName=DomainUtil.getDomainTableName(domain)+"_PasswordPolicy.html";
			// A missing file is always created and written; an existing file is rewritten only
			// when the editPwdPolicy parameter equals "false" ignoring case, so a null or any
			// other value leaves it untouched.
			boolean allowFileWrite=false;
			File pwdFile=new File(productHomeDir+File.separator+"webapps"+File.separator+"adssp"+File.separator+"html"+File.separator+fileName);
			String editPolicy=ADSSPPersUtil.getSyMParameter("editPwdPolicy");
			if (!pwdFile.exists())
			{
				// mkdirs creates any missing parent directories first, since createNewFile throws
				// when the parent does not exist.
				pwdFile.getParentFile().mkdirs();
				pwdFile.createNewFile();
				allowFileWrite = true;
			}
			else
			{
				if("false".equalsIgnoreCase(editPolicy))
				{
					allowFileWrite = true;
				}
			}
			if ( allowFileWrite )
			{
				// Opening the stream truncates the file, so the whole list is rewritten as UTF-8
				// text rather than appended.
				pwdFilestream = new FileOutputStream(productHomeDir+File.separator+"webapps"+File.separator+"adssp"+File.separator+"html"+File.separator+fileName);
				java.io.OutputStreamWriter osw = new java.io.OutputStreamWriter(pwdFilestream, "UTF-8"); 
				BufferedWriter out = new BufferedWriter(osw);
				out.write(getPwdPolicy(pwdProps));
				out.flush();
				out.close();
				osw.close();
				pwdFilestream.close();
			}
		}
		catch (Exception e)
		{
			// Any failure is printed and swallowed, so callers get no signal that the file was not
			// written.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// Closes the stream when an exception interrupted the write; after a normal write
				// it is already closed, and closing a FileOutputStream again has no effect.
				if ( pwdFilestream != null)
				{
					pwdFilestream.close();
				}
			}
			catch (Exception ee)
			{
				ee.printStackTrace();
			}			
		}
	}
	
	private static String getPwdPolicy(Properties pwdProps)
	{
		StringBuffer sb = new StringBuffer("<ul class=\"green-list ssp-pl-15 ssp-ml-0\">");
		// Message i is paired with PWD_POLICY_ATTRIB_LIST[i] by index, so both arrays must list
		// policies in the same order and the attribute list needs at least five entries.
		String[] policyMsg = {"${adssp.domain_user.change_pwd.policy_req.min_pwd_age}",
							"${adssp.domain_user.change_pwd.policy_req.maxi_pwd_age}",
							"${adssp.domain_user.change_pwd.policy_req.min_pwd_length}",
							"${adssp.domain_user.change_pwd.policy_req.pwd_history}",
							"${adssp.domain_user.change_pwd.policy_req.pwd_complex_info}"};
		for (int i=0; i<policyMsg.length;i++)
		{
			String policyName=DomainConstants.PWD_POLICY_ATTRIB_LIST[i];
			String policyValue=(String)pwdProps.get(policyName);
			// Only the placeholder is emitted, never the value itself; absent or empty attributes
			// are skipped, and if all are skipped the result is an empty ul element.
			if ( policyValue != null && policyValue.length()!=0 )
			{
				sb.append("<li class=\"ssp-mb-7\">");
				sb.append("<span class=\"ssp-make-inline-block ssp-ml-m5\">");
				sb.append(policyMsg[i]);
				sb.append("</span>");
				sb.append("</li>");
			}
		}
		sb.append("</ul>");
		return sb.toString();
	}
	
	/**
	 * gives both FGPP max pwd age and Default_Password_Policy max pwd age.
	 *
	 */
	public static long getMaxPwdAge(ArrayList psoList, String domain)
	{
		long maxPwdAge=0;
		if (psoList != null)
		{
			// The first entry is taken as the resultant PSO, so an empty but non-null list throws
			// IndexOutOfBoundsException.
			String resultantPSO=(String) psoList.get(0);
			// stored as a negative interval in 100-nanosecond units; converted to milliseconds below
			long maxPwdAgeTime=DomainHandler.getPSOProp(domain, resultantPSO, "MAX_PWD_AGE");
			maxPwdAgeTime=(-1*maxPwdAgeTime);
			// Negating Long.MIN_VALUE yields Long.MIN_VALUE again, so this check returns 0 for
			// that value; otherwise, for example, -8640000000000 becomes 8640000000000 / 10000 =
			// 864000000 ms, which is 10 days.
			if(maxPwdAgeTime != Long.MIN_VALUE)
			{
				maxPwdAge=(maxPwdAgeTime/10000);
			}
		}
		else
		{
			JSONObject policy 	= DomainHandler.getPolicies(domain, 1L);
			String maxPwdAgeDays	= policy.optString ("maxPwdAge");
			maxPwdAge = Long.parseLong (maxPwdAgeDays );
			// The policy gives days, for example "42" becomes 42 * 86400000 = 3628800000 ms;
			// because maxPwdAge is a long, the multiplication is done in long arithmetic.
			maxPwdAge = maxPwdAge	* 24 * 60 *60 * 1000;
		}
		return maxPwdAge;
	}
	
	
	/**
	 * Builds the same list from a named PSO's properties without writing any file.
	 */
	public static String getPwdPolicy(String domain, String psoName)
	{
		Properties pwdProps=DomainHandler.getPSOProp(domain, psoName);
		return getPwdPolicy(pwdProps);
	}
}
