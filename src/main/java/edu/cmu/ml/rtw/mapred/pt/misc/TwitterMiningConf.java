package edu.cmu.ml.rtw.mapred.pt.misc;

import edu.cmu.ml.rtw.util.Properties;

/**
 * Paths of a pattern-mining run: the tagged input, the job output and the context seed file. They
 * are read from edu.cmu.ml.rtw.mapred.pt.misc.TwitterMiningConf.properties (inputPath, outputPath,
 * contextPath).
 */
public class TwitterMiningConf
{
	private final Properties properties = Properties.loadFromClassName(TwitterMiningConf.class.getName());

	public String getInputPath()
	{
		return properties.getProperty("inputPath");
	}

	public String getOutputPath()
	{
		return properties.getProperty("outputPath");
	}

	public String getContextPath()
	{
		return properties.getProperty("contextPath");
	}
}
