/* Stand-in for the platform's type of a stand-alone persistence start, which command-line tools load by name. */
package com.adventnet.persistence;

public interface StandAlone {

    void startServer() throws Exception;

    void stopDB() throws Exception;
}
