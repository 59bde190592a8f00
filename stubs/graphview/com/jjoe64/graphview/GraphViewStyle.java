// Stand-in for GraphView 3.1 (GraphViewStyle), written from the app's callers.
package com.jjoe64.graphview;

import android.graphics.Color;

public class GraphViewStyle {

	public enum GridStyle {
		BOTH, VERTICAL, HORIZONTAL
	}

	private int numHorizontalLabels;
	private GridStyle gridStyle = GridStyle.BOTH;
	private float textSize = 20;
	private int gridColor = Color.DKGRAY;
	private int horizontalLabelsColor = Color.WHITE;
	private int verticalLabelsColor = Color.WHITE;

	/** 0 lets the graph choose. */
	public void setNumHorizontalLabels(int numHorizontalLabels) {
		this.numHorizontalLabels = numHorizontalLabels;
	}

	public int getNumHorizontalLabels() {
		return numHorizontalLabels;
	}

	public void setGridStyle(GridStyle gridStyle) {
		this.gridStyle = gridStyle;
	}

	public GridStyle getGridStyle() {
		return gridStyle;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public float getTextSize() {
		return textSize;
	}

	public void setGridColor(int gridColor) {
		this.gridColor = gridColor;
	}

	public int getGridColor() {
		return gridColor;
	}

	public void setHorizontalLabelsColor(int horizontalLabelsColor) {
		this.horizontalLabelsColor = horizontalLabelsColor;
	}

	public int getHorizontalLabelsColor() {
		return horizontalLabelsColor;
	}

	public void setVerticalLabelsColor(int verticalLabelsColor) {
		this.verticalLabelsColor = verticalLabelsColor;
	}

	public int getVerticalLabelsColor() {
		return verticalLabelsColor;
	}
}
