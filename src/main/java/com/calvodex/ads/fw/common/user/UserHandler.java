/*
 * Static front for the configured UserAdapter. Each call fetches the adapter from the
 * ObjectFactory anew and passes the question on, so no user state is kept here. Without a
 * configured adapter, every method throws IllegalStateException instead of returning a default.
 */
package com.calvodex.ads.fw.common.user;

import com.calvodex.ads.fw.common.user.adapter.UserAdapter;
import com.calvodex.ads.fw.common.util.ObjectFactory;

/**
 * The signed-in user of the current request and the checks on users, as the product's
 * {@link UserAdapter} answers them.
 */
public class UserHandler {

    private UserHandler() {
    }

    public static UserAdapter getUserAdapter() {
        UserAdapter adapter = ObjectFactory.getInstance().getUserAdapter();
        // Failing here, with a clear message, keeps callers from getting a NullPointerException
        // from the adapter call.
        if (adapter == null) {
            throw new IllegalStateException("No USER_ADAPTER configured");
        }
        return adapter;
    }

    public static Long getUserId() {
        // May be null when no one is signed in, so callers that unbox it must check first.
        return getUserAdapter().getUserId();
    }

    public static Long getLoginId() {
        return getUserAdapter().getLoginId();
    }

    public static String getUserDisplayName() {
        return getUserAdapter().getUserDisplayName();
    }

    public static String getUserDisplayName(Long userId) {
        return getUserAdapter().getUserDisplayName(userId);
    }

    public static boolean isAdmin() {
        return getUserAdapter().isAdmin();
    }

    public static boolean isAdmin(Long userId) {
        return getUserAdapter().isAdmin(userId);
    }

    public static boolean isDefaultAdmin() {
        return getUserAdapter().isDefaultAdmin();
    }

    public static boolean isReadOnlyUser() {
        return getUserAdapter().isReadOnlyUser();
    }
}
