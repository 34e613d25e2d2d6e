// Stand-in for the MongoDB server that users/nak reaches through MongoDBAccess (databases patty,
// with the YAGO facts, and the PPA collections), and for filling it as mongoimport --type tsv
// --headerline does: the served in-process mongo-java-server, its in-memory backend (the data go
// when it stops), on localhost.
// Run: MongoDBStandIn [port [db.collection file.tsv ...]]; the port defaults to the one of
// edu.cmu.ml.rtw.users.nak.util.MongoDBAccess.properties. Each file's first line names the fields,
// each further line is a document of those fields (values as strings).
package edu.cmu.ml.rtw.users.nak.util;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import edu.cmu.ml.rtw.util.Properties;

public class MongoDBStandIn {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : Integer.parseInt(Properties.loadFromClassName(MongoDBAccess.class.getName()).getProperty("port", "27017"));
        MongoServer server = new MongoServer(new MemoryBackend());
        // the files are loaded through a free port first, so that the given port answers only when all is in
        MongoClient client = new MongoClient(new ServerAddress(server.bind()));
        for (int i = 1; i + 1 < args.length; i += 2) {
            int dot = args[i].indexOf('.');
            DBCollection coll = client.getDB(args[i].substring(0, dot)).getCollection(args[i].substring(dot + 1));
            List<String> lines = Files.readAllLines(Paths.get(args[i + 1]));
            String[] fields = lines.get(0).split("\t");
            for (String line : lines.subList(1, lines.size())) {
                String[] values = line.split("\t");
                BasicDBObject doc = new BasicDBObject();
                for (int f = 0; f < fields.length && f < values.length; f++) doc.put(fields[f], values[f]);
                coll.insert(doc);
            }
            System.out.println(args[i] + ": " + (lines.size() - 1) + " documents from " + args[i + 1]);
        }
        client.close();
        server.stopListening();
        server.bind("localhost", port);
        System.out.println("MongoDB stand-in on localhost:" + port);
    }
}
