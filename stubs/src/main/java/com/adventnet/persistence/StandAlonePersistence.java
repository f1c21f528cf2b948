/* Stand-in for the platform's stand-alone persistence start, used by command-line tools that need the database without the server. */
package com.adventnet.persistence;

/** startServer() starts database access and then calls postPopulation(), which tools override. */
public class StandAlonePersistence implements StandAlone {

    public StandAlonePersistence() throws Exception {
    }

    @Override
    public void startServer() throws Exception {
        PersistenceInitializer.loadPersistenceConfigurations();
        PersistenceInitializer.initializeMickey(true);
        postPopulation();
    }

    /** Runs once database access is up. */
    public void postPopulation() {
    }

    @Override
    public void stopDB() throws Exception {
        PersistenceInitializer.stopDB();
    }
}
