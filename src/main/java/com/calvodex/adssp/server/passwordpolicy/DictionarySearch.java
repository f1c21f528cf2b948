package com.calvodex.adssp.server.passwordpolicy;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Searches one dictionary file (a word a line) for the password, ignoring case: with
 * dictWordContains "true" for a word the password contains, else for a word equal to it. Gives
 * the first word found, or "" when none is; stops early when the search is interrupted.
 */
public class DictionarySearch implements Callable<String>
{
	private static final Logger LOGGER = Logger.getLogger(DictionarySearch.class.getName());

	private final String fileName;
	private final boolean contains;
	private final String password;
	private final String sessionId;

	public DictionarySearch(String fileName, String dictWordContains, String password, String sessionId)
	{
		this.fileName = fileName;
		this.contains = "true".equals(dictWordContains);
		this.password = password.toLowerCase();
		this.sessionId = sessionId;
	}

	@Override
	public String call() throws Exception
	{
		try (BufferedReader reader = Files.newBufferedReader(Paths.get(fileName), StandardCharsets.UTF_8)) {
			for (String word = reader.readLine(); word != null; word = reader.readLine()) {
				if (Thread.currentThread().isInterrupted()) {
					LOGGER.log(Level.FINE, "Dictionary search of session {0} stopped", sessionId);
					return "";
				}
				String candidate = word.trim().toLowerCase();
				if (!candidate.isEmpty() && (contains ? password.contains(candidate) : password.equals(candidate))) {
					return word.trim();
				}
			}
		}
		return "";
	}
}
