package edu.cmu.ml.rtw.users.nak.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Turns raw or loosely typed collections into typed lists.
 */
public class CastingGenerics {

	/** A new list holding each element of c cast to clazz; throws ClassCastException on a mismatch. */
	public static <T> List<T> castList(Class<? extends T> clazz, Collection<?> c) {
		List<T> r = new ArrayList<T>(c.size());
		for (Object o : c)
			r.add(clazz.cast(o));
		return r;
	}
}
