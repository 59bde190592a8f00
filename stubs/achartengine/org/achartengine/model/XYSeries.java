// Stand-in for AChartEngine 1.1 (model.XYSeries), written from the app's callers.
// Points are kept in x order. An empty series has no extremes: its minimums are Double.MAX_VALUE
// and its maximums -Double.MAX_VALUE.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class XYSeries {

	private final String title;
	private final List<Double> xs = new ArrayList<Double>();
	private final List<Double> ys = new ArrayList<Double>();

	public XYSeries(String title) {
		this.title = title;
	}

	/** Adds the point after any point with the same or a smaller x. */
	public void add(double x, double y) {
		int index = xs.size();
		while (index > 0 && xs.get(index - 1) > x) {
			index--;
		}
		add(index, x, y);
	}

	public void add(int index, double x, double y) {
		xs.add(index, x);
		ys.add(index, y);
	}

	public void remove(int index) {
		xs.remove(index);
		ys.remove(index);
	}

	/** The index of the point at x = key, or a negative number when there is none. */
	public int getIndexForKey(double key) {
		return Collections.binarySearch(xs, key);
	}

	public int getItemCount() {
		return xs.size();
	}

	public double getX(int index) {
		return xs.get(index);
	}

	public double getY(int index) {
		return ys.get(index);
	}

	public double getMinX() {
		return min(xs);
	}

	public double getMaxX() {
		return max(xs);
	}

	public double getMinY() {
		return min(ys);
	}

	public double getMaxY() {
		return max(ys);
	}

	/**
	 * The points with start <= x <= stop; with beforeAfterPoints, also the last point before start
	 * and the first one after stop.
	 */
	public SortedMap<Double, Double> getRange(double start, double stop, boolean beforeAfterPoints) {
		TreeMap<Double, Double> points = new TreeMap<Double, Double>();
		for (int i = 0; i < xs.size(); i++) {
			points.put(xs.get(i), ys.get(i));
		}
		if (beforeAfterPoints) {
			Double before = points.lowerKey(start);
			Double after = points.higherKey(stop);
			start = before != null ? before : start;
			stop = after != null ? after : stop;
		}
		return new TreeMap<Double, Double>(points.subMap(start, true, stop, true));
	}

	private static double min(List<Double> values) {
		double min = Double.MAX_VALUE;
		for (double v : values) {
			min = Math.min(min, v);
		}
		return min;
	}

	private static double max(List<Double> values) {
		double max = -Double.MAX_VALUE;
		for (double v : values) {
			max = Math.max(max, v);
		}
		return max;
	}
}
