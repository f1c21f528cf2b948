package com.calvodex.idmf.fw.user;

/**
 * Role of an IDM user (Super Admin, Administrator and User)
 */
public enum IDMUserRole {

	SUPER_ADMIN,
	ADMINISTRATOR,
	USER;
	
	/**
	 * Returns the role enum for the given string
	 * @param roleString
	 * @return role enum
	 */
	public static IDMUserRole getRole(String roleString) {
		// Uppercasing lets values like "Administrator" map through valueOf. "Super Admin" contains
		// a space, so it is matched separately. Null input throws NullPointerException.
		roleString = roleString.toUpperCase();
		if(roleString.equalsIgnoreCase("SUPER ADMIN"))
			return IDMUserRole.SUPER_ADMIN;
		
		return IDMUserRole.valueOf(roleString);
	}
	
	/**
	 * Returns the string for given role enum
	 * @param userRole
	 * @return
	 */
	public static String getString(IDMUserRole userRole) {
		switch(userRole) {
		case SUPER_ADMIN :
			return "Super Admin";
		case ADMINISTRATOR :
			return "Administrator";
		case USER :
			return "User";
		default:
			return null;
		}
	}
}
