/* Stand-in for the platform's topic listener. */
package com.adventnet.mfw.message;

public interface MessageListener {

    void onMessage(Object message);
}
