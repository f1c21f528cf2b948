/*
 * Checks whether a password of at least MIN_WORD_LENGTH_FOR_DICT_CHECK characters matches a word
 * from one or more comma-separated dictionary files named in the fields JSON. Each file gets its
 * own DictionarySearch task on a fixed thread pool, and that pool is stored in a static map keyed
 * by session id so that a newer check for the same session can shut down the older one. The first
 * non-empty word returned ends the wait and is written back as "matchedDicWord".
 */
package com.calvodex.adssp.server.passwordpolicy;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class DictionaryWordFinder
{
	private static volatile DictionaryWordFinder	instance		= null;
	/**
	 * Raw map from session id to the ExecutorService currently running that session's search;
	 * entries are added before tasks are submitted and removed when the check finishes.
	 */
	private static HashMap						sessionIdExecMap	= new HashMap();

	public static final Integer	MIN_WORD_LENGTH_FOR_DICT_CHECK	= 5;

	/**
	 * Lazy singleton with double-checked locking; the volatile field makes a fully built instance
	 * visible to other threads.
	 */
	public static DictionaryWordFinder getInstance()
	{
		if (instance == null)
		{
			synchronized (DictionaryWordFinder.class)
			{
				if (instance == null)
				{
					instance = new DictionaryWordFinder();
				}
			}
		}
		return instance;
	}

	public static Boolean isDictionaryWordMatched(String pwd, JSONObject fields, String sessionId) throws Exception
	{
		if (pwd.length() < MIN_WORD_LENGTH_FOR_DICT_CHECK) //Passwords shorter than 5 characters skip the dictionary check
		{
			fields.put("matchedDicWord", "");
			return false;
		}
		Boolean result = false;
		String matchedWord = "";
		String dictFiles = (String) fields.optString("DICTIONARY_Custom", null);
		String dictWordContains = (String) fields.optString("DICT_WORDS_CONTAINS_Custom", null);
		String[] dictFilesArray = dictFiles.split(",");
		// "-1" means no dictionary is selected; this returns false without writing matchedDicWord.
		if (dictFiles.equals("-1"))
		{
			return false;
		}
		// Dictionaries live relative to the working directory, at
		// user.dir/../webapps/adssp/resources/dictionaries/.
		String dictDir = System.getProperty("user.dir") + File.separator + ".." + File.separator + "webapps" + File.separator + "adssp" + File.separator + "resources" + File.separator + "dictionaries" + File.separator;
		String[] fileNames = new String[dictFilesArray.length];
		for (int i = 0; i < dictFilesArray.length; i++)
		{
			// Each name is validated before any thread starts, so a name such as "../x.txt" aborts
			// the whole check with an IllegalArgumentException.
			fileNames[i] = resolveDictionaryFile(dictDir, dictFilesArray[i]);
		}
		// An earlier search still running for this session is interrupted and dropped.
		if (sessionIdExecMap.get(sessionId) != null)
		{
			ExecutorService executor = (ExecutorService) sessionIdExecMap.get(sessionId);
			executor.shutdownNow();
			sessionIdExecMap.remove(sessionId);
		}
		// One thread per file, so every file is scanned at the same time.
		ExecutorService executor = Executors.newFixedThreadPool(dictFilesArray.length);
		CompletionService completionService = new ExecutorCompletionService(executor);
		sessionIdExecMap.put(sessionId, executor);
		for (String fileName : fileNames)
		{
			DictionarySearch dictSearch = new DictionarySearch(fileName, dictWordContains, pwd, sessionId);
			completionService.submit(dictSearch);
		}
		// take() yields futures in completion order, so the first task to finish with a match
		// wins. A task that throws or is interrupted counts as no match.
		for (int i = 0; i < dictFilesArray.length; i++)
		{
			try
			{
				Future<String> resultValue = completionService.take();
				String tempMatchedWord = resultValue.get();
				if (tempMatchedWord != null && (!"".equals(tempMatchedWord)))
				{
					result = true;
					matchedWord = tempMatchedWord;
					break;
				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			catch (ExecutionException e)
			{
				e.printStackTrace();
			}
		}
		if (result)
		{
			// On a match, shutdownNow interrupts the files still being scanned. Otherwise every
			// future has already been taken, and shutdown just releases the threads.
			executor.shutdownNow();
		}
		else
		{
			executor.shutdown();
		}
		if (sessionIdExecMap.get(sessionId) != null)
		{
			sessionIdExecMap.remove(sessionId);
		}
		fields.put("matchedDicWord", matchedWord);
		return result;
	}

	/**
	 * Both paths are canonicalised so that "..", "." and symlinks are resolved before the
	 * containment test. The returned string is the uncanonicalised dictDir plus dictFile.
	 */
	private static String resolveDictionaryFile(String dictDir, String dictFile) throws IOException
	{
		File base = new File(dictDir).getCanonicalFile();
		File file = new File(base, dictFile).getCanonicalFile();
		if (!file.toPath().startsWith(base.toPath()))
		{
			throw new IllegalArgumentException("Invalid dictionary file: " + dictFile);
		}
		return dictDir + dictFile;
	}
}
