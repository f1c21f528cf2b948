/* Stand-in for the RADIUS client's attribute dictionary; this client addresses attributes by number and needs no names. */
package com.theorem.radius3.dictionary;

public class DefaultDictionary {
}
