package edu.cmu.ml.rtw.users.nak;

import java.io.File;
import java.net.InetSocketAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import edu.cmu.ml.rtw.util.Properties;

/**
 * What the nak code loads from fixed places, made here for the tests (the part-of-speech tagger
 * is CoreNLP's served model). The MongoDB server is an in-process one on a free local port, set in
 * MongoDBAccess's settings.
 */
public class NakJobs {

    static MongoServer mongo;

    /** Runs a job of the config-file kind in local mode on input, with one mapper and one reducer. */
    public static String runJob(org.apache.hadoop.util.Tool job, File root, String input, String... more) throws Exception {
        File out = new File(root, "out-" + job.getClass().getSimpleName());
        String[] args = new String[4 + more.length];
        args[0] = "input_path=" + input;
        args[1] = "output_path=" + out;
        args[2] = "num_mappers=1";
        args[3] = "num_reducers=1";
        System.arraycopy(more, 0, args, 4, more.length);
        // the jars the jobs ship to the cluster are on the class path here already
        String[] jars = { "jopt-simple-4.4.jar", "stanford-postagger.jar", "stanford-corenlp-1.3.4-models.jar",
                "wikicloud9.jar", "bliki-core-3.0.14.jar", "htmlparser.jar", "nytlabs.jar", "commons-compress-1.4.1.jar",
                "stanford-parser-2.0.4-models.jar", "stanford-parser.jar", "opennlp-tools-1.5.1-incubating.jar",
                "opennlp-maxent-3.0.1-incubating.jar", "stanford-corenlp-1.3.4.jar", "trove-2.0.4.jar" };
        edu.cmu.ml.rtw.mapred.LocalJob.run(edu.cmu.ml.rtw.mapred.LocalJob.conf(new File(root, "lib"), jars), job, args);
        return edu.cmu.ml.rtw.mapred.LocalJob.output(out);
    }

    /** The Wikipedia dump of the tests, pages.xml, copied into dir. */
    public static String pages(File dir) throws Exception {
        File f = new File(dir, "pages.xml");
        java.nio.file.Files.copy(NakJobs.class.getResourceAsStream("pages.xml"), f.toPath());
        return f.getPath();
    }

    /**
     * An NYT corpus month archive base/year/month.tgz (the corpus layout) holding one NITF document
     * per body; document i gets the guid 100 + i. Returns base.
     */
    public static File nytCorpus(File base, String... bodies) throws Exception {
        File tgz = new File(base, "1987/01.tgz");
        tgz.getParentFile().mkdirs();
        try (org.apache.commons.compress.archivers.tar.TarArchiveOutputStream tar = new org.apache.commons.compress.archivers.tar.TarArchiveOutputStream(
                new java.util.zip.GZIPOutputStream(new java.io.FileOutputStream(tgz)))) {
            for (int i = 0; i < bodies.length; i++) {
                byte[] xml = ("<?xml version=\"1.0\"?><nitf><head><docdata><doc-id id-string=\"" + (100 + i)
                        + "\"/></docdata></head><body><body.content><block class=\"full_text\"><p>" + bodies[i]
                        + "</p></block></body.content></body></nitf>").getBytes("UTF-8");
                org.apache.commons.compress.archivers.tar.TarArchiveEntry e = new org.apache.commons.compress.archivers.tar.TarArchiveEntry(
                        "01/0" + i + ".xml");
                e.setSize(xml.length);
                tar.putArchiveEntry(e);
                tar.write(xml);
                tar.closeArchiveEntry();
            }
        }
        return base;
    }

    /** Starts the server once and points MongoDBAccess at it; each call starts from empty databases. */
    public static synchronized void mongo() {
        if (mongo != null) mongo.shutdownNow();
        mongo = new MongoServer(new MemoryBackend());
        mongo.bind("localhost", 0);
        InetSocketAddress address = mongo.getLocalAddress();
        Properties settings = new Properties();
        settings.put("host", "localhost");
        settings.put("port", String.valueOf(address.getPort()));
        Properties.setPerFileOverride("edu.cmu.ml.rtw.users.nak.util.MongoDBAccess.properties", settings);
    }
}
