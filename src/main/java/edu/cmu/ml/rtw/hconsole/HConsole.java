package edu.cmu.ml.rtw.hconsole;

import edu.cmu.ml.rtw.kb.KBfromTextFile;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.RTWPutValueCommand;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.TheoCommand;
import edu.cmu.ml.rtw.kb.TheoCommandOutputStream;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/************************************************************
 * The basic idea is that this class outputs to a knowledge base and
 * a set of theo commands. It is NOT a proper TinkerToy and must not
 * be run as one.
 * 
 ************************************************************/
public class HConsole extends TheoKBInternal implements TinkerToy {
	static final Logger log = Logger.getLogger(HConsole.class);

	/************************************************************
	 * This modified class instance is so that we can override the
	 * KB location and the stream position to pass it the command
	 * that we want to split, without having to expose these to
	 * whoever calls HConsole
	 ************************************************************/
	class OurTTS extends TinkerToyServices {
		/**
		 * Created lazily on the first getTheoCommandOutputStream call and cleared by shutdown, so
		 * the next call after a shutdown builds a new one.
		 */
		protected TCOSSplitter splitter;
		
		/************************************************************
		 * Writes each command to the KB and passes it through to the
		 * wrapped stream at the same time.
		 */
		class TCOSSplitter extends TheoCommandOutputStream {
			protected TheoCommandOutputStream wrapped = null;
			
			/**
			 * Sets the TheoCommandOutputStream to wrap and pass commands through
			 */
			public void setWrappedStream(TheoCommandOutputStream tcosToSplit) {
				wrapped = tcosToSplit;
			}
			
			/**
			 * Intercepts a write to write to both KB and the wrapped TCOS
			 */
			@Override
			public void write(TheoCommand cmd) {
				// The KB is updated first, then the command is passed on; a failure in the KB
				// write means the wrapped stream never sees the command.
				KBfromTextFile.kbFromTheoCommand(cmd);
				wrapped.write(cmd);
			}

			/**
			 * @throws RuntimeException Calls to rewind always throw a runtime
			 * 		exception.
			 */
			@Override
			public void rewind() {
				throw new RuntimeException("Cannot rewind the Theo commands "
						+ "file output stream because we've been executing "
						+ "the commands on the fly.");
			}
		}
		
		/**
		 * We need to reset the splitter variable
		 */
		@Override
		public void shutdown() {
			super.shutdown();
			splitter = null;
		}
		
		/**
		 * We wrap the output stream here
		 */
		@Override
		public TheoCommandOutputStream getTheoCommandOutputStream() {
			// Only the first call wraps this stream; later calls return the same splitter even if
			// super hands back a different stream.
			TheoCommandOutputStream tcos = super.getTheoCommandOutputStream();
			if (splitter == null) {
				// Before the first write, the KB handles are closed and repointed at this
				// services' KB location, so kbFromTheoCommand writes there.
				KbManipulation.closeDBs();
				KbManipulation.setDbFilePath(getKBLocation(), false);
				splitter = new TCOSSplitter();
				splitter.setWrappedStream(tcos);
			}
			return splitter;
		}
	}
	
	OurTTS ourTTS = null;
	
	@Override
	protected void checkTTS() {
		// tts is set only through useHConsole, because the public useTinkerToyServices override
		// always throws.
		if (tts == null) {
			throw new RuntimeException("useHConsole needs to have been called");
		}
	}
	
	/**
	 * We don't really make use of this method.
	 */
	@Override
	public void tinkerToyRun(TinkerToyServices tts) throws Exception {
		throw new RuntimeException("This is not a real tinker toy.  "
				+ "Do not run it.");
	}
	
	/************************************************************
	 * Starts using HConsole with the given parameters to use
	 * for communicating with the TinkerToyServices switchboard.
	 * 
	 * @param theoCommandsOutputFile The file to write a summary of what
	 * 	this HConsole instance did in terms of TheoCommands
	 */
	public void useHConsole(int iteration, String kbLocation,
			String runID, String theoCommandsOutputFile, String username) {
		this.username = username;
		if (ourTTS != null) ourTTS.shutdown();
		ourTTS = new OurTTS();
		ourTTS.initialize(iteration, kbLocation, "HConsole", runID, theoCommandsOutputFile,
				this, new HashMap<String, String>());
		// initializeTheo runs only once, however many times useHConsole is called.
		if (!initializedTheo) initializeTheo();
		// Calls the superclass version directly because this class's override always throws.
		super.useTinkerToyServices(ourTTS);
	}
	
	/**
	 * Do whatever superclass deinit, plus shutdown ourTTS
	 */
	@Override
	public void deinitializeTheo() {
		// Requires an earlier useHConsole, since ourTTS is null otherwise. Shutdown runs first so
		// the splitter is cleared before services are released.
		ourTTS.shutdown();
		ourTTS = null;
		// Superclass version, because the override here always throws.
		super.unuseTinkerToyServices();
		super.deinitializeTheo();
	}
	
	/**
	 * Override to enforce certain circumstances
	 * @throws RuntimeException always
	 */
	@Override
	public void useKB(String kbLocation) {
		throw new RuntimeException("useKB may not be used with HConsole");
	}
	
	/**
	 * @throws RuntimeException always
	 */
	@Override
	public void unuseKB() {
		throw new RuntimeException("unuseKB may not be used with HConsole");
	}
	
	/**
	 * @throws RuntimeException always; HConsole uses ourTTS instead
	 */
	@Override
	public void useTinkerToyServices(TinkerToyServices tts) {
		throw new RuntimeException("useTinkerToyServices may not be used with HConsole");
	}

	/**
	 * @throws RuntimeException always
	 */
	@Override
	public void unuseTinkerToyServices() {
		throw new RuntimeException("unuseTinkerToyServices may not be used with HConsole");
	}
	
	String username;
	
	// Puts //////////////////////////////////////////////////

	public void addputValue(String slotAddr, RTWValue value) {
		// Both null means the put carries no source information.
		addputValueGen(slotAddr, value, null, null);
	}

	public void addputValue(String slotAddr, String value) {
		addputValue(slotAddr, KbManipulation.gpe(value));
	}

	/**
	 * The double is boxed to a non-null Double, so sourceComment must also be non-null or
	 * addputValueGen throws.
	 */
	public void addputValue(String slotAddr, RTWValue value, double probability, String sourceComment) {
		addputValueGen(slotAddr, value, probability, sourceComment);
	}

	public void addputValue(String slotAddr, String value, double probability, String sourceComment) {
		addputValue(slotAddr, KbManipulation.gpe(value), probability, sourceComment);
	}

	/**
	 * This is a generic method to put a value into a slot. 
	 * Leaving the source comment and the probability null is how to add without specifying a source.
	 * Either both must be null or both must be non-null.
	 * 
	 * @param slotAddr Slot to put the value into, e.g. "Jane_Example Twitter_Feed_ID"
	 * @param value What to put into that slot, e.g. a wrapped String "jane_example"
	 * @param probability The probability that the association is correct, e.g. 0.95 (or null)
	 * @param sourceComment A comment on where the fact put into slotAddr came from (or null)
	 * @throws RuntimeException if probability==null && sourceComment!=null or vice versa
	 */
	public void addputValueGen(String slotAddr, RTWValue value, Double probability, String sourceComment) {
		if ((probability == null && sourceComment != null) || (probability != null && sourceComment == null)) {
			throw new RuntimeException("Source and probability must be both null or both non-null");
		}

		// Splits on single spaces. For example, "a b c" gives entities [a, b] and slot c. Repeated
		// spaces produce empty entity names.
		String[] slotList = slotAddr.split(" ");
		if (slotList.length < 2) {
			throw new RuntimeException("\"" + slotAddr + "\" does not contain at least an entity name and a slot name");
		}
		List<String> entityList = new ArrayList<String>(slotList.length-1);
		for (int i = 0; i < slotList.length-1; i++) {
			entityList.add(slotList[i]);
		}

		RTWPutValueCommand cmd = new RTWPutValueCommand(slotList[slotList.length-1], KbManipulation.getLoc(entityList), value);
		// Source name, date, iteration and comment are set only when a probability was given.
		if (probability != null) {
			cmd.setProbability(probability);
			cmd.setSourceName(tts.getTTName());
			cmd.setSourceDate(tts.getDateString());
			cmd.setIteration(tts.getIteration());
			cmd.setComment(sourceComment);
		}
		cmd.setValueIsLiteral(false);
		cmd.setEntityIsLiteral(false);
		// When tts is ourTTS, this goes through TCOSSplitter, so the KB is updated immediately.
		tts.getTheoCommandOutputStream().write(cmd);
	}

}
