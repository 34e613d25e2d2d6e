// Stand-in for edu.cmu.lemurproject.WarcRecord (the ClueWeb WARC reader; no registry serves it):
// one WARC record, i.e. a "WARC/x.y" line, "Name: value" header lines, a blank line and
// Content-Length bytes of content.
package edu.cmu.lemurproject;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class WarcRecord {
    private String version = "WARC/0.18";
    private final Map<String, String> header = new LinkedHashMap<String, String>();
    private byte[] content = new byte[0];
    private String warcFilePath = "";

    /** Reads one line (without its line end), or null at end of input. */
    private static String readLine(DataInput in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (true) {
            int b;
            try {
                b = in.readUnsignedByte();
            } catch (EOFException e) {
                if (line.size() == 0) return null;
                break;
            }
            if (b == '\n') break;
            line.write(b);
        }
        String s = new String(line.toByteArray(), StandardCharsets.UTF_8);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    /** Returns the next record of the stream, or null when no record is left. */
    public static WarcRecord readNextWarcRecord(DataInput in) throws IOException {
        String line;
        do {
            line = readLine(in);
            if (line == null) return null;
        } while (!line.startsWith("WARC/"));
        WarcRecord r = new WarcRecord();
        r.version = line.trim();
        while ((line = readLine(in)) != null && line.trim().length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0) r.header.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        String length = r.getHeaderMetadataItem("Content-Length");
        r.content = new byte[length == null ? 0 : Integer.parseInt(length)];
        in.readFully(r.content);
        return r;
    }

    public String getHeaderMetadataItem(String name) {
        return header.get(name);
    }

    public String getHeaderRecordType() {
        return header.get("WARC-Type");
    }

    public byte[] getContent() {
        return content;
    }

    public String getContentUTF8() {
        return new String(content, StandardCharsets.UTF_8);
    }

    public String getWarcFilePath() {
        return warcFilePath;
    }

    public void setWarcFilePath(String path) {
        warcFilePath = path;
    }

    private String headerString() {
        StringBuilder sb = new StringBuilder(version).append('\n');
        for (Map.Entry<String, String> e : header.entrySet()) sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
        return sb.append('\n').toString();
    }

    /** Writes the record in WARC form. */
    public void write(DataOutput out) throws IOException {
        out.write(headerString().getBytes(StandardCharsets.UTF_8));
        out.write(content);
        out.write("\n\n".getBytes(StandardCharsets.UTF_8));
    }

    /** The record in WARC form, content read as UTF-8. */
    public String toString() {
        return headerString() + getContentUTF8() + "\n";
    }
}
