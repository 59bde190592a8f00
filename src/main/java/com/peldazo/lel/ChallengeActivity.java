/*
 * Shows the 'Daily Trek' challenge of 8 000 steps a day: four progress bars tinted in onResume and
 * a bar chart of daily step counts. onCreate calls refreshGraph, which calls initChart. initChart
 * builds a GraphView bar chart from seven fixed points, colors each bar by its share of 8000 and
 * adds it to activity_content. onTaskComplete turns a JSON result into an AChartEngine time chart
 * using mDataset and mRenderer, but returns at once after initChart has set initialized. A missing
 * cookie sends the user to LoginActivity from onCreate and to MainActivity from onResume.
 */
package com.peldazo.lel;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.jjoe64.graphview.BarGraphView;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewDataInterface;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.GraphViewStyle;
import com.jjoe64.graphview.ValueDependentColor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeActivity extends FlyableActivity implements APIHelper.AsyncGetListener, View.OnClickListener {
    private GraphicalView mChart;
    private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
    private XYSeries mCurrentSeries;
    private XYSeriesRenderer mCurrentRenderer;

    /**
     * Set by initChart; once true, onTaskComplete does nothing.
     */
    private boolean initialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fan.setViews(R.layout.activity_challenge, R.layout.fan);
        super.addFan();

        if (ActivitiesHelper.redirect_if_cookie_missing(ChallengeActivity.this, LoginActivity.class, "auth_token")) {
            return;
        }
        TextView title = (TextView) findViewById(R.id.activity_title);
        if (title != null) {
            title.setText("\"Daily Trek\"\n8 000 pas par jour");
        }

        refreshGraph(true);

    }

    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The analytics start is sent before the cookie check, so it also happens when the user is
        // redirected; onStop always sends the matching stop.
        EasyTracker.getInstance().activityStart(this);
        if (ActivitiesHelper.redirect_if_cookie_missing(ChallengeActivity.this, LoginActivity.class, "auth_token")) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ActivitiesHelper.redirect_if_cookie_missing(ChallengeActivity.this, MainActivity.class, "auth_token")) {
            return;
        } else {
            // The tinting happens on every resume, after the cookie check passes.
            ProgressBar pb = (ProgressBar) findViewById(R.id.challenge_progress1);
            ViewsHelper.set_progress_color(pb, this);

            pb = (ProgressBar) findViewById(R.id.challenge_progress2);
            ViewsHelper.set_progress_color(pb, this);

            pb = (ProgressBar) findViewById(R.id.challenge_progress3);
            ViewsHelper.set_progress_color(pb, this);

            pb = (ProgressBar) findViewById(R.id.challenge_progress4);
            ViewsHelper.set_progress_color(pb, this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    private void initChart() {

        initialized = true;

        // Base style is green with thickness 1; the value-dependent color below picks the color of
        // each bar.
        GraphViewSeries.GraphViewSeriesStyle cur_series_style = new GraphViewSeries.GraphViewSeriesStyle(Color.rgb(98, 180, 25), 1);
        // Percent of the 8000 goal, truncated: 2523 gives 31 (red, under 33), 4002 gives 50
        // (yellow, under 66), 6980 gives 87 (green). Days over the goal, like 9249 at 115, stay
        // green.
        cur_series_style.setValueDependentColor(new ValueDependentColor() {
            @Override
            public int get(GraphViewDataInterface data) {
                int v = (int) (data.getY() / 8000. * 100);
                int c = Color.rgb(98, 180, 25);

                if (v < 33) {
                    c = Color.rgb(180, 25, 25);
                } else if (v < 66) {
                    c = Color.rgb(255, 198, 0);
                }
                return c;
            }
        });
        GraphViewSeries exampleSeries = null;

        // No time zone is set, so the quoted 'Z' is only a literal and each time is read in the
        // device's default zone, the same zone the 'dd/MM' labels are formatted in.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

        GraphView.GraphViewData[] datas = {};

        // If any date fails to parse, datas stays the empty array and the series has no points.
        try {
            datas = new GraphView.GraphViewData[]{
                    new GraphView.GraphViewData(format.parse("2014-08-20T12:00:00Z").getTime(), 4002d),
                    new GraphView.GraphViewData(format.parse("2014-08-21T12:00:00Z").getTime(), 3214d),
                    new GraphView.GraphViewData(format.parse("2014-08-22T12:00:00Z").getTime(), 5329d),
                    new GraphView.GraphViewData(format.parse("2014-08-23T12:00:00Z").getTime(), 2523d),
                    new GraphView.GraphViewData(format.parse("2014-08-24T12:00:00Z").getTime(), 9249d),
                    new GraphView.GraphViewData(format.parse("2014-08-25T12:00:00Z").getTime(), 3450d),
                    new GraphView.GraphViewData(format.parse("2014-08-26T12:00:00Z").getTime(), 6980d),
            };
        } catch (ParseException e) {
            e.printStackTrace();
        }

        exampleSeries = new GraphViewSeries("", cur_series_style, datas);

        GraphViewStyle graph_style = new GraphViewStyle();
        // Seven labels, one per day of the fixed series.
        graph_style.setNumHorizontalLabels(7);
        graph_style.setGridStyle(GraphViewStyle.GridStyle.HORIZONTAL);
        graph_style.setTextSize(18);

        final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM", Locale.US);
        // The subclass shows x values as day/month dates and draws one equal-width column per
        // value.
        GraphView graphView = new BarGraphView(this, "") {
            @Override
            protected String formatLabel(double value, boolean isValueX) {
                if (isValueX) {
                    return sdf.format(new Date((long) value));
                } else {
                    return super.formatLabel(value, isValueX);
                }
            }

            @Override
            protected void drawHorizontalLabels(Canvas canvas, float border, float horstart, float height,
                                                String[] horlabels, float graphwidth) {

                // Each label is centered in its column. With graphwidth 700 and seven labels,
                // colwidth is 100 and label 2 sits at 250 plus horstart, drawn 4 pixels above
                // height.
                paint.setTextAlign(Paint.Align.CENTER);
                // first the labels
                int hors = horlabels.length;
                float colwidth = graphwidth / horlabels.length;
                float offset = colwidth / 2f;
                for (int i = 0; i < horlabels.length; i++) {

                    float left = (graphwidth / hors * i) + horstart;

                    if (getShowHorizontalLabels()) {
                        float x = (i * colwidth) + offset + horstart;
                        paint.setColor(graphViewStyle.getHorizontalLabelsColor());
                        canvas.drawText(horlabels[i], x, height - 4, paint);
                    }

                }
            }

            @Override
            public void drawSeries(Canvas canvas, GraphViewDataInterface[] values, float graphwidth, float graphheight, float border, double minX, double minY,
                                   double diffX, double diffY, float horstart, GraphViewSeries.GraphViewSeriesStyle style) {
                // Columns are equal slices of graphwidth, one per value, whatever the spacing of
                // the x values.
                float colwidth = graphwidth / values.length;

                // draw data
                paint.setStrokeWidth(style.thickness);

                float offset = 0;

                for (int i = 0; i < values.length; i++) {
                    float valY = (float) (values[i].getY() - minY);
                    float ratY = (float) Math.min(valY / diffY, 1);
                    // Bar height scales with the y range: 4000 steps with minY 0, diffY 8000 and
                    // graphheight 400 gives 200. A day past the goal stops at the top.
                    float y = graphheight * ratY;

                    // hook for value dependent color
                    if (style.getValueDependentColor() != null) {
                        paint.setColor(style.getValueDependentColor().get(values[i]));
                    } else {
                        paint.setColor(style.color);
                    }
                    // Each bar fills the middle third of its column; with colwidth 90 it runs from
                    // 30 to 59 past the column start. Its top edge is at border + graphheight - y
                    // and its bottom at border + graphheight - 1.
                    canvas.drawRect((i * colwidth) + horstart - offset + colwidth / 3f, (border - y) + graphheight, (i * colwidth) + horstart + (colwidth - 1)
                            - offset - colwidth / 3f, (graphheight + border - 1), paint);
                }
            }
        };
        graphView.addSeries(exampleSeries); // data
        graphView.setGraphViewStyle(graph_style);
        // Fixing y to 0..8000 makes diffY 8000 in drawSeries, so a full-height bar means the goal
        // is reached, matching the color scale.
        graphView.setManualYAxisBounds(8000, 0);
        graphView.getGraphViewStyle().setGridColor(Color.GRAY);
        graphView.getGraphViewStyle().setHorizontalLabelsColor(Color.BLACK);
        graphView.getGraphViewStyle().setVerticalLabelsColor(Color.BLACK);
        graphView.setTag("chart");

        // Every initChart call adds a new graph view to this layout.
        LinearLayout layout = (LinearLayout) findViewById(R.id.activity_content);
        layout.addView(graphView);

    }

    public void refreshGraph(boolean showDialog) {
        initChart();
    }

    @Override
    public void onTaskComplete(String result) {
        // Only a result that arrives before initChart has run gets past here.
        if (initialized) {
            return;
        }

        JSONObject remote;

        // An empty result is treated as an empty JSON object, so no dates are read and the axis
        // centers on the current time.
        if (result.equals("")) {
            remote = new JSONObject();
        } else {
            try {
                remote = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            HashMap<String, Double> datesWeights = new HashMap<String, Double>();
            initChart();

            Iterator<String> i = remote.keys();
            ArrayList<Date> dates = new ArrayList<Date>();
            ArrayList<String> keys = new ArrayList<String>();
            // Each value is expected to be an array of a 'yyyy-MM-dd' date and a number. keys
            // holds each date once, while datesWeights keeps the number last seen for that date.
            while (i.hasNext()) {
                String key = i.next();
                JSONArray keyval = remote.getJSONArray(key);
                if (!keys.contains(keyval.getString(0))) {
                    keys.add(keyval.getString(0));
                }
                datesWeights.put(keyval.getString(0), keyval.getDouble(1));
            }
            // Sorting 'yyyy-MM-dd' strings as text puts them in date order, so the first and last
            // keys are the earliest and latest days.
            Collections.sort(keys);
            int size = keys.size();
            for (String key : keys) {
                Double epoch = (double) sdf.parse(key).getTime();
                mCurrentSeries.add(epoch, datesWeights.get(key));
            }

            long last_date = 0;
            long first_date = 0;

            if (keys.isEmpty()) {
                Date now = new Date();
                last_date = now.getTime();
                first_date = now.getTime();
            } else {
                last_date = sdf.parse(keys.get(size - 1)).getTime();
                first_date = sdf.parse(keys.get(0)).getTime();
            }

            // A week is 604 800 000 ms; the visible x range covers two weeks either side of the
            // latest day.
            long week = 7 * 24 * 3600L * 1000L;
            mRenderer.setXAxisMax(last_date + 2 * week);
            mRenderer.setXAxisMin(last_date - 2 * week);

            // Panning stays between two weeks before the first day and two weeks after the last,
            // and between 0 and 250 on y.
            double[] panLimits = new double[4];
            panLimits[0] = first_date - 2 * week;
            panLimits[1] = last_date + 2 * week;
            panLimits[2] = 0d;
            panLimits[3] = 250d;

            mRenderer.setPanLimits(panLimits);

            long minzoom = first_date - 4 * week;
            long maxzoom = last_date + 4 * week;

            LinearLayout layout = (LinearLayout) findViewById(R.id.activity_content);

            mChart = ChartFactory.getTimeChartView(this, mDataset, mRenderer, "dd/MM/yy");
            mChart.setTag("chart");
            layout.addView(mChart);
            // Tapping a point logs its x and y values; a tap away from any point logs nothing.
            mChart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // handle the click event on the chart
                    SeriesSelection seriesSelection = mChart.getCurrentSeriesAndPoint();
                    double[] xy = mChart.toRealPoint(0);
                    if (seriesSelection != null) {
                        Log.d("GUBED: x", "" + seriesSelection.getXValue());
                        Log.d("GUBED: y", "" + seriesSelection.getValue());
                    }
                }
            });

        } catch (ParseException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View arg0) {
    }
}
