/*
 * Holds one trie node: its character, whether a stored word ends here, whether it has children,
 * and its children in two parallel arrays sorted by character. getChild and containChar
 * binary-search the first nodeLength slots of charIndex and use the same position in trieNodes.
 * addChar must therefore keep both arrays aligned and in ascending order.
 */
package com.calvodex.dsp.riskanalysis.pattern.search;

import java.util.Arrays;
import java.util.HashMap;

public class TrieNode {

	private char					character;
	private boolean					isEndOfWord;
	private boolean					hasLeaf;

	private HashMap<Character, TrieNode>	nodes		= null;
	private TrieNode[]						trieNodes	= null;
	private char[]							charIndex	= null;
	private int								nodeLength;

	private int								maxLength;

	public TrieNode() {
		isEndOfWord = Boolean.FALSE;
		hasLeaf = Boolean.FALSE;
		nodes = new HashMap<Character, TrieNode>();
		// The child arrays start with room for eight entries and double when full.
		maxLength = 8;
		charIndex = new char[maxLength];
		nodeLength = 0;
		trieNodes = new TrieNode[maxLength];
	}

	public char getChar() {
		return character;
	}

	public TrieNode getChild(char ch) {
		int index = Arrays.binarySearch(charIndex, 0, nodeLength, ch);
		if (index < 0) {
			return null;
		}
		return trieNodes[index];
	}

	public void setCharacter(char character) {
		this.character = character;
	}

	public Boolean containChar(char character) {
		return Arrays.binarySearch(charIndex, 0, nodeLength, character) >= 0;
	}

	// keeps charIndex sorted so children can be found by binary search
	public void addChar(char character, TrieNode node) {
		nodes.put(character, node);

		// A character already present leaves the arrays unchanged, so a duplicate never takes a
		// second slot.
		if (Arrays.binarySearch(charIndex, 0, nodeLength, character) < 0) {

			nodeLength++;
			// nodeLength already counts the new child, so the arrays grow when it reaches
			// capacity; the eighth child grows them from 8 to 16 and copies the seven existing
			// entries before the insertion below.
			if (nodeLength == maxLength) {
				char tempCharArray[] = new char[maxLength];
				TrieNode tempNode[] = new TrieNode[maxLength];
				System.arraycopy(charIndex, 0, tempCharArray, 0, maxLength);
				System.arraycopy(trieNodes, 0, tempNode, 0, maxLength);
				maxLength += maxLength;
				trieNodes = new TrieNode[maxLength];
				charIndex = new char[maxLength];
				System.arraycopy(tempCharArray, 0, charIndex, 0, nodeLength - 1);
				System.arraycopy(tempNode, 0, trieNodes, 0, nodeLength - 1);
			}

			int index = nodeLength - 2;
			// Entries greater than the new character shift one slot right until one that is less
			// or equal is found. Adding 'c' to [b, d] moves d to slot 2 and puts c in slot 1.
			for (index = nodeLength - 2; index >= 0; index--) {
				if (charIndex[index] <= character) {
					charIndex[index + 1] = character;
					trieNodes[index + 1] = node;
					break;
				}
				charIndex[index + 1] = charIndex[index];
				trieNodes[index + 1] = trieNodes[index];
			}
			// If every existing entry was greater, or this is the first child, index ends at -1
			// and the character goes in slot 0.
			if (index == -1 || nodeLength == 1) {
				charIndex[0] = character;
				trieNodes[0] = node;
			}
		}
	}

	public void setHasLeaf(Boolean hasLeaf) {
		this.hasLeaf = hasLeaf;
	}

	public void setIsEndOfWord(Boolean isEndOfWord) {
		this.isEndOfWord = isEndOfWord;
	}

	public Boolean hasLeaf() {
		return hasLeaf;
	}

	public Boolean isEndOfWord() {
		return isEndOfWord;
	}

}
