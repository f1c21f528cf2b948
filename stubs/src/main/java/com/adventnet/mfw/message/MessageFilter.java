/* Stand-in for the platform's topic filter: a listener gets only the messages its filter matches. */
package com.adventnet.mfw.message;

public interface MessageFilter {

    boolean matches(Object message);
}
