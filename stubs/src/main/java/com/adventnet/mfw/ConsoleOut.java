/* Stand-in for the platform's console writer: messages for the person at the console, apart from the logs. */
package com.adventnet.mfw;

import java.io.PrintStream;

public class ConsoleOut {

    public static final PrintStream out = System.out;

    private ConsoleOut() {
    }

    public static void println(String message) {
        out.println(message);
    }
}
