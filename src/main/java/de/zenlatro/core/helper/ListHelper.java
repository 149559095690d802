/*
 * Creates a modifiable ArrayList from the given elements, unlike the fixed-size list that
 * Arrays.asList returns.
 */
package de.zenlatro.core.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListHelper
{
	@SafeVarargs
	public static <T> List<T> GetList(T... elemente) {
		return new ArrayList<T>(Arrays.asList(elemente));
	}
}
