package com.calvodex.itsf.common.discovery.windows.ldap;

/**
 * An LDAP search filter built from attribute matches combined with and, or and not, and the
 * search base it applies to. For example
 * {@code new BasicLdapQuery("objectCategory", "computer").andQuery(new BasicLdapQuery("objectClass", "computer"))}
 * gives {@code (&(objectCategory=computer)(objectClass=computer))}.
 */
public class BasicLdapQuery {

	/**
	 * Null for an empty query.
	 */
	private String queryString;

	/**
	 * Distinguished name to search under; null means the domain's default naming context.
	 */
	private String baseContext = null;

	/**
	 * An empty query; the first query combined into it becomes its filter.
	 */
	public BasicLdapQuery() {
		this.queryString = null;
	}

	/**
	 * A query from filter text, such as {@code (department=Sales)}.
	 */
	public BasicLdapQuery(String queryString) {
		this.queryString = queryString;
	}

	/**
	 * A match of one attribute. '*' in the value is a wildcard; the other special characters of
	 * a filter value are escaped.
	 */
	public BasicLdapQuery(String attribute, String value) {
		this.queryString = "(" + attribute + "=" + escape(value) + ")";
	}

	/**
	 * This query becomes (&this other). A null or empty other leaves it unchanged.
	 */
	public BasicLdapQuery andQuery(BasicLdapQuery other) {
		return combine('&', other);
	}

	/**
	 * This query becomes (|this other). A null or empty other leaves it unchanged.
	 */
	public BasicLdapQuery orQuery(BasicLdapQuery other) {
		return combine('|', other);
	}

	/**
	 * This query becomes (!this).
	 */
	public BasicLdapQuery notQuery() {
		if (queryString != null) {
			queryString = "(!" + queryString + ")";
		}
		return this;
	}

	public String getQueryString() {
		return queryString;
	}

	public String getBaseContext() {
		return baseContext;
	}

	public void setBaseContext(String baseContext) {
		this.baseContext = baseContext;
	}

	@Override
	public String toString() {
		return queryString + (baseContext == null ? "" : " under " + baseContext); //No I18N
	}

	private BasicLdapQuery combine(char operator, BasicLdapQuery other) {
		if (other == null || other.queryString == null || other.queryString.isEmpty()) {
			return this;
		}
		if (queryString == null || queryString.isEmpty()) {
			queryString = other.queryString;
		} else {
			queryString = "(" + operator + queryString + other.queryString + ")";
		}
		return this;
	}

	private static String escape(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder escaped = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
				case '\\':
					escaped.append("\\5c");
					break;
				case '(':
					escaped.append("\\28");
					break;
				case ')':
					escaped.append("\\29");
					break;
				case '\0':
					escaped.append("\\00");
					break;
				default:
					escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
