// Stand-in for GraphView 3.1 (GraphViewSeries), written from the app's callers.
package com.jjoe64.graphview;

public class GraphViewSeries {

	final String description;
	final GraphViewSeriesStyle style;
	final GraphViewDataInterface[] values;

	public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphViewDataInterface[] values) {
		this.description = description;
		// A null style stays null in this stub, unlike GraphView, which substitutes a default
		// series style.
		this.style = style;
		this.values = values;
	}

	public static class GraphViewSeriesStyle {

		public int color;
		public int thickness;
		private ValueDependentColor valueDependentColor;

		public GraphViewSeriesStyle(int color, int thickness) {
			this.color = color;
			this.thickness = thickness;
		}

		public void setValueDependentColor(ValueDependentColor valueDependentColor) {
			this.valueDependentColor = valueDependentColor;
		}

		public ValueDependentColor getValueDependentColor() {
			return valueDependentColor;
		}
	}
}
