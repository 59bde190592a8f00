// Stand-in for AChartEngine 1.1 (model.SeriesSelection), written from the app's callers.
// The data point nearest to the last touch on a chart.
package org.achartengine.model;

public class SeriesSelection {

	private final double xValue;
	private final double value;

	public SeriesSelection(double xValue, double value) {
		this.xValue = xValue;
		this.value = value;
	}

	public double getXValue() {
		return xValue;
	}

	public double getValue() {
		return value;
	}
}
