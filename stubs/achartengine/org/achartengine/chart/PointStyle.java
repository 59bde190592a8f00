// Stand-in for AChartEngine 1.1 (chart.PointStyle), written from the app's callers.
package org.achartengine.chart;

public enum PointStyle {
	POINT
}
