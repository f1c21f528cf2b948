/*
 * Builds a conditional access policy with one loopback-address analyzer and checks whether it
 * matches requests from several remote addresses. Each check first installs a fake servlet request
 * on the current thread through IDMThreadLocal, and the policy reads the address from there. The
 * thread-local is cleared after every test.
 */
package com.calvodex.idmf.fw.conditionalaccess.policies;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodex.idmf.fw.conditionalaccess.policies.factoranalyzers.CAPFactorAnalyzerInterface;
import com.calvodex.idmf.fw.conditionalaccess.policies.factoranalyzers.CAPLoopBackAddressAnalyzer;
import com.calvodex.idmf.fw.util.IDMThreadLocal;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Test;

/** A built-in policy that is not stored, as the default admin's MFA trust: loopback requests only. */
public class ConditionalAccessPolicyTest {

    /**
     * A fresh policy is built for each check, so no result carries over from an earlier address.
     */
    private static ConditionalAccessPolicy loopbackPolicy() {
        HashMap<Integer, List<CAPFactorAnalyzerInterface>> factors = new HashMap<Integer, List<CAPFactorAnalyzerInterface>>();
        List<CAPFactorAnalyzerInterface> loopback = new ArrayList<CAPFactorAnalyzerInterface>();
        loopback.add(new CAPLoopBackAddressAnalyzer(5));
        factors.put(5, loopback);
        return new ConditionalAccessPolicy("5", "5", new CAPFactors(0, factors));
    }

    private static void requestFrom(String address) {
        // The proxy answers getRemoteAddr with the given address and every other call with null,
        // so calling a method with a primitive return type on it would throw a
        // NullPointerException, since a proxy cannot turn null into a primitive.
        IDMThreadLocal.initialize((HttpServletRequest) Proxy.newProxyInstance(ConditionalAccessPolicyTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> "getRemoteAddr".equals(method.getName()) ? address : null));
    }

    @After
    public void clean() {
        // Without this the request would stay on the test thread and be seen by later tests that
        // run on it.
        IDMThreadLocal.clean();
    }

    @Test
    public void matchesOnlyRequestsFromThisMachine() {
        requestFrom("127.0.0.1");
        assertTrue(loopbackPolicy().isMatches());
        requestFrom("::1");
        assertTrue(loopbackPolicy().isMatches());
        requestFrom("10.20.30.40");
        assertFalse(loopbackPolicy().isMatches());
    }
}
