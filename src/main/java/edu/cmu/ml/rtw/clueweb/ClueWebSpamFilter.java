/*
 * Splits ClueWeb WARC files by spam score, running one task per top-level directory on a pool of
 * worker threads. main queues a SpamFilterInfo for each directory in a ClueWebChunkQueue, and
 * FilterThreadLauncher starts a ThreadController that hands tasks to SpamFilterThread workers.
 * Each worker loads its directory's scores, then rewrites every WARC file, keeping non-spam
 * responses and all non-response records, and writes spam target URIs to a separate gzipped list.
 * main sleeps until finishedAll() has been called on the launcher.
 */
package edu.cmu.ml.rtw.clueweb;

import edu.cmu.lemurproject.WarcHTMLResponseRecord;
import edu.cmu.lemurproject.WarcRecord;

import ie.moguntia.threads.ControllableThread;
import ie.moguntia.threads.MessageReceiver;
import ie.moguntia.threads.Queue;
import ie.moguntia.threads.ThreadController;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.LinkedList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;
import org.speedblue.util.Trie;

public class ClueWebSpamFilter {

	private static Logger log = Logger.getLogger(ClueWebSpamFilter.class);

	/**
	 * Paths for one task: input directory, gzipped score file, output directory and gzipped
	 * spam-URL file.
	 */
	public static class SpamFilterInfo {
		String inputWarcFilesDir;
		String spamScoresFile;
		String outputWarcFilesDir;
		String spamURLsFile;

		public SpamFilterInfo(String inputWarcFilesDir, String spamScoresFile,
				String outputWarcFilesDir, String spamURLsFile) {
			this.inputWarcFilesDir = inputWarcFilesDir;
			this.spamScoresFile = spamScoresFile;
			this.outputWarcFilesDir = outputWarcFilesDir;
			this.spamURLsFile = spamURLsFile;
		}
	}

	public static class SpamFilterThread extends ControllableThread {
		public void process(Object o) {
			SpamFilterInfo sfi = (SpamFilterInfo) o;

			try {
				// Maps TREC ids to integer scores; it is rebuilt per task, so each worker holds
				// only its own directory's scores.
				Trie spamScoresTrie = new Trie(36000);

				GZIPInputStream gzInputStream1 = new GZIPInputStream(
						new FileInputStream(sfi.spamScoresFile));
				BufferedReader br = new BufferedReader(new InputStreamReader(
						gzInputStream1));
				String line = "";
				double sum = 0.0;
				double numLines = 0.0;
				while ((line = br.readLine()) != null) {
					// Each score line is a score then an id separated by whitespace, e.g. "23
					// clueweb09-en0001-01-00206"; a line with fewer than two fields throws and
					// ends the task.
					String[] parts = line.split("\\s+");
					int score = Integer.parseInt(parts[0]);
					String id = parts[1];
					sum += score;
					spamScoresTrie.setEntry(id, score);
					numLines += 1.0;
				}
				br.close();

				System.out.println(numLines
						+ " spam scores loaded by thread " + this.id);

				GZIPOutputStream gzOutputStream2 = new GZIPOutputStream(
						new FileOutputStream(sfi.spamURLsFile));
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
						gzOutputStream2));

				int totalRecords = 0;
				int spamRecords = 0;
				int nonSpamRecords = 0;

				File dir = new File(sfi.inputWarcFilesDir);
				File outDir = new File(sfi.outputWarcFilesDir);
				outDir.mkdirs();

				// Each input file yields a gzipped output file with the same name in the output
				// directory.
				for (String file : dir.list()) {
					GZIPOutputStream gzOutputStream = new GZIPOutputStream(
							new FileOutputStream(sfi.outputWarcFilesDir + "/"
									+ file));
					BufferedWriter bw1 = new BufferedWriter(
							new OutputStreamWriter(gzOutputStream));
					GZIPInputStream gzInputStream = new GZIPInputStream(
							new FileInputStream(sfi.inputWarcFilesDir + "/"
									+ file));
					DataInputStream inStream = new DataInputStream(
							gzInputStream);

					WarcRecord thisWarcRecord;
					while ((thisWarcRecord = WarcRecord
							.readNextWarcRecord(inStream)) != null) {
						if (thisWarcRecord.getHeaderRecordType().equals(
								"response")) {
							totalRecords++;

							WarcHTMLResponseRecord htmlRecord = new WarcHTMLResponseRecord(
									thisWarcRecord);
							String thisTRECID = htmlRecord.getTargetTrecID();
							String thisTargetURI = htmlRecord.getTargetURI();

							int res = spamScoresTrie.getEntry(thisTRECID);

							// A result below -1 skips the record entirely: it is counted in
							// totalRecords but goes to neither output.
							if (res < -1) {
								continue;
							}
							//documents with a score > 70 are treated as not spam
							if (res > 70) /* document is not spam */
							{
								// Example: score 71 copies the full record to the output WARC;
								// score 70 or lower only writes its target URI to the spam list.
								nonSpamRecords++;
								bw1.write(thisWarcRecord.toString());
								bw1.write("\n");
							} else {
								spamRecords++;
								bw.write(thisTargetURI);
								bw.write("\n");
							}
						} else // write all non-response records
						{
							// Non-response records are copied unconditionally and are not counted.
							bw1.write(thisWarcRecord.toString());
							bw1.write("\n");
						}
					}
					bw1.close();
					inStream.close();
					log.info("Finished: " + sfi.outputWarcFilesDir + "/" + file);
				}

				bw.close();

				System.out.println("Thread " + this.id + " total records: "
						+ totalRecords);
				System.out.println("Thread " + this.id + " non-spam records: "
						+ nonSpamRecords);
				System.out.println("Thread " + this.id + " spam records: "
						+ spamRecords);
			} catch (Exception e) {
				e.printStackTrace();
				log.error(e.toString());
			}

			// Reached whether or not the try block threw, so the finish message is sent for failed
			// tasks too.
			mr.receiveMessage(sfi, id);
		}
	}

	public static class FilterThreadLauncher implements MessageReceiver {
		/**
		 * Set only through finishedAll(); main polls it.
		 */
		boolean finishedAll = false;

		public FilterThreadLauncher(Queue q, int maxThreads)
				throws InstantiationException, IllegalAccessException {
			// Passes this object as the MessageReceiver, so the callbacks below land here; the
			// controller itself is not kept.
			new ThreadController(SpamFilterThread.class, maxThreads, 1, q, 0,
					this);
		}

		public void finishedAll() {
			finishedAll = true;
		}

		public void receiveMessage(Object o, int threadId) {
			if (o != null) {
				SpamFilterInfo sfi = (SpamFilterInfo) o;
				System.out.println(sfi.inputWarcFilesDir + " finished");
			}
		}

		public void finished(int threadId) {
		}

		public boolean getFinishedAll() {
			return finishedAll;
		}
	}

	public static class ClueWebChunkQueue implements Queue {

		LinkedList<SpamFilterInfo> queue = new LinkedList<SpamFilterInfo>();

		public int getQueueSize() {
			return queue.size();
		}

		/**
		 * pop and push are synchronized so worker threads can take tasks concurrently; an empty
		 * queue yields null rather than blocking.
		 */
		public synchronized Object pop() {
			if (queue.size() == 0) {
				return null;
			}

			return queue.removeFirst();
		}

		public synchronized boolean push(Object o) {
			SpamFilterInfo sfi = (SpamFilterInfo) o;
			queue.addLast(sfi);
			return true;
		}

		public synchronized void clear() {
			queue.clear();
		}
	}

	public static void main(String[] args) throws Exception {
		String usage = "ClueWebSpamFilter <ClueWebDir> <spamScoresDir> <outputDirName> <numThreads>\n"
				+ "     - Input WARC files are searched for recursively inside <ClueWebDir>\n"
				+ "     - <spamScoresFile> should be a gzipped file\n";
		if (args.length != 4) {
			System.err.println(usage);
			System.exit(1);
		}
		String clueWebDir = args[0];
		String spamScoresDir = args[1];
		String outputDirName = args[2];
		int numThreads = Integer.parseInt(args[3]);

		new File(outputDirName).mkdirs();
		File d = new File(clueWebDir);
		Queue q = new ClueWebChunkQueue();
		// One task per entry of ClueWebDir; the score file is expected at
		// <spamScoresDir>/<entry>.spam-scores.gz, the name SpamScoreSplitter writes, e.g.
		// en0001.spam-scores.gz.
		for (String file : d.list()) {
			q.push(new SpamFilterInfo(clueWebDir + "/" + file, spamScoresDir
					+ "/" + file + ".spam-scores.gz", outputDirName + "/"
					+ file, outputDirName + "/" + file + ".spam-urls.gz"));
		}
		FilterThreadLauncher ftl = new FilterThreadLauncher(q, numThreads);
		// Waits in one-second steps; the program ends only after finishedAll() has been called.
		while (!ftl.getFinishedAll()) {
			Thread.sleep(1000);
		}

		System.out.println("All Done!");
	}

}
