/* Stand-in for the platform's stand-alone persistence start, used by command-line tools that need the database without the server. */
package com.adventnet.persistence;

/**
 * startServer() starts database access and then calls postPopulation(), which tools override.
 * main(class name) is the launcher: it starts the named subclass and closes database access when it returns.
 */
public class StandAlonePersistence implements StandAlone {

    public static void main(String[] args) throws Exception {
        StandAlone standAlone = args.length > 0
                ? (StandAlone) Class.forName(args[0]).getDeclaredConstructor().newInstance() : new StandAlonePersistence();
        try {
            standAlone.startServer();
        } finally {
            standAlone.stopDB();
        }
        System.exit(0);
    }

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
