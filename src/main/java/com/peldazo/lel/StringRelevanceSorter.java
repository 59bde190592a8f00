package com.peldazo.lel;

import java.util.Comparator;
import java.util.Locale;

/**
 * Orders strings by the position of the first match of constraint, earliest first, and strings
 * without a match after them. Equal positions fall back to length, so "abc" comes before "abcd".
 */
public class StringRelevanceSorter implements Comparator<String>  {

	public String constraint = "";

	public int compare(String s, String t) {

		s = s.toLowerCase(Locale.getDefault());
		t = t.toLowerCase(Locale.getDefault());

		int val = -1;
		int len_s = s.length(), len_t = t.length();

		if (len_s == 0) {
			val = -1;
		} else if (len_t == 0) {
			val = 1;
		} else {
			int sindex, tindex;

			sindex = s.indexOf(constraint);
			tindex = t.indexOf(constraint);

			if (sindex >= 0 && (sindex < tindex || tindex < 0))
				val = -1;
			else if (tindex >= 0 && (tindex < sindex || sindex < 0))
				val = 1;
			else if (sindex == tindex)
				val = len_s - len_t;
			else
				val = 0;
		}

		return val;
	}
}
