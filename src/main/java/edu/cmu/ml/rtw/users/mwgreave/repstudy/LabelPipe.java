package edu.cmu.ml.rtw.users.mwgreave.repstudy;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.Alphabet;
import cc.mallet.types.Instance;

import com.google.common.collect.HashMultimap;

import edu.cmu.ml.rtw.users.mwgreave.util.WSpace;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Provides a pipe that takes a Name as the Instance
 * and sets one or more labels as the instance's target.
 * 
 * All Names must appear in the labeling in order to be properly added to the Instance.
 *
 * NOTE: Currently pipe will add an empty label set to the target of an instance that 
 *       cannot be found
 *    
 * NOTE: unsure how this interacts with heiararchical categories
 */
public class LabelPipe extends Pipe
{

	private static final long serialVersionUID = 1L;
	protected Logger log =Logger.getLogger(LabelPipe.class);

  public static final Set<String> UNLABELED = new HashSet<String>();
  protected HashMultimap<String, String> labeling;

	public LabelPipe(HashMultimap<String, String> labeling)
	{
			this(labeling, null);
	}

  public LabelPipe(HashMultimap<String, String> labeling, Alphabet dataDict)
	{
		super(dataDict, null);
		this.labeling = labeling;
		log.setLevel((Level) Priority.INFO);
	}

	@Override
	public Instance pipe(Instance carrier)
	{
		// Every instance needs a name, since it is the lookup key. A null instance or name stops
		// the pipe with an exception.
		if (carrier == null || carrier.getName() == null) {
			String err = "LabelPipe[pipe] input instance is garbage!\n" + carrier;
					log.fatal(err);
					throw new RuntimeException(err);
		}

		String name = (String) carrier.getName();
    		// HashMultimap.get never returns null. An unknown name gets an empty set, so the
    		// instance ends up with an empty target rather than failing.
    		Set<String> labels = labeling.get(name);
		carrier.setTarget(labels);
		// Logged at info for every instance.
		log.info("LabelPipe[pipe] set instance with \"" + carrier.getName().toString() + "\" as an example of \"" + WSpace.setToString(labels) + "\"");
		return carrier;
	}
}
