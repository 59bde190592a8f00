// Stand-in for GraphView 3.1 (GraphView), written from the app's callers. When it draws, it scales
// the y axis to the data and to the manual bounds, lays out vertical labels at round values on the
// left and horizontal labels at the bottom, then calls the hooks a subclass may override:
// formatLabel for every label, drawHorizontalLabels, and drawSeries for each series.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.LinearLayout;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class GraphView extends LinearLayout {

	public static class GraphViewData implements GraphViewDataInterface {

		private final double valueX;
		private final double valueY;

		public GraphViewData(double valueX, double valueY) {
			this.valueX = valueX;
			this.valueY = valueY;
		}

		@Override
		public double getX() {
			return valueX;
		}

		@Override
		public double getY() {
			return valueY;
		}
	}

	private static final int NUM_VERTICAL_LABELS = 5;

	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected GraphViewStyle graphViewStyle = new GraphViewStyle();
	private final String title;
	private final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
	private boolean manualYAxis;
	private double manualMaxY;
	private double manualMinY;

	public GraphView(Context context, String title) {
		super(context);
		this.title = title;
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setWillNotDraw(false);
	}

	public void addSeries(GraphViewSeries graphViewSeries) {
		series.add(graphViewSeries);
		invalidate();
	}

	public void setGraphViewStyle(GraphViewStyle style) {
		graphViewStyle = style;
		invalidate();
	}

	public GraphViewStyle getGraphViewStyle() {
		return graphViewStyle;
	}

	public void setManualYAxisBounds(double max, double min) {
		manualYAxis = true;
		manualMaxY = max;
		manualMinY = min;
		invalidate();
	}

	public boolean getShowHorizontalLabels() {
		return true;
	}

	protected String formatLabel(double value, boolean isValueX) {
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setMaximumFractionDigits(2);
		return format.format(value);
	}

	/** Labels evenly spread from horstart to horstart + graphwidth, at the bottom of the view. */
	protected void drawHorizontalLabels(Canvas canvas, float border, float horstart, float height, String[] horlabels,
			float graphwidth) {
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < horlabels.length; i++) {
			float x = horstart + graphwidth * i / Math.max(horlabels.length - 1, 1);
			if (graphViewStyle.getGridStyle() != GraphViewStyle.GridStyle.HORIZONTAL) {
				paint.setColor(graphViewStyle.getGridColor());
				canvas.drawLine(x, height - border, x, border, paint);
			}
			if (getShowHorizontalLabels()) {
				paint.setColor(graphViewStyle.getHorizontalLabelsColor());
				canvas.drawText(horlabels[i], x, height - 4, paint);
			}
		}
	}

	protected abstract void drawSeries(Canvas canvas, GraphViewDataInterface[] values, float graphwidth,
			float graphheight, float border, double minX, double minY, double diffX, double diffY, float horstart,
			GraphViewSeries.GraphViewSeriesStyle style);

	@Override
	protected void onDraw(Canvas canvas) {
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (GraphViewSeries s : series) {
			for (GraphViewDataInterface v : s.values) {
				minX = Math.min(minX, v.getX());
				maxX = Math.max(maxX, v.getX());
				minY = Math.min(minY, v.getY());
				maxY = Math.max(maxY, v.getY());
			}
		}
		if (minX > maxX) {
			minX = maxX = minY = maxY = 0;
		}
		// Here manual bounds only widen the y range the data spans, whereas in GraphView 3.1 they
		// replace that range outright.
		if (manualYAxis) {
			minY = Math.min(minY, manualMinY);
			maxY = Math.max(maxY, manualMaxY);
		}
		double diffX = maxX - minX, diffY = maxY - minY;
		float textSize = graphViewStyle.getTextSize();
		float border = textSize + 10;
		float height = getHeight();
		float graphheight = height - 2 * border;
		paint.setTextSize(textSize);
		paint.setStrokeWidth(1);

		// Round values (1, 2 or 5 times a power of ten apart) within the y range.
		List<Double> values = new ArrayList<Double>();
		double raw = diffY / (NUM_VERTICAL_LABELS - 1), power = Math.pow(10, Math.floor(Math.log10(raw)));
		double step = power * (raw / power < 1.5 ? 1 : raw / power < 3.5 ? 2 : raw / power < 7.5 ? 5 : 10);
		for (long k = (long) Math.ceil(minY / step); k * step <= maxY; k++) {
			values.add(k * step);
		}
		String[] verlabels = new String[values.size()];
		float horstart = 0;
		for (int i = 0; i < verlabels.length; i++) {
			verlabels[i] = formatLabel(values.get(i), false);
			horstart = Math.max(horstart, paint.measureText(verlabels[i]) + 10);
		}
		float graphwidth = getWidth() - horstart;
		paint.setTextAlign(Paint.Align.RIGHT);
		for (int i = 0; i < verlabels.length; i++) {
			float y = border + (float) (graphheight * (maxY - values.get(i)) / diffY);
			if (graphViewStyle.getGridStyle() != GraphViewStyle.GridStyle.VERTICAL) {
				paint.setColor(graphViewStyle.getGridColor());
				canvas.drawLine(horstart, y, getWidth(), y, paint);
			}
			paint.setColor(graphViewStyle.getVerticalLabelsColor());
			canvas.drawText(verlabels[i], horstart - 4, y + textSize / 3, paint);
		}
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(title, horstart + graphwidth / 2, border - 4, paint);

		int numHorizontalLabels = graphViewStyle.getNumHorizontalLabels() > 0 ? graphViewStyle.getNumHorizontalLabels() : 5;
		String[] horlabels = new String[numHorizontalLabels];
		for (int i = 0; i < horlabels.length; i++) {
			horlabels[i] = formatLabel(minX + diffX * i / Math.max(horlabels.length - 1, 1), true);
		}
		drawHorizontalLabels(canvas, border, horstart, height, horlabels, graphwidth);

		for (GraphViewSeries s : series) {
			drawSeries(canvas, s.values, graphwidth, graphheight, border, minX, minY, diffX, diffY, horstart, s.style);
		}
	}
}
