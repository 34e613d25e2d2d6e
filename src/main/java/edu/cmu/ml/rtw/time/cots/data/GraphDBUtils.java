package edu.cmu.ml.rtw.time.cots.data;

import org.neo4j.graphdb.GraphDatabaseService;

/**
 * Helpers for the embedded Neo4j store.
 */
public class GraphDBUtils {

    /**
     * Shuts the store down when the JVM exits (also on Ctrl-C), so it is left in a clean state.
     */
    public static void registerShutdownHook(final GraphDatabaseService graphDb) {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                graphDb.shutdown();
            }
        });
    }
}
