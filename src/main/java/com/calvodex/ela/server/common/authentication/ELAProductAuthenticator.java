/*
 * Answers whether a user is a product super admin. Each variant first establishes the user,
 * resolves the user id with CommonUtil.getUserId, and returns TechnicianUtil.isAdministrator for
 * that id.
 */
package com.calvodex.ela.server.common.authentication;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.ADSProductAuthenticator;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;

import javax.servlet.http.HttpServletRequest;

public class ELAProductAuthenticator extends ADSProductAuthenticator
{

  public Boolean isProductSuperAdmin(HttpServletRequest request)
  {

    try
    {
      // With no stored credential the domain stays empty, so only application-domain users can be
      // reported as admins. Any exception is printed and yields false.
      String domainName = "";
      if (AuthUtil.getUserCredential() != null)
      {
        Credential userCredential = AuthUtil.getUserCredential();
        domainName = userCredential.getDomainName();
      }
      String loginName = request.getUserPrincipal().getName();
      if (domainName.equalsIgnoreCase(CommonUtil.getApplicationDomainName()))
      {
        Long userId = CommonUtil.getUserId(loginName, CommonUtil.getApplicationDomainName());
        return TechnicianUtil.isAdministrator(userId);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return false;
  }

  public Boolean isProductSuperAdmin(String loginName,String password) throws Exception
  {
    try
    {
      // Unlike the request variant, this one rethrows failures after printing them; an invalid
      // password returns false.
      if ( isValidProductUser(loginName, password))
      {
        Long userId = CommonUtil.getUserId(loginName, CommonUtil.getApplicationDomainName());
        return TechnicianUtil.isAdministrator(userId);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw e;
    }
    return false;
  }

  @Override
  public Boolean isSuperAdmin(String loginName,String password,String domainName, boolean skipPasswordCheck) throws Exception
  {
      // The supplied domain is mapped to its AAA name before validation and id lookup;
      // skipPasswordCheck is passed to isValidUser unchanged.
      domainName = ADSAuthenticatorUtil.getAAAMappingDomainName(domainName);
      if (isValidUser(loginName, password, domainName, skipPasswordCheck))
      {
          Long userId = CommonUtil.getUserId(loginName, domainName);
          return TechnicianUtil.isAdministrator(userId);
      }
      return false;
  }
}
