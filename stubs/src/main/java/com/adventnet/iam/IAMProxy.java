/* Stand-in for the cloud sign-in service's API entry point: every API it hands out fails each call; the service is not available to this build. */
package com.adventnet.iam;

import java.lang.reflect.Proxy;

public class IAMProxy {

    private static final IAMProxy INSTANCE = new IAMProxy();

    public static IAMProxy getInstance() {
        return INSTANCE;
    }

    /** Null: there is no service server. */
    public String getIAMServerURL() {
        return null;
    }

    public UserAPI getUserAPI() {
        return unavailable(UserAPI.class);
    }

    public GroupAPI getGroupAPI() {
        return unavailable(GroupAPI.class);
    }

    public OrgAPI getOrgAPI() {
        return unavailable(OrgAPI.class);
    }

    public AuthAPI getAuthAPI() {
        return unavailable(AuthAPI.class);
    }

    public AuthDomainAPI getAuthDomainAPI() {
        return unavailable(AuthDomainAPI.class);
    }

    public AppAccountAPI getAppAccountAPI() {
        return unavailable(AppAccountAPI.class);
    }

    public UserAPI getSchedulerUserAPI(String accessToken) {
        return getUserAPI();
    }

    public GroupAPI getSchedulerGroupAPI(String accessToken) {
        return getGroupAPI();
    }

    public OrgAPI getSchedulerOrgAPI(String accessToken) {
        return getOrgAPI();
    }

    public AuthDomainAPI getSchedulerAuthDomainAPI(String accessToken) {
        return getAuthDomainAPI();
    }

    public AppAccountAPI getSchedulerAppAccountAPI(String accessToken) {
        return getAppAccountAPI();
    }

    /** An API whose every call fails because the service cannot be reached. */
    private static <T> T unavailable(Class<T> api) {
        return api.cast(Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[] {api}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode")
                        ? System.identityHashCode(proxy) : api.getSimpleName() + "[unavailable]";
            }
            throw new UnsupportedOperationException("The cloud sign-in service is not available: " + api.getSimpleName() + "." + method.getName());
        }));
    }
}
