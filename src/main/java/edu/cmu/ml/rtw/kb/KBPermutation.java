package edu.cmu.ml.rtw.kb;

import org.apache.log4j.Logger;

/**
 * Static helpers that build an RTWLocation from several argument shapes. Each overload lowercases
 * only the strings it names: the subslot, the slot, or entity and slot.
 */
public class KBPermutation {

	private static final Logger log = Logger.getLogger(KBPermutation.class);
	
	// get(RTWLocation)
	// Get an RTWLocation corresponding to the specified RTWLocation
	// Allows callers to just use get() functions and have everything work out into an RTWLocation
	public static RTWLocation get(RTWLocation location) {
		return location;
	}

	// get(RTWLocation, String)
	// Get an RTWLocation corresponding to the specified RTWLocation
	// extended by the subslot named by the string parameter
	public static RTWLocation get(RTWLocation location, String subslot) {
		return location.subslot(subslot.toLowerCase());
	}
	
	// get(String, String)
	// Get an RTWLocation for the given entity and slot, both lowercased
	public static RTWLocation get(String entity, String slot) {
		return KbManipulation.getLoc(entity.toLowerCase(), slot.toLowerCase());
	}

	// get(RTWValue, String)
	// Get an RTWLocation for the given entity value and lowercased slot
	public static RTWLocation get(RTWValue entity, String slot) {
		// The RTWValue entity is passed through unchanged; only the slot is lowercased.
		return KbManipulation.getLoc(entity, slot.toLowerCase());
	}

	// get(Object... list)
	// Get an RTWLocation corresponding to the given path of entity and slots,
	// e.g. get("A", "B", "C")
	public static RTWLocation get(Object... list) {
		// Nothing is lowercased here; the path reaches getLoc exactly as given.
		return KbManipulation.getLoc(list);
	}
	
}
