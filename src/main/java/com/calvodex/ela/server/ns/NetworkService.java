/*
 * init takes a source path but has an empty body, so calling it does nothing.
 */
package com.calvodex.ela.server.ns;

public class NetworkService {

    public static void init(String sourcePath) {
    }
}
