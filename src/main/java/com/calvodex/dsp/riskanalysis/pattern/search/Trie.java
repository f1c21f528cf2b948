/*
 * Stores words character by character in a tree of TrieNode objects and finds the longest stored
 * word that starts at a given position in a character array. addText inserts each word forward,
 * reversed, or both, under one shared root, and folds ASCII upper case to lower case when
 * case-insensitive. containText walks from the root along the input and returns the start and
 * exclusive end of the best match, or -1 for both.
 */
package com.calvodex.dsp.riskanalysis.pattern.search;

public class Trie {

	private TrieNode				node					= null;
	private boolean					isSuffixSearch;
	private boolean					isPrefixSearch;
	private boolean					isCaseSensitive;

	/**
	 * The Boolean arguments are unboxed into primitive fields, so passing null throws a
	 * NullPointerException.
	 */
	public Trie(Boolean isPrefixSearch, Boolean isSuffixSearch, Boolean isCaseSensitive) {
		node = new TrieNode();
		this.isPrefixSearch = isPrefixSearch;
		this.isSuffixSearch = isSuffixSearch;
		this.isCaseSensitive = isCaseSensitive;
	}

	public void addText(String text) {
		TrieNode node;
		// Null is treated as the empty string, which leaves the walk at the root and marks the
		// root itself as an end of word.
		if (text == null) {
			text = "";
		}

		char[] arr = text.toCharArray();
		if (isPrefixSearch) {
			node = getNode();
			for (int index = 0; index < arr.length; index++) {
				node = insertChar(arr[index], node);
			}
			node.setIsEndOfWord(Boolean.TRUE);
		}

		// suffix search stores the text reversed in the same trie
		if (isSuffixSearch) {
			node = getNode();
			for (int index = arr.length - 1; index >= 0; index--) {
				node = insertChar(arr[index], node);
			}
			node.setIsEndOfWord(Boolean.TRUE);
		}

	}

	private TrieNode insertChar(char ch, TrieNode node) {
		char processedChar = processChar(ch);
		// Adding a child also sets hasLeaf on its parent, so hasLeaf means the node has at least
		// one child; an existing child is reused, so words with a common prefix share nodes.
		if (node.containChar(processedChar) == Boolean.FALSE) {
			TrieNode newNode = new TrieNode();
			newNode.setCharacter(processedChar);
			node.addChar(processedChar, newNode);
			node.setHasLeaf(Boolean.TRUE);
			node = newNode;
		}
		else {
			node = node.getChild(processedChar);
		}
		return node;
	}

	private TrieNode getNode() {
		return node;
	}

	private Boolean getIsCaseSensitive() {
		return isCaseSensitive;
	}

	// lower-cases ASCII upper case letters when the search is case-insensitive
	private char processChar(char ch) {
		// For example 'Q' (81) becomes 'q' (113); characters outside A to Z pass through
		// unchanged.
		if (getIsCaseSensitive() == Boolean.FALSE && ch >= 'A' && ch <= 'Z') {
			ch += 32;
		}
		return ch;
	}

	public int[] containText(char[] arr, int startIndex, int endIndex) {

		int indexes[] = new int[2];
		indexes[0] = -1;
		indexes[1] = -1;

		if (arr.length < 1) {
			return indexes;
		}

		TrieNode node = getNode();
		char processedChar;
		Boolean isWhiteSpace = Boolean.FALSE;

		// The walk stops at endIndex or the array end, whichever comes first.
		for (int index = startIndex; index < endIndex && index < arr.length; index++) {
			processedChar = processChar(arr[index]);
			node = node.getChild(processedChar);
			if (node == null) {
				return indexes;
			}
			// A word end with no children cannot be extended, so the match is final; a word end
			// with children is recorded and the walk goes on for a longer word. With "ab" and
			// "abc" stored and input "abcd" from 0, 'b' records [0,2] and 'c' returns [0,3]; input
			// "abx" returns [0,2] once 'x' has no child.
			if (node.isEndOfWord() && node.hasLeaf() == Boolean.FALSE) {
				indexes[0] = startIndex;
				indexes[1] = index + 1;
				return indexes;
			}
			else {
				if (node.isEndOfWord() && node.hasLeaf()) {
					indexes[0] = startIndex;
					indexes[1] = index + 1;
				}
			}
		}

		return indexes;
	}

}
