package com.calvodex.adssp.server.domain;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Values derived for each domain (its table names, its configuration columns), kept so that they
 * are worked out once. A domain's values are dropped when the domain changes or goes.
 */
public class DomainDatas
{
	private static final DomainDatas INSTANCE = new DomainDatas();

	private final ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> values = new ConcurrentHashMap<String, ConcurrentHashMap<String, Object>>();

	private DomainDatas()
	{
	}

	public static DomainDatas getInstance()
	{
		return INSTANCE;
	}

	/** The value kept for the domain under the key; null when none is kept. */
	public Object getValue(String domainName, String key)
	{
		ConcurrentHashMap<String, Object> domainValues = domainName == null ? null : values.get(domainName.toLowerCase());
		return domainValues == null || key == null ? null : domainValues.get(key);
	}

	/** Keeps the value for the domain under the key; a null value drops the key. */
	public void setValue(String domainName, String key, Object value)
	{
		if (domainName == null || key == null) {
			return;
		}
		ConcurrentHashMap<String, Object> domainValues = values.computeIfAbsent(domainName.toLowerCase(), k -> new ConcurrentHashMap<String, Object>());
		if (value == null) {
			domainValues.remove(key);
		} else {
			domainValues.put(key, value);
		}
	}

	/** Drops every value kept for the domain. */
	public void clear(String domainName)
	{
		if (domainName != null) {
			values.remove(domainName.toLowerCase());
		}
	}
}
