/*
 * Checks that AllPairsNPContexts2ProtoBuf turns a gzipped text file of noun-phrase rows into a
 * gzipped stream of length-delimited NPInstance messages, one per row and in input order, written
 * to cat_pairs.pb.gz in the input's folder.
 */
package edu.cmu.ml.rtw.proto;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AllPairsNPContexts2ProtoBufTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void convertsNounPhraseRowsToDelimitedMessages() throws Exception {
        File in = new File(tmp.getRoot(), "cat_pairs_np-idx.txt.gz");
        OutputStream os = new GZIPOutputStream(new FileOutputStream(in));
        // Each row holds a noun phrase and then tab-separated contexts, each a pattern followed by
        // -#- and a count.
        os.write("new york\tcities like _ -#- 3\t_ is a city -#- 2\nboston\tcities like _ -#- 5\n".getBytes("UTF-8"));
        os.close();

        AllPairsNPContexts2ProtoBuf.main(new String[] { in.getPath() });

        InputStream is = new GZIPInputStream(new FileInputStream(new File(tmp.getRoot(), "cat_pairs.pb.gz")));
        // parseDelimitedFrom reads one size-prefixed message, and it returns null once the stream
        // is at its end, which the last assertion relies on.
        AllPairsPB.NPInstance np = AllPairsPB.NPInstance.parseDelimitedFrom(is);
        assertEquals("new york", np.getNp());
        assertEquals(2, np.getContextCount());
        assertEquals("_ is a city", np.getContext(1).getPattern());
        // The count from -#- 2 becomes the value of the context.
        assertEquals(2, np.getContext(1).getValue());
        assertEquals("boston", AllPairsPB.NPInstance.parseDelimitedFrom(is).getNp());
        assertNull(AllPairsPB.NPInstance.parseDelimitedFrom(is));
        is.close();
    }
}
