package com.calvodex.adssp.server.domain.process;

import com.calvodex.adssp.server.domain.DomainOperations;

import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the fetches of domain data one after another on a background thread, and tells whether one
 * is running. Each run is keyed by the caller (the time it was asked for) until it has finished.
 * An "add" fetches everything; an "update" the parts named in actionList (OU, Group, Computers,
 * Policy, and Others or Exchange for the users); a "scheduleUpdate" everything.
 */
public class DomainProcess
{
	private static final Logger LOGGER = Logger.getLogger(DomainProcess.class.getName());
	private static final DomainProcess INSTANCE = new DomainProcess();
	private static final String[] ALL_PARTS = {"OU", "Others", "Group", "Computers", "Policy"};

	private final Map<String, String> running = new ConcurrentHashMap<String, String>();
	private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "DomainProcess");
		thread.setDaemon(true);
		return thread;
	});

	private DomainProcess()
	{
	}

	public static DomainProcess getInstance()
	{
		return INSTANCE;
	}

	/** Marks the operation on the domain as running under the key. */
	public void set(String key, String domainName, String operation)
	{
		running.put(key, domainName + ":" + operation);
	}

	/** Marks the run under the key as done. */
	public void finished(String key, String domainName)
	{
		running.remove(key);
	}

	/** True while a fetch or removal of domain data is queued or running. */
	public boolean isAnyDomainUpdateInProgress()
	{
		return !running.isEmpty();
	}

	/** Queues the operation on the domain; it runs after those queued before it. */
	public void process(final String key, final String domainName, final Long loginId, final String operation, final Hashtable props)
	{
		set(key, domainName, operation);
		executor.execute(() -> {
			try {
				for (String part : getParts(operation, props)) {
					try {
						fetch(part, domainName, loginId);
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, part + " of " + domainName + " not fetched", e);
					}
				}
			} finally {
				finished(key, domainName);
			}
		});
	}

	private static Set<String> getParts(String operation, Hashtable props)
	{
		Set<String> parts = new LinkedHashSet<String>();
		Object actions = props == null ? null : props.get("actionList");
		if ("update".equalsIgnoreCase(operation) && actions instanceof List) {
			for (Object action : (List) actions) {
				parts.add("Exchange".equalsIgnoreCase(String.valueOf(action)) ? "Others" : String.valueOf(action));
			}
		} else {
			for (String part : ALL_PARTS) {
				parts.add(part);
			}
		}
		return parts;
	}

	private static void fetch(String part, String domainName, Long loginId) throws Exception
	{
		if ("OU".equalsIgnoreCase(part)) {
			DomainOperations.addOUs(domainName, loginId, true);
		} else if ("Others".equalsIgnoreCase(part)) {
			DomainOperations.addUsers(domainName, loginId, true);
		} else if ("Group".equalsIgnoreCase(part)) {
			DomainOperations.addGroups(domainName, loginId, true);
		} else if ("Computers".equalsIgnoreCase(part)) {
			DomainOperations.addComputers(domainName, loginId, true);
		} else if ("Policy".equalsIgnoreCase(part)) {
			DomainOperations.addPolicies(domainName, loginId);
		}
	}
}
