/*
 * Fetches a URL over the network and hands back its whole body as one UTF-8 string.
 */
package edu.cmu.ml.rtw.micro.openeval;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class HTTPRequest {

	/** GETs the url and returns the body, lines joined with "\n". */
	public static String getUrl(String url) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"));
		StringBuilder sb = new StringBuilder();
		try {
		String line;
		while ((line = in.readLine()) != null) {
			if (sb.length() > 0)
				sb.append("\n");
			sb.append(line);
		}
		} finally {
			// Closing in finally releases the connection's stream even when a read fails.
			in.close();
		}
		return sb.toString();
	}
}
