package edu.cmu.ml.rtw.kbp2013.sf;

import edu.cmu.ml.rtw.time.utils.IoUtil;
import edu.cmu.ml.rtw.util.Properties;

import java.util.ArrayList;
import java.util.HashMap;

import org.jfree.util.Log;

/**
 * Reads a tab separated meta data file for each slot, and provides a quick interface to extract slot meta data.
 */
public class SFSlotMetadataManager
{
		/*
		 *  predicate arg1_stanford 	    arg2_stanford 		arg1_nell     		 arg2_nell		       	arg1POS arg2POS 	isFunctional	inverseSlotName avgCount maxCount
		 */
	HashMap<String, SFSlot> name2SlotMap = null;
	
	
	public SFSlotMetadataManager(Properties p)
	{
		String metadataFilename = p.get("predicateMetadataFilename");

		ArrayList<String> entries = IoUtil.LoadFile(metadataFilename);
		for(String entry: entries)
		{
			try{
				// Header rows starting with PREDICATE, # comment lines and blank lines are
				// skipped.
				if(entry.startsWith("PREDICATE") || entry.startsWith("#") || entry.trim().length() == 0)
					continue;
				// A row needs at least 11 tab-separated fields, and extra fields are ignored. A
				// short row or a non-integer count aborts the whole load, and the error names the
				// row.
				String[] fields = entry.split("\t");
				SFSlot s = new SFSlot(fields[0],
						 fields[1], fields[2], fields[3],
						 fields[4], fields[5],
						 fields[6], fields[7], fields[8],
						 Integer.parseInt(fields[9]), Integer.parseInt(fields[10]));
				if(name2SlotMap == null)
					name2SlotMap = new HashMap<String, SFSlot>();
				// A repeated slot name replaces the earlier row.
				name2SlotMap.put(s.getSlotName(), s);
			}
			catch(Exception e)
			{
				throw new RuntimeException("For line: " + entry, e);
			}
		}
		// The map is created only at the first slot row, so the file must hold at least one.
		Log.info("Total " + name2SlotMap.size() + " slot metdata loaded from " + metadataFilename);
	}
	
	
	public boolean isPresent(String slotName)
	{
		return name2SlotMap.containsKey(slotName);
	}
	
	public SFSlot getSlot(String slotName)
	{
		return name2SlotMap.get(slotName);
	}
	
}
