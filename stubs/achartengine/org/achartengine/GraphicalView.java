// Stand-in for AChartEngine 1.1 (GraphicalView drawing a time chart), written from the app's
// callers. Each series is drawn as a line in its renderer's colour and width, with its points and
// the fill below it when asked, within the axis ranges set on the renderer (the data's own range
// where none is set), with y labels at round values. Selection and real points answer from the last
// touch.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GraphicalView extends View {

	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final SimpleDateFormat dateFormat;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float touchX = Float.NaN;
	private float touchY = Float.NaN;

	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String format) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
		this.dateFormat = new SimpleDateFormat(format);
	}

	public void repaint() {
		postInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touchX = event.getX();
		touchY = event.getY();
		return super.onTouchEvent(event);
	}

	/** The data point within the renderer's selectable buffer of the last touch, nearest first. */
	public SeriesSelection getCurrentSeriesAndPoint() {
		double[] f = frame();
		SeriesSelection nearest = null;
		double best = renderer.getSelectableBuffer();
		for (int i = 0; i < dataset.getSeriesCount(); i++) {
			XYSeries series = dataset.getSeriesAt(i);
			for (int k = 0; k < series.getItemCount(); k++) {
				double d = Math.hypot(px(f, series.getX(k)) - touchX, py(f, series.getY(k)) - touchY);
				if (d <= best) {
					best = d;
					nearest = new SeriesSelection(series.getX(k), series.getY(k));
				}
			}
		}
		return nearest;
	}

	/** The last touch in data units: {x, y}. */
	public double[] toRealPoint(int scale) {
		double[] f = frame();
		return new double[] {f[4] + (touchX - f[0]) / (f[2] - f[0]) * (f[5] - f[4]),
				f[6] + (f[3] - touchY) / (f[3] - f[1]) * (f[7] - f[6])};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		double[] f = frame();
		float left = (float) f[0], top = (float) f[1], right = (float) f[2], bottom = (float) f[3];
		float textSize = renderer.getLabelsTextSize();
		canvas.drawColor(renderer.getMarginsColor());
		paint.setStyle(Paint.Style.FILL);
		if (renderer.isApplyBackgroundColor()) {
			paint.setColor(renderer.getBackgroundColor());
			canvas.drawRect(left, top, right, bottom, paint);
		}
		paint.setTextSize(textSize);
		paint.setStrokeWidth(1);
		int n = Math.max(renderer.getXLabels(), 1);
		for (int i = 0; i <= n; i++) {
			float x = left + (right - left) * i / n;
			if (renderer.isShowGrid()) {
				paint.setColor(renderer.getGridColor());
				canvas.drawLine(x, top, x, bottom, paint);
			}
			paint.setColor(renderer.getXLabelsColor());
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(dateFormat.format(new Date((long) (f[4] + (f[5] - f[4]) * i / n))), x, bottom + textSize * 1.5f, paint);
		}
		// Round values (1, 2 or 5 times a power of ten apart) within the y range, about as many as asked.
		BigDecimal step = roundStep((f[7] - f[6]) / Math.max(renderer.getYLabels(), 1));
		for (BigDecimal v = step.multiply(BigDecimal.valueOf(Math.ceil(f[6] / step.doubleValue()))); v.doubleValue() <= f[7]; v = v.add(step)) {
			double value = v.doubleValue();
			float y = py(f, value);
			if (renderer.isShowGrid()) {
				paint.setColor(renderer.getGridColor());
				canvas.drawLine(left, y, right, y, paint);
			}
			paint.setColor(renderer.getYLabelsColor());
			paint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(renderer.getLabelFormat() != null ? renderer.getLabelFormat().format(value) : String.valueOf(value),
					left - 4, y + textSize / 3, paint);
		}
		canvas.save();
		canvas.clipRect(left, top, right, bottom);
		for (int i = 0; i < dataset.getSeriesCount() && i < renderer.getSeriesRendererCount(); i++) {
			drawSeries(canvas, f, dataset.getSeriesAt(i), renderer.getSeriesRendererAt(i));
		}
		canvas.restore();
	}

	private void drawSeries(Canvas canvas, double[] f, XYSeries series, XYSeriesRenderer r) {
		int count = series.getItemCount();
		if (count == 0) {
			return;
		}
		Path line = new Path();
		line.moveTo(px(f, series.getX(0)), py(f, series.getY(0)));
		for (int k = 1; k < count; k++) {
			line.lineTo(px(f, series.getX(k)), py(f, series.getY(k)));
		}
		if (r.isFillBelowLine()) {
			Path fill = new Path(line);
			fill.lineTo(px(f, series.getX(count - 1)), (float) f[3]);
			fill.lineTo(px(f, series.getX(0)), (float) f[3]);
			fill.close();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(r.getFillBelowLineColor());
			canvas.drawPath(fill, paint);
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(r.getColor());
		paint.setStrokeWidth(r.getLineWidth());
		canvas.drawPath(line, paint);
		if (r.getPointStyle() != null) {
			paint.setStrokeWidth(r.getPointStrokeWidth());
			paint.setStrokeCap(Paint.Cap.ROUND);
			for (int k = 0; k < count; k++) {
				canvas.drawPoint(px(f, series.getX(k)), py(f, series.getY(k)), paint);
			}
			paint.setStrokeCap(Paint.Cap.BUTT);
		}
	}

	/** Plot area and shown ranges: left, top, right, bottom, minX, maxX, minY, maxY. */
	private double[] frame() {
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (int i = 0; i < dataset.getSeriesCount(); i++) {
			XYSeries series = dataset.getSeriesAt(i);
			minX = Math.min(minX, series.getMinX());
			maxX = Math.max(maxX, series.getMaxX());
			minY = Math.min(minY, series.getMinY());
			maxY = Math.max(maxY, series.getMaxY());
		}
		double[] x = range(renderer.getXAxisMin(), renderer.getXAxisMax(), minX, maxX);
		double[] y = range(renderer.getYAxisMin(), renderer.getYAxisMax(), minY, maxY);
		int[] m = renderer.getMargins();
		// Room inside the margins for the labels' halves that stand past the top and the right end.
		float text = renderer.getLabelsTextSize();
		return new double[] {m[1], m[0] + text / 2, getWidth() - m[3] - 2 * text, getHeight() - m[2] - 2 * text,
				x[0], x[1], y[0], y[1]};
	}

	/** The range set, or else the data's, widened when it is a single value. */
	private static double[] range(double min, double max, double dataMin, double dataMax) {
		if (!(max - min > 0 && max - min < Double.POSITIVE_INFINITY)) {
			min = dataMin > dataMax ? 0 : dataMin;
			max = dataMin > dataMax ? 1 : dataMax;
			if (min == max) {
				min -= 1;
				max += 1;
			}
		}
		return new double[] {min, max};
	}

	private static BigDecimal roundStep(double raw) {
		BigDecimal power = BigDecimal.TEN.pow((int) Math.floor(Math.log10(raw)), MathContext.DECIMAL64);
		double unit = raw / power.doubleValue();
		return power.multiply(BigDecimal.valueOf(unit < 1.5 ? 1 : unit < 3.5 ? 2 : unit < 7.5 ? 5 : 10));
	}

	private static float px(double[] f, double x) {
		return (float) (f[0] + (x - f[4]) / (f[5] - f[4]) * (f[2] - f[0]));
	}

	private static float py(double[] f, double y) {
		return (float) (f[3] - (y - f[6]) / (f[7] - f[6]) * (f[3] - f[1]));
	}
}
