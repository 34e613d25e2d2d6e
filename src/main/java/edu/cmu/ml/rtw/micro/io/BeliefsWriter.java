package edu.cmu.ml.rtw.micro.io;

import edu.cmu.ml.rtw.micro.main.MicroReaderResult;
import edu.cmu.ml.rtw.util.Properties;

/**
 * Interface for converting beliefs to a printable string
 */
public interface BeliefsWriter {
	
	/**
	 * Reads this writer's settings from the properties.
	 */
	public void init(Properties p);

	/**
	 * Renders one whole result as a single printable string.
	 */
	public String writeBeliefs(MicroReaderResult mrr);
}
