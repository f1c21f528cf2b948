package com.calvodex.ads.fw.common.user.adapter;

import java.util.Locale;

/**
 * The product's view of its users (technicians): who is signed in on the current request and
 * what they may do. Configured as USER_ADAPTER in the ObjectFactory.
 */
public interface UserAdapter {

    /** The AAA user id of the signed-in user, null when no one is signed in. */
    Long getUserId();

    /** The AAA login id of the signed-in user, null when no one is signed in. */
    Long getLoginId();

    String getUserDisplayName();

    String getUserDisplayName(Long userId);

    boolean isAdmin();

    boolean isAdmin(Long userId);

    /** Whether the signed-in user is the built-in administrator account. */
    boolean isDefaultAdmin();

    boolean isReadOnlyUser();

    boolean isGuest();

    Locale getLocale(Long loginId) throws Exception;
}
