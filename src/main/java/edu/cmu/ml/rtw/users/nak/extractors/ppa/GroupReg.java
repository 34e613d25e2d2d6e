/*
 * Streams article bodies out of gzipped tar archives. Each file inside each subdirectory of a
 * fixed base directory is read as a tar stream. Every non-directory entry is parsed as a corpus
 * document, and its body, when present, is printed to stdout. A separate helper returns a
 * read-only map of a Pattern's named groups, obtained through reflection.
 */
package edu.cmu.ml.rtw.users.nak.extractors.ppa;

import com.nytlabs.corpus.NYTCorpusDocument;
import com.nytlabs.corpus.NYTCorpusDocumentParser;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class GroupReg {

    public static void main(String[] args) throws FileNotFoundException, IOException{


	NYTCorpusDocumentParser parser = new NYTCorpusDocumentParser();
	
	String mainDir = "/home/exampleuser/data/NYTC/data";

	File[] yearDirs = (new File(mainDir)).listFiles();
	for (File year : yearDirs) {
	    // Every entry of the base directory must be a directory; a plain file there makes
	    // listFiles return null, and this loop then throws NullPointerException.
	    for (File monthtar : year.listFiles()) {
		final TarArchiveInputStream input = new TarArchiveInputStream(
			new GZIPInputStream(new BufferedInputStream(
				new FileInputStream(monthtar))));
		TarArchiveEntry entry = null;
		while ((entry = input.getNextTarEntry()) != null) {
		    if (entry.isDirectory()) {
			continue;
		    }
		    // The buffer is sized from the tar header, and readFully reads exactly that many bytes
		    // of the current entry; the bytes are decoded with the platform default charset.
		    byte[] b = new byte[(int) entry.getSize()];
		    new DataInputStream(input).readFully(b, 0, b.length);

		    NYTCorpusDocument doc  = parser.parseNYTCorpusDocumentString(new String(b));
		    
		    if(doc.getBody() != null)
			 System.out.println(doc.getBody());
		}
		input.close();
	    }
	}

    }

    @SuppressWarnings("unchecked")
    private static Map<String, Integer> getNamedGroups(Pattern regex)
	    throws NoSuchMethodException, SecurityException,
	    IllegalAccessException, IllegalArgumentException,
	    InvocationTargetException {

	// Pattern does not expose its named groups, so read them reflectively
	Method namedGroupsMethod = Pattern.class.getDeclaredMethod("namedGroups");
	namedGroupsMethod.setAccessible(true);

	Map<String, Integer> namedGroups = null;
	namedGroups = (Map<String, Integer>) namedGroupsMethod.invoke(regex);

	if (namedGroups == null) {
	    throw new InternalError();
	}

	// Wrapping the map as unmodifiable keeps callers from altering the map held by the Pattern.
	return Collections.unmodifiableMap(namedGroups);
    }
    
    

}
