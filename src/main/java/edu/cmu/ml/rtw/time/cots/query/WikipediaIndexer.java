/*
 * Builds a Lucene index from Wikipedia XML dump files. BuildIndex loads the OpenNLP models into
 * the shared textProcessor, optionally loads a set of allowed titles and opens the IndexWriter. It
 * then walks the matching input files and calls closeIndex. Each file is read line by line and cut
 * into page chunks. Each chunk is parsed with Jsoup, its wiki text is turned into plain text,
 * split into sentences and tagged. It is then added as one document with a stored id, a searchable
 * title and a stored tagged text. Failures on a file or a page are logged and skipped, so one bad
 * page does not stop the run.
 */
package edu.cmu.ml.rtw.time.cots.query;

import edu.cmu.ml.rtw.nlp.OpenNLPProcessor;
import edu.cmu.ml.rtw.nlp.Stemmer;
import edu.cmu.ml.rtw.time.utils.IoUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WikipediaIndexer {

  /**
   * Opened by IndexInitializer, used by both indexing methods and closed by closeIndex, so the
   * indexing methods need BuildIndex to have opened it first.
   */
  private IndexWriter writer;

  /**
   * Static and reassigned on every BuildIndex call; page indexing calls it without a null check.
   */
  private static OpenNLPProcessor textProcessor = null;

  /**
   * Field names shared with WikipediaIndexLookup, which reads the same stored fields.
   */
  public class WikipediaPageFields {
    public static final String docId = "doc_id";
    public static final String title = "title";
    public static final String text = "text";
  }

  /**
   * Titles after whitespace normalisation; it is consulted only when filterPages is true.
   */
  HashSet<String> pagesToIndex = null;

  private boolean filterPages = false;
  
  private static Logger log = Logger.getLogger(WikipediaIndexer.class);
  
  public void BuildIndex(String inputDir, String inputFileNamePat, String filterPageListFile, String outputDir) {
    textProcessor = new OpenNLPProcessor("data/nlp/opennlp.models/en-sent.bin",
            "data/nlp/opennlp.models/en-token.bin",
            "data/nlp/opennlp.models/en-chunker.bin",
            "data/nlp/opennlp.models/en-pos-maxent.bin");

    // The literal NONE turns off filtering; any other value is read as a file with one title per
    // line, and duplicate lines collapse in the set.
    if (!filterPageListFile.equals("NONE")) {
      filterPages = true;
      pagesToIndex = new HashSet<String>();
      ArrayList<String> pages = IoUtil.LoadFile(filterPageListFile);
      for (String pg : pages) {
        pagesToIndex.add(pg);
      }
      log.info("Total pages to index: " + pagesToIndex.size());
    } else {
      filterPages = false;
    }
    long startTime = System.currentTimeMillis();
    try {
      // Without a writer nothing can be indexed, so this exits with -1.
      IndexInitializer(outputDir);
    } catch (Exception ex) {
      log.info("Cannot create index..." + ex.getMessage());
      ex.printStackTrace();
      System.exit(-1);
    }
    ArrayList<File> fileList = GetFileList(inputDir, inputFileNamePat);
    log.info("Total files to index: " + fileList.size());
    for (int fi = 0; fi < fileList.size(); fi++) {
      log.info("Going to index file: " + fileList.get(fi).getName());
      // A failure on one file is logged and the loop moves on to the next file.
      try {
        indexSingleFileBestEffortParsing(fileList.get(fi));
      } catch (Exception e) {
        log.info("Error indexing " + fileList.get(fi).getName() + 
                " : " + e.getMessage());
      }
    }
    try {
      closeIndex();
    } catch (IOException ioe) {
      log.info(ioe.getMessage());
      ioe.printStackTrace();
    }
    long endTime = System.currentTimeMillis();
    log.info("Total indexing time: (msec) " + (endTime - startTime));
  }

  /**
   * Looks one level deep: each entry of inputDir is kept if its whole name matches the regex, and
   * if it is a directory, its direct children that match are kept too.
   */
  private ArrayList<File> GetFileList(String inputDir, String inputFileNamePat) {
      File dir = new File(inputDir);
      FileFilter fileFilter = new RegexFileFilter(inputFileNamePat);
      String[] dirList = dir.list();
      ArrayList<File> fileList = new ArrayList<File>();
      for (int di = 0; di < dirList.length; di++) {
        if (dirList[di] == ".") {
          continue;
        }
        if (dirList[di] == "..") {
          continue;
        }
        File d = new File(inputDir + "/" + dirList[di]);
        if (d != null) {
          if (d.getName().matches(inputFileNamePat)) {
            fileList.add(d);
          }
          // listFiles returns null for plain files, so only directories contribute children here.
          if (d.listFiles(fileFilter) != null) {
            for (File f : d.listFiles(fileFilter)) {
              fileList.add(f);
            }
          }
        }
      }
      return fileList;
  }

  private void IndexInitializer(String indexDir) throws IOException {
        FSDirectory dir = FSDirectory.open(new File(indexDir));

        StandardAnalyzer analyzer =
            new StandardAnalyzer(Version.LUCENE_CURRENT, new HashSet<String>());
        IndexWriterConfig conf = 
                new IndexWriterConfig(Version.LUCENE_CURRENT, analyzer);
        // Waits up to 60 seconds for the index write lock before the IndexWriter constructor
        // fails.
        conf.setWriteLockTimeout(60000);
        log.info("Going to create index ...");
        writer = new IndexWriter(dir, conf);
        log.info("Done creating index ...");
  }

  public void indexSingleFileBestEffortParsing(File file) throws IOException
  {
    // The document count before and after the file gives the per-file total logged below.
    int originalNumDocs = writer.numDocs();
    try {
      BufferedReader br = 
        new BufferedReader(new InputStreamReader(
              new FileInputStream(file)));
      String line = "";
      int pagesProcessed = 0;
      StringBuffer sb = new StringBuffer();
      try {
      while ((line = br.readLine()) != null) {
        line = line.trim();
        // Starting a page discards whatever was buffered, such as the dump's header lines, so only
        // page text reaches the parser.
        if (line.startsWith("<page>")) {
          if (sb.length() > 0) {
            sb.delete(0, sb.length());
          }
        }
        sb.append(line).append("\n");
        // A page spanning 40 lines is indexed as one 40-line chunk, and the buffer is then cleared
        // for the next page.
        if (line.startsWith("</page>")) {
          if (sb.length() > 0) {
            pagesProcessed++;
            if (pagesProcessed % 1000 == 0) {
              log.info("Total pages processed: " + pagesProcessed + " Indexed: " + writer.numDocs());
            }
            indexSingleFileBestEffortParsing(sb);
            sb.delete(0, sb.length());
          }
        }
      }
      } finally {
        br.close();
      }
      // Text left after the last closing page tag is still handed to the parser, so a final page
      // that is cut off before its closing tag can still be indexed.
      if (sb.length() > 0) {
        indexSingleFileBestEffortParsing(sb);
        sb.delete(0, sb.length());
      }

      int newNumDocs = writer.numDocs();
      log.info("***********************");
      log.info("Total " + (newNumDocs - originalNumDocs) + 
              " docs added from file " + file.getName());
      log.info("***********************");
    } catch (Exception e) {
      log.info("Could not add file: " + file.getName());
      log.info(e.toString());
      log.info(e.getMessage() + " " + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Expects a chunk holding page elements and reads each page's direct id, title and revision
   * children. A title outside the filter returns from the whole method, so any later pages in the
   * same chunk are skipped too.
   */
  public void indexSingleFileBestEffortParsing(StringBuffer sb)
      throws IOException {
    try {
      String inpText = sb.toString();
      org.jsoup.nodes.Document doc = Jsoup.parse(inpText);
      Elements docs = doc.getElementsByTag("page");
      for (Element pg : docs) {
        String docId = "", wikiText = "", title = "";
        Elements fields = pg.children();
        for (Element f : fields) {
          if (f.nodeName().equals("id")) {
            docId = f.text();
          }
          if (f.nodeName().equals("title")) {
            // Collapses line breaks and runs of spaces, so a title written as A, a newline, two
            // spaces and then B becomes "A B".
            title = 
              f.text().replaceAll("\\n", " ").replaceAll(" [ ]*", " ").trim();
            if (filterPages == true && !pagesToIndex.contains(title)) {
              return;
            }
          }
          if (f.nodeName().equals("revision")) {
            Elements revFields = f.children();
            for (Element rf : revFields) {
              // Only the first text child of the revision is used.
              if (rf.nodeName().equals("text")) {
                wikiText = 
                  rf.text().replaceAll("\\n", " ").replaceAll(" [ ]*", " ").trim();
                break;
              }
            }
          }
        }
        String plainText = WikiToTextConverter.convert(wikiText);

        // Sentences are joined with tabs in tb, and tokens within a sentence with single spaces.
        List<String> sents = textProcessor.detectSentences(plainText);
        StringBuffer tb = new StringBuffer();
        for (String s : sents) {
          if (tb.length() > 0) {
            tb.append("\t");
          }
          // Truncate long sentences
          if (s.length() > 1000) {
            // Sentences are cut to 1000 characters before tagging.
            s = s.substring(0, 1000);
          }
          String tagSent = textProcessor.tagSentence(s);
          StringBuffer tokStemPos = new StringBuffer();
          String[] toks = tagSent.split(" ");
          for (String t : toks) {
            // The split is at the last slash, so a token such as 1/2 tagged CD keeps its inner
            // slash in the first part.
            ArrayList<String> parts = SplitIntoTwo(t, "/");
            if (parts.size() != 2) {
              log.info("Incorrect number of fields: " + t + " " + parts.size());
            }
            tokStemPos.append(" ");
            // Each token is written as the word, its stem and its tag joined by slashes.
            tokStemPos.append(parts.get(0) + "/" + Stemmer.Stem(parts.get(0)) + "/" + parts.get(1));
          }
          tb.append(tokStemPos.toString().trim());
        }
        String taggedPlainText = tb.toString().trim();  
        
        org.apache.lucene.document.Document idxDoc = 
          new org.apache.lucene.document.Document();
        // Only the title is analyzed and searchable; id and text are stored for retrieval only.
        idxDoc.add(new Field(WikipediaPageFields.docId, docId,
            Field.Store.YES, Field.Index.NO));
        idxDoc.add(new Field(WikipediaPageFields.title, title,
            Field.Store.YES, Field.Index.ANALYZED));
        idxDoc.add(new Field(WikipediaPageFields.text,
                taggedPlainText.toString(),
            Field.Store.YES, Field.Index.NO));
        log.info("Going to write doc to index: " + title);
        writer.addDocument(idxDoc);
        tb.delete(0, tb.length());
      }
    } catch (Exception e) {
      log.info("Could not add page!");
      log.info(e.toString());
      log.info(e.getMessage() + " " + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Splits on every delimiter, keeping trailing empty fields, then rejoins all fields except the
   * last as the first part and uses the last field as the second, so a/b/NN gives a/b and NN. An
   * input with no delimiter yields two empty strings.
   */
  private static ArrayList<String> SplitIntoTwo(String inp, String delim) {
    String[] fields = inp.split(delim, -1);
    ArrayList<String> retList = new ArrayList<String>();
    if (fields.length >= 1) {
      StringBuffer sb = new StringBuffer();
      for (int fi = 0; fi < (fields.length - 1); fi++) {
        if (fi > 0) {
          sb.append(delim);
        }
        sb.append(fields[fi]);
      }
      retList.add(sb.toString().trim());
      if (fields.length >= 2) {
        retList.add(fields[fields.length-1]);
      } else {
        retList.add("");
      }
    } else {
      retList.add("");
      retList.add("");
    }
    return retList;
  }

  /**
   * Merges segments before closing; the close sits in finally so the writer and its lock are
   * released even if the merge fails.
   */
  public void closeIndex() throws IOException {
    try {
      writer.optimize();
    } finally {
      writer.close();
    }
  }

  public static void main(String args[])
  {
    // Arguments are the output index directory, input directory, file-name regex and title list
    // file, or NONE to index every page.
    if (args.length != 4) {
      log.info("Invalid Arguments!");
      log.info("index_output_dir input_file_directory " +
            "input_file_regex_pattern");
      log.info("Example usage: wiki_lucene_idx /home/jdoe/research/data/wikipedia_3.7 enwiki-latest-pages-articles_11282011.xml page_list_file");
      System.exit(-1);
    }
    String outputDir = args[0];
    String inputDir = args[1];
    String inputFileNamePat = args[2];
    String pageListFile = args[3];

    log.info("output dir: " + outputDir);
    log.info("input dir: " + inputDir);
    log.info("file pattern: " + inputFileNamePat);
    log.info("entity list file: " + pageListFile);
    WikipediaIndexer li = new WikipediaIndexer();
    li.BuildIndex(inputDir, inputFileNamePat, pageListFile, outputDir);
  }
}
