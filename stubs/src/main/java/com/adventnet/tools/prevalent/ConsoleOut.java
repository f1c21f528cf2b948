/* Stand-in for the licence framework's console writer. */
package com.adventnet.tools.prevalent;

public class ConsoleOut {

    public static void println(String message) {
        System.out.println(message);
    }
}
