/*
 * Servlet filter that gates requests by conditional-access policy. For each request it initializes
 * IDMThreadLocal, then passes the request on unchanged in four cases: conditional access is
 * disabled, the normalized URI matches the exclude patterns, no feature id resolves from the
 * request, or the data provider reports that no check is needed. Otherwise a CAPAnalyzer for the
 * feature decides. On a match the chain continues; on a denial the data provider handles the
 * response and the chain is not called. Both thread-local stores are cleared after every path,
 * including after the downstream chain returns.
 */
package com.calvodex.idmf.fw.conditionalaccess.filter;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.conditionalaccess.policies.CAPAnalyzer;
import com.calvodex.idmf.fw.conditionalaccess.policies.CAPDataProviderInterface;
import com.calvodex.idmf.fw.conditionalaccess.policies.CAPUtil;
import com.calvodex.idmf.fw.conditionalaccess.policies.features.CAPFeatureUtil;
import com.calvodex.idmf.fw.util.IDMCommonUtil;
import com.calvodex.idmf.fw.util.IDMThreadLocal;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CAPFilter implements javax.servlet.Filter{
    /**
     * Exclude patterns read from the filter's "exclude" init parameter; this is null when the
     * parameter is not configured.
     */
    private String excludeURLs;
    /**
     * Fetched once when the class loads and shared by every filter instance and every request.
     */
    private static CAPDataProviderInterface capDataProvider = IDMAPIFactory.getInstance().getCAPDataProvider();

    @Override
    public void init(FilterConfig filterConfig) throws ServletException{
        excludeURLs = filterConfig.getInitParameter("exclude");
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException{
        try{
            HttpServletRequest request = (HttpServletRequest) servletRequest;
            IDMThreadLocal.initialize(request);
            if(!CAPUtil.isCondtionalAccessEnabled()){
                filterChain.doFilter(servletRequest, servletResponse);
                return;
            }
            // The same normalized URI is used for the exclusion match and for both data-provider
            // calls below.
            String accessURI = IDMCommonUtil.getNormalizedURI(IDMCommonUtil.getRequestURI((HttpServletRequest) servletRequest));
            if(SecurityUtil.isMatches(excludeURLs, accessURI)){
                filterChain.doFilter(servletRequest, servletResponse);
                return;
            }
            Integer featureId = CAPFeatureUtil.getFeatureId(request);
            if(featureId == null){
                filterChain.doFilter(servletRequest, servletResponse);
                return;
            }
            if(!capDataProvider.isPermissionCheckNeeded(request, featureId, accessURI)){
                filterChain.doFilter(servletRequest, servletResponse);
                return;
            }
            CAPAnalyzer capAnalyzer = new CAPAnalyzer(featureId);
            boolean isMatches = capAnalyzer.checkPermission();
            if(isMatches){
                filterChain.doFilter(servletRequest, servletResponse);
            }
            else{
                // On denial the filter chain is not continued; the data provider's handling is all
                // that happens for this request.
                capDataProvider.handleErrorResponse(request, (HttpServletResponse) servletResponse, featureId, accessURI);                
            }
        }
        finally{
            // Runs on every exit, also when a check or the downstream chain throws, so state from
            // this request is not left on the thread.
            CAPUtil.clearThreadLocal();
            IDMThreadLocal.clean();
        }
    }

    @Override
    public void destroy(){
    }

}
