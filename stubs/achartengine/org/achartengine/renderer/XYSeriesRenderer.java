// Stand-in for AChartEngine 1.1 (renderer.XYSeriesRenderer with the SimpleSeriesRenderer members
// the app calls), written from the app's callers. Keeps the settings of one series.
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

import java.text.NumberFormat;

public class XYSeriesRenderer {

	private int color = Color.BLUE;
	private float lineWidth = 1;
	private boolean fillBelowLine;
	private int fillBelowLineColor = Color.TRANSPARENT;
	private PointStyle pointStyle;
	private float pointStrokeWidth = 1;
	private NumberFormat chartValuesFormat;
	private float chartValuesTextSize = 10;
	private float chartValuesSpacing = 5;
	private boolean displayBoundingPoints = true;
	private boolean showLegendItem = true;

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public void setFillBelowLine(boolean fillBelowLine) {
		this.fillBelowLine = fillBelowLine;
	}

	public boolean isFillBelowLine() {
		return fillBelowLine;
	}

	public void setFillBelowLineColor(int fillBelowLineColor) {
		this.fillBelowLineColor = fillBelowLineColor;
	}

	public int getFillBelowLineColor() {
		return fillBelowLineColor;
	}

	public void setPointStyle(PointStyle pointStyle) {
		this.pointStyle = pointStyle;
	}

	public PointStyle getPointStyle() {
		return pointStyle;
	}

	public void setPointStrokeWidth(float pointStrokeWidth) {
		this.pointStrokeWidth = pointStrokeWidth;
	}

	public float getPointStrokeWidth() {
		return pointStrokeWidth;
	}

	public void setChartValuesFormat(NumberFormat chartValuesFormat) {
		this.chartValuesFormat = chartValuesFormat;
	}

	public void setChartValuesTextSize(float chartValuesTextSize) {
		this.chartValuesTextSize = chartValuesTextSize;
	}

	public void setChartValuesSpacing(float chartValuesSpacing) {
		this.chartValuesSpacing = chartValuesSpacing;
	}

	public void setDisplayBoundingPoints(boolean displayBoundingPoints) {
		this.displayBoundingPoints = displayBoundingPoints;
	}

	public void setShowLegendItem(boolean showLegendItem) {
		this.showLegendItem = showLegendItem;
	}
}
