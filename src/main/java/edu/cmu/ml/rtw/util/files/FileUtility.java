package edu.cmu.ml.rtw.util.files;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * Static file helpers.  Text is UTF-8; a file named "*.gz" is read decompressed.  I/O errors
 * become RuntimeExceptions naming the file.
 */
public class FileUtility {
    private static final Logger log = Logger.getLogger(FileUtility.class);

    /** The lines of a file, without their line ends. */
    public static List<String> readFileIntoList(String filename) {
        return readFileIntoList(new File(filename));
    }

    public static List<String> readFileIntoList(File file) {
        List<String> lines = new ArrayList<String>();
        try {
            BufferedReader r = new BufferedFileReader(file);
            try {
                String line;
                while ((line = r.readLine()) != null) lines.add(line);
            } finally {
                r.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Reading " + file, e);
        }
        return lines;
    }

    /** The lines of a stream, read as UTF-8; the stream is closed. */
    public static List<String> readFileIntoList(InputStream is) {
        List<String> lines = new ArrayList<String>();
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            try {
                String line;
                while ((line = r.readLine()) != null) lines.add(line);
            } finally {
                r.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Reading a stream", e);
        }
        return lines;
    }

    /** The lines of a file, leaving out blank lines and lines whose first non-blank is '#'. */
    public static List<String> readFileIntoListWithoutComments(String filename) {
        List<String> lines = new ArrayList<String>();
        for (String line : readFileIntoList(filename)) {
            String t = line.trim();
            if (t.length() > 0 && !t.startsWith("#")) lines.add(line);
        }
        return lines;
    }

    /** The whole file as one string, line ends kept. */
    public static String readFileIntoString(String filename) {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader r = new BufferedFileReader(filename);
            try {
                char[] buf = new char[8192];
                int n;
                while ((n = r.read(buf)) > 0) sb.append(buf, 0, n);
            } finally {
                r.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Reading " + filename, e);
        }
        return sb.toString();
    }

    /** Next line of a tab-separated file split at its tabs (empty fields kept), a field in double
     * quotes (as SQLFeedbackToSS writes them) without its quotes; null at the end. */
    public static String[] readTSVRow(BufferedReader reader) throws IOException {
        String line = reader.readLine();
        if (line == null) return null;
        String[] cols = line.split("\t", -1);
        for (int i = 0; i < cols.length; i++)
            if (cols[i].length() > 1 && cols[i].startsWith("\"") && cols[i].endsWith("\""))
                cols[i] = cols[i].substring(1, cols[i].length() - 1).replace("\\\"", "\"");
        return cols;
    }

    /** Writes each element's toString() as a line, replacing the file. */
    public static void writeListToFile(List<?> lines, String filename) {
        writeListToFile(lines, new File(filename));
    }

    public static void writeListToFile(List<?> lines, File file) {
        try {
            Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
            try {
                for (Object line : lines) {
                    w.write(String.valueOf(line));
                    w.write('\n');
                }
            } finally {
                w.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Writing " + file, e);
        }
    }

    /** Writes s as the whole content of the file. */
    public static void writeStringToFile(String s, String filename) {
        write(s, filename, false);
    }

    /** Appends line and a line end to the file, creating it if needed. */
    public static void appendLine(String line, String filename) {
        write(line + "\n", filename, true);
    }

    protected static synchronized void write(String s, String filename, boolean append) {
        try {
            Writer w = new OutputStreamWriter(new FileOutputStream(filename, append), "UTF-8");
            try {
                w.write(s);
            } finally {
                w.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Writing " + filename, e);
        }
    }

    public static void copyFile(String src, String dst) {
        copyFile(new File(src), new File(dst));
    }

    /** Copies src over dst. */
    public static void copyFile(File src, File dst) {
        try {
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException("Copying " + src + " to " + dst, e);
        }
    }

    /** Copies the tree under src into dst (created if needed). */
    public static void copyDirectory(File src, File dst) {
        if (src.isDirectory()) {
            dst.mkdirs();
            String[] names = src.list();
            if (names == null) throw new RuntimeException("Cannot list " + src);
            for (String name : names) copyDirectory(new File(src, name), new File(dst, name));
        } else {
            copyFile(src, dst);
        }
    }

    /** Deletes a file or a directory with everything under it; true if it is gone. */
    public static boolean deleteDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File c : children) {
                if (c.isDirectory() && !Files.isSymbolicLink(c.toPath())) deleteDirectory(c);
                else c.delete();
            }
        }
        return dir.delete() || !dir.exists();
    }

    public static boolean deleteDirectory(String dir) {
        return deleteDirectory(new File(dir));
    }

    /** Deletes the file if it is there; true if it is gone. */
    public static boolean deleteFile(String filename) {
        File f = new File(filename);
        return f.delete() || !f.exists();
    }

    /**
     * Full path of the executable program name, from the directories of $PATH (then /bin and
     * /usr/bin).  Throws if none is found.
     */
    public static String findBinary(String name) {
        List<String> dirs = new ArrayList<String>();
        String path = System.getenv("PATH");
        if (path != null) for (String d : path.split(File.pathSeparator)) dirs.add(d);
        dirs.add("/bin");
        dirs.add("/usr/bin");
        for (String d : dirs) {
            File f = new File(d, name);
            if (f.isFile() && f.canExecute()) return f.getAbsolutePath();
        }
        throw new RuntimeException("Unable to find the program \"" + name + "\" on the PATH");
    }

    /**
     * Zips the files named in files (paths relative to dir) into zipFile; the entries are named
     * by those relative paths.
     */
    public static void createZipFile(String dir, String[] files, String zipFile) {
        try {
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
            try {
                java.util.Set<String> added = new java.util.HashSet<String>();
                for (String name : files) {
                    name = name.trim();
                    // A listed file that is missing or listed twice is left out (drivers add
                    // label files that the required-files lists may already name).
                    if (name.length() == 0 || !new File(dir, name).exists() || !added.add(name)) continue;
                    addToZip(zos, new File(dir, name), name);
                }
            } finally {
                zos.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Creating " + zipFile, e);
        }
    }

    public static void createZipFile(String dir, String[] files, File zipFile) {
        createZipFile(dir, files, zipFile.getPath());
    }

    protected static void addToZip(ZipOutputStream zos, File f, String entryName) throws IOException {
        if (f.isDirectory()) {
            String[] names = f.list();
            if (names == null) throw new IOException("Cannot list " + f);
            for (String n : names) addToZip(zos, new File(f, n), entryName + "/" + n);
            return;
        }
        zos.putNextEntry(new ZipEntry(entryName));
        InputStream is = new FileInputStream(f);
        try {
            copy(is, zos);
        } finally {
            is.close();
        }
        zos.closeEntry();
    }

    /**
     * Unpacks a.b/c.zip into the directory a.b/c (its path without ".zip"), the way an archive of
     * the Hadoop distributed cache is unpacked; returns that directory.
     */
    public static File unZip(String zipFile) {
        File dir = new File(zipFile.replaceAll("\\.zip$", ""));
        try {
            ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
            try {
                ZipEntry e;
                while ((e = zis.getNextEntry()) != null) {
                    File f = new File(dir, e.getName());
                    if (!f.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath()))
                        throw new IOException("Entry outside of target dir: " + e.getName());
                    if (e.isDirectory()) {
                        f.mkdirs();
                        continue;
                    }
                    f.getParentFile().mkdirs();
                    OutputStream os = new FileOutputStream(f);
                    try {
                        copy(zis, os);
                    } finally {
                        os.close();
                    }
                }
            } finally {
                zis.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Unzipping " + zipFile, e);
        }
        return dir;
    }

    /**
     * Gzips src into dst in a new thread, at the given compression level (1 fast .. 9 best),
     * deleting src afterwards when deleteSrc is set.  Returns the started thread.
     */
    public static Thread gzipInThread(final String src, final String dst, final boolean deleteSrc,
            final int level) {
        Thread t = new Thread("gzip " + src) {
            public void run() {
                try {
                    InputStream is = new FileInputStream(src);
                    try {
                        OutputStream os = new GZIPOutputStream(new FileOutputStream(dst)) {
                            { def.setLevel(level); }
                        };
                        try {
                            copy(is, os);
                        } finally {
                            os.close();
                        }
                    } finally {
                        is.close();
                    }
                    if (deleteSrc && !new File(src).delete())
                        log.warn("Unable to delete " + src + " after compressing it");
                } catch (IOException e) {
                    log.error("Unable to gzip " + src + " to " + dst, e);
                }
            }
        };
        t.start();
        return t;
    }

    protected static void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buf = new byte[65536];
        int n;
        while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
    }
}
