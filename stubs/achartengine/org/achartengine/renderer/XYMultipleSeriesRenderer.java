// Stand-in for AChartEngine 1.1 (renderer.XYMultipleSeriesRenderer with the DefaultRenderer members
// the app calls), written from the app's callers. Keeps the chart's settings; series renderers pair
// with the dataset's series by index. Axis bounds left unset (NaN) follow the data. One y scale
// only: the scale arguments are not used.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {

	private final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();
	private NumberFormat labelFormat;
	private boolean applyBackgroundColor;
	private int backgroundColor = Color.BLACK;
	private int marginsColor = Color.TRANSPARENT;
	private int[] margins = {20, 30, 10, 20};
	private float labelsTextSize = 10;
	private float legendTextSize = 12;
	private int labelsColor = Color.LTGRAY;
	private int xLabelsColor = Color.LTGRAY;
	private int yLabelsColor = Color.LTGRAY;
	private float yLabelsPadding;
	private Paint.Align yAxisAlign = Paint.Align.CENTER;
	private int gridColor = Color.argb(75, 200, 200, 200);
	private boolean displayValues;
	private boolean displayChartValues;
	private boolean showGrid;
	private boolean clickEnabled;
	private int selectableBuffer = 15;
	private int xLabels = 5;
	private int yLabels = 5;
	private double xAxisMin = Double.NaN;
	private double xAxisMax = Double.NaN;
	private double yAxisMin = Double.NaN;
	private double yAxisMax = Double.NaN;
	private double[] panLimits;

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public int getSeriesRendererCount() {
		return renderers.size();
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return renderers.get(index);
	}

	public void setLabelFormat(NumberFormat labelFormat) {
		this.labelFormat = labelFormat;
	}

	public NumberFormat getLabelFormat() {
		return labelFormat;
	}

	public void setApplyBackgroundColor(boolean applyBackgroundColor) {
		this.applyBackgroundColor = applyBackgroundColor;
	}

	public boolean isApplyBackgroundColor() {
		return applyBackgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setMarginsColor(int marginsColor) {
		this.marginsColor = marginsColor;
	}

	public int getMarginsColor() {
		return marginsColor;
	}

	/** Top, left, bottom, right. */
	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	public int[] getMargins() {
		return margins;
	}

	public void setLabelsTextSize(float labelsTextSize) {
		this.labelsTextSize = labelsTextSize;
	}

	public float getLabelsTextSize() {
		return labelsTextSize;
	}

	public void setLegendTextSize(float legendTextSize) {
		this.legendTextSize = legendTextSize;
	}

	public void setLabelsColor(int labelsColor) {
		this.labelsColor = labelsColor;
	}

	public void setXLabelsColor(int xLabelsColor) {
		this.xLabelsColor = xLabelsColor;
	}

	public int getXLabelsColor() {
		return xLabelsColor;
	}

	public void setYLabelsColor(int scale, int yLabelsColor) {
		this.yLabelsColor = yLabelsColor;
	}

	public int getYLabelsColor() {
		return yLabelsColor;
	}

	public void setYLabelsPadding(float yLabelsPadding) {
		this.yLabelsPadding = yLabelsPadding;
	}

	public void setYAxisAlign(Paint.Align yAxisAlign, int scale) {
		this.yAxisAlign = yAxisAlign;
	}

	public void setGridColor(int gridColor) {
		this.gridColor = gridColor;
	}

	public int getGridColor() {
		return gridColor;
	}

	public void setDisplayValues(boolean displayValues) {
		this.displayValues = displayValues;
	}

	public void setDisplayChartValues(boolean displayChartValues) {
		this.displayChartValues = displayChartValues;
	}

	public void setShowGrid(boolean showGrid) {
		this.showGrid = showGrid;
	}

	public boolean isShowGrid() {
		return showGrid;
	}

	public void setClickEnabled(boolean clickEnabled) {
		this.clickEnabled = clickEnabled;
	}

	public void setSelectableBuffer(int selectableBuffer) {
		this.selectableBuffer = selectableBuffer;
	}

	public int getSelectableBuffer() {
		return selectableBuffer;
	}

	public void setXLabels(int xLabels) {
		this.xLabels = xLabels;
	}

	public int getXLabels() {
		return xLabels;
	}

	public void setYLabels(int yLabels) {
		this.yLabels = yLabels;
	}

	public int getYLabels() {
		return yLabels;
	}

	public void setXAxisMin(double xAxisMin) {
		this.xAxisMin = xAxisMin;
	}

	public double getXAxisMin() {
		return xAxisMin;
	}

	public void setXAxisMax(double xAxisMax) {
		this.xAxisMax = xAxisMax;
	}

	public double getXAxisMax() {
		return xAxisMax;
	}

	public void setYAxisMin(double yAxisMin) {
		this.yAxisMin = yAxisMin;
	}

	public double getYAxisMin() {
		return yAxisMin;
	}

	public void setYAxisMax(double yAxisMax) {
		this.yAxisMax = yAxisMax;
	}

	public double getYAxisMax() {
		return yAxisMax;
	}

	public void setPanLimits(double[] panLimits) {
		this.panLimits = panLimits;
	}
}
