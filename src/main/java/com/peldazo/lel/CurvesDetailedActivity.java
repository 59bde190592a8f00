/*
 * Shows a user's weight records as a scrolling list and as a time chart with a goal line and
 * optional weight-band fills, and lets the user delete or edit entries and attach a photo to one.
 * refreshGraph starts an async GET whose JSON reaches onTaskComplete, which rebuilds the chart
 * series and fills the list adapter. Row clicks open an edit dialog and the row's cross opens a
 * delete confirmation. Both send their request on a background thread, then update the adapter and
 * mCurrentSeries at once and rebuild the chart view. The dialog's photo button chains camera
 * capture, cropping and upload through onActivityResult, using weight_record_id set by the last
 * row click.
 */
package com.peldazo.lel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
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
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the result of the async GET through onTaskComplete and near-end scroll events through
 * onScroll.
 */
public class CurvesDetailedActivity extends FlyableActivity implements APIHelper.AsyncGetListener, AbsListView.OnScrollListener {

    /** Set while the tracker counts this activity as started. */
    private boolean tracked = false;

	/**
	 * Request codes that tell onActivityResult whether a result came from the camera or from the
	 * crop step.
	 */
	static final int CAMERA_PIC_REQUEST = 1111;
	static final int PIC_CROP = 1112;
	/**
	 * Set by dispatchTakePictureIntent to the MediaStore row the camera writes into. doCrop reads
	 * it back when the camera result carries no usable data Uri.
	 */
	private static Uri mCapturedImageURI;

	private ArrayAdapter<HashMap<String, String>> adapter;
	private int ENDLESS_PAGINATION_COUNT = 8;
	private boolean updating = false;
	/**
	 * no_more and first_search must both allow it before onScroll loads more.
	 */
	private boolean no_more = false;
	private boolean first_search = false;
	/**
	 * Created on the first row click and then reused, with its content view reset on each click.
	 * handleSmallCameraPhoto returns early while it is still null.
	 */
	private Dialog dialog = null;

	/**
	 * Goal weight, replaced by the server value or, if that is missing, by the last weight. The
	 * lower Y-axis bound uses it so the goal line stays in view.
	 */
	private double objective = 50;
	/**
	 * Y levels of the band series. A value of -1 marks a threshold the server did not supply, and
	 * that band is then left empty. IMCObese is fixed in onTaskComplete.
	 */
	private double IMCThin, IMCNormal, IMCFat, IMCObese;
	/**
	 * Starts true, so the toggle_imc_areas call at the end of initChart hides the bands and leaves
	 * this false.
	 */
	private boolean IMCshown = true;

	private GraphicalView mChart;
	private XYSeries mCurrentSeries;
	private XYSeriesRenderer mCurrentRenderer;
	
	private XYSeries objectiveSeries;
	private XYSeries IMCThinSeries, IMCNormalSeries, IMCFatSeries, IMCObeseSeries;
	
	private XYSeriesRenderer objectiveRenderer;
	private XYSeriesRenderer IMCThinRenderer, IMCNormalRenderer, IMCFatRenderer, IMCObeseRenderer;
	
	/**
	 * Series and renderers are paired by index, so both must be added in the same order.
	 */
	private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
	
	private boolean changedPicture = false;
	/**
	 * Base64 text of the last cropped photo, read by sendPicture.
	 */
	private String encodedImage;
	/**
	 * When set, it receives an empty message after each upload thread finishes its request.
	 */
	private Handler waitForPicturePosted = null;
	
	/**
	 * Id of the record whose edit dialog was opened last. While it is -1, sendPicture uploads
	 * nothing.
	 */
	public int weight_record_id = -1;
	
	/**
	 * Builds the six series and their renderers and sets the chart style. onTaskComplete calls it
	 * before filling any series with data.
	 */
	private void initChart() {
		mCurrentSeries = new XYSeries(getString(R.string.courbe_poids));
		objectiveSeries = new XYSeries("Objectif");
		IMCThinSeries = new XYSeries("");
		IMCNormalSeries = new XYSeries("");
		IMCFatSeries = new XYSeries("");
		IMCObeseSeries = new XYSeries("");
		
		// Bands go from the highest threshold to the lowest, and each fills below its line. Each
		// lower fill is therefore painted over the higher one, which leaves horizontal stripes
		// between thresholds.
		mDataset.addSeries(IMCObeseSeries);
		mDataset.addSeries(IMCFatSeries);
		mDataset.addSeries(IMCNormalSeries);
		mDataset.addSeries(IMCThinSeries);
		
		// The weight curve and goal line come after the bands, so they are drawn on top of the
		// fills.
		mDataset.addSeries(mCurrentSeries);
		mDataset.addSeries(objectiveSeries);
		
		mCurrentRenderer = new XYSeriesRenderer();
		objectiveRenderer = new XYSeriesRenderer();
		IMCThinRenderer = new XYSeriesRenderer();
		IMCNormalRenderer = new XYSeriesRenderer();
		IMCFatRenderer = new XYSeriesRenderer();
		IMCObeseRenderer = new XYSeriesRenderer();
		
		mRenderer.addSeriesRenderer(IMCObeseRenderer);
		mRenderer.addSeriesRenderer(IMCFatRenderer);
		mRenderer.addSeriesRenderer(IMCNormalRenderer);
		mRenderer.addSeriesRenderer(IMCThinRenderer);
		
		mRenderer.addSeriesRenderer(mCurrentRenderer);

		mRenderer.addSeriesRenderer(objectiveRenderer);
		
		WeightFormat format = new WeightFormat();
		// Axis labels and point values show at most one fraction digit.
		format.setMaximumFractionDigits(1);
		
		mRenderer.setLabelFormat(format);
		mCurrentRenderer.setChartValuesFormat(format);
		
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setBackgroundColor(Color.WHITE);
		mRenderer.setMarginsColor(Color.WHITE);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Screens at or below medium density get smaller text, tighter point-value spacing and a
		// 45 px left margin instead of 60 px for the Y labels.
		if (metrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
			int[] margins = {0, 45, 0, 0};
			mRenderer.setMargins(margins);
    		mRenderer.setLabelsTextSize(12);
    		mRenderer.setLegendTextSize(12);
    		mCurrentRenderer.setChartValuesTextSize(12);
    		mCurrentRenderer.setChartValuesSpacing(8);
    	}
    	else {
    		int[] margins = {0, 60, 0, 0};
			mRenderer.setMargins(margins);
    		mRenderer.setLabelsTextSize(18);
    		mRenderer.setLegendTextSize(18);
    		mCurrentRenderer.setChartValuesTextSize(18);
    		mCurrentRenderer.setChartValuesSpacing(15);
    	}
		mRenderer.setLabelsColor(Color.BLACK);
		mRenderer.setYLabelsColor(0, Color.BLACK);
		mRenderer.setXLabelsColor(Color.BLACK);
		mRenderer.setYLabelsPadding(22);
		// Y labels sit at the left edge, and the padding keeps them off the axis line.
		mRenderer.setYAxisAlign(Paint.Align.LEFT, 0);
		mRenderer.setGridColor(Color.GRAY);
		
		mRenderer.setDisplayValues(true);
		mRenderer.setDisplayChartValues(true);
		
		mRenderer.setShowGrid(true);
		
		mCurrentRenderer.setPointStrokeWidth(5);
		mCurrentRenderer.setPointStyle(PointStyle.POINT);
		mCurrentRenderer.setDisplayBoundingPoints(true);
		mCurrentRenderer.setLineWidth(3);
		
		objectiveRenderer.setColor(getResources().getColor(R.color.DarkGreen));
		objectiveRenderer.setLineWidth(2);
		
		// The band series have empty titles, so their legend entries are hidden.
		IMCThinRenderer.setShowLegendItem(false);
		IMCNormalRenderer.setShowLegendItem(false);
		IMCFatRenderer.setShowLegendItem(false);
		IMCObeseRenderer.setShowLegendItem(false);

		// Fewer axis labels on low-density screens keep them from overlapping.
		if(metrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
			mRenderer.setXLabels(3);
			mRenderer.setYLabels(3);
		}
		else {
			mRenderer.setXLabels(4);
			mRenderer.setYLabels(4);
		}
		
		// IMCshown is true at this point, so this call hides the bands and the chart opens without
		// them.
		toggle_imc_areas(null);
	}

	/**
	 * Has a View parameter so a layout can bind it as a click handler. Bands are hidden by making
	 * them transparent rather than removing them, which keeps series and renderer indexes aligned.
	 * Each call flips IMCshown.
	 */
	public void toggle_imc_areas(View v) {
		if (IMCshown) {
			IMCThinRenderer.setFillBelowLine(false);
			IMCThinRenderer.setColor(getResources().getColor(R.color.transparent));
			IMCThinRenderer.setFillBelowLineColor(getResources().getColor(R.color.transparent));
			IMCNormalRenderer.setFillBelowLine(false);
			IMCNormalRenderer.setColor(getResources().getColor(R.color.transparent));
			IMCNormalRenderer.setFillBelowLineColor(getResources().getColor(R.color.transparent));
			IMCFatRenderer.setFillBelowLine(false);
			IMCFatRenderer.setColor(getResources().getColor(R.color.transparent));
			IMCFatRenderer.setFillBelowLineColor(getResources().getColor(R.color.transparent));
			IMCObeseRenderer.setFillBelowLine(false);
			IMCObeseRenderer.setColor(getResources().getColor(R.color.transparent));
			IMCObeseRenderer.setFillBelowLineColor(getResources().getColor(R.color.transparent));
		}
		else {
			IMCThinRenderer.setFillBelowLine(true);
			IMCThinRenderer.setColor(getResources().getColor(R.color.LELIMCThin));
			IMCThinRenderer.setFillBelowLineColor(getResources().getColor(R.color.LELIMCThin));
			IMCNormalRenderer.setFillBelowLine(true);
			IMCNormalRenderer.setColor(getResources().getColor(R.color.LELIMCNormal));
			IMCNormalRenderer.setFillBelowLineColor(getResources().getColor(R.color.LELIMCNormal));
			IMCFatRenderer.setFillBelowLine(true);
			IMCFatRenderer.setColor(getResources().getColor(R.color.LELIMCFat));
			IMCFatRenderer.setFillBelowLineColor(getResources().getColor(R.color.LELIMCFat));
			IMCObeseRenderer.setFillBelowLine(true);
			IMCObeseRenderer.setColor(getResources().getColor(R.color.LELIMCObese));
			IMCObeseRenderer.setFillBelowLineColor(getResources().getColor(R.color.LELIMCObese));
		}
		IMCshown = !IMCshown;
		// Looks up the chart by the "chart" tag every rebuild sets. Before the first chart exists
		// this finds nothing, so the repaint is skipped.
		GraphicalView chart = (GraphicalView) 
    			((LinearLayout) findViewById(R.id.activity_content)).findViewWithTag("chart");
		if (chart != null) chart.repaint();
	}
	
	/**
	 * Installs the layout, then stops if the auth cookie check redirected. Otherwise it sets up
	 * the list, its row views and handlers, and starts the first load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		fan.setViews(R.layout.activity_curves_and_records, R.layout.fan);
    	super.addFan();

	    // When the helper returns true, none of the list or chart setup runs.
	    if (ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token")) {}
	    else {
	    	final CurvesDetailedActivity activity = this;

	    	final ListView array = (ListView) findViewById(R.id.listView1);
	    	
	    	// A progress bar footer, added as not selectable and hidden at first. onScroll shows
	    	// it while more data loads.
	    	ProgressBar pb = new ProgressBar(this);
	    	pb.setTag("FOOTER");
	    	array.addFooterView(pb, null, false);
	    	array.setDivider(null);
	    	array.getRootView().findViewWithTag("FOOTER").setVisibility(View.GONE);
			
	    	ArrayList<HashMap<String, String>> weightrecords = new ArrayList<HashMap<String, String>>();
	    	// Rows show the date in day-month-year order, the weight, and for every row after the
	    	// first the change since the previous row plus the percent change since the first row.
	    	// A date that does not parse is shown raw.
	    	adapter = new ArrayAdapter<HashMap<String, String>>(this, R.layout.weight_record_entry, weightrecords) {
	    		@Override
	    		public View getView(int position, View convertView, ViewGroup parent) {
	    			final HashMap<String, String> weightrecord = getItem(position);
	    			if (convertView == null) {
	    				LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    				convertView = vi.inflate(R.layout.weight_record_entry, null);
	    			}
	    			String date = weightrecord.get("date");
	    			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	    			SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
	    			try {
						long epoch = sdf.parse(date).getTime();
		    			((TextView) convertView.findViewById(R.id.date)).setText(sdf2.format(new Date(epoch)));
					} catch (ParseException e) {
						((TextView) convertView.findViewById(R.id.date)).setText(weightrecord.get("date"));
					}

	    			((TextView) convertView.findViewById(R.id.weight)).setText(weightrecord.get("weight"));

		    		// Worked example with first 80, previous 78 and current 76: diff is -2 and the
		    		// percentage is (76-80)/76*100 = -5.26. The percentage is relative to the
		    		// current weight, not the first.
		    		if (position > 0) {
		    			final HashMap<String, String> previous = getItem(position - 1);
		    			Float firstWeight = Float.parseFloat(getItem(0).get("weight"));
		    			Float oldWeight = Float.parseFloat(previous.get("weight"));
		    			Float newWeight = Float.parseFloat(weightrecord.get("weight"));
		    			Float diff = newWeight - oldWeight;
		    			Float percentage = (newWeight - firstWeight) / newWeight * 100;
		    			NumberFormat formatter = NumberFormat.getInstance();
		    			formatter.setMaximumFractionDigits(1);
		    			String output = formatter.format(diff) ;

		    			((TextView) convertView.findViewById(R.id.diff_kg)).setText(output);
			    		TextView percView = ((TextView) convertView.findViewById(R.id.diff_percent));
			    		TextView percUnit = ((TextView) convertView.findViewById(R.id.unit2));
			    		// intValue truncates toward zero, so -5.26 shows as -5 and -0.6 shows as
			    		// 0. The colour test below uses the unrounded value, so -0.6 still shows
			    		// green.
			    		percView.setText("" + percentage.intValue());
			    		if (percentage < 0) {
			    			percView.setTextColor(activity.getResources().getColor(R.color.LELValidGreen));
			    			percUnit.setTextColor(activity.getResources().getColor(R.color.LELValidGreen));
			    		}
			    		else if (percentage > 0) {
			    			percView.setTextColor(activity.getResources().getColor(R.color.LELErrorRed));
			    			percUnit.setTextColor(activity.getResources().getColor(R.color.LELErrorRed));
			    		}
			    		else {
			    			percView.setTextColor(Color.BLACK);
			    			percUnit.setTextColor(Color.BLACK);
			    		}
			    		// The first row has no cross, so only later rows can be deleted from the
			    		// list.
			    		convertView.findViewById(R.id.cross).setVisibility(View.VISIBLE);
			    		((TextView) convertView.findViewById(R.id.unit1)).setText(activity.getString(R.string.unite_kilo));
			    		percUnit.setText(activity.getString(R.string.unite_percentage));
		    		}
		    		else {
		    			((TextView) convertView.findViewById(R.id.diff_kg)).setText("");
		    			((TextView) convertView.findViewById(R.id.diff_percent)).setText("");
			    		((TextView) convertView.findViewById(R.id.unit1)).setText("");
			    		((TextView) convertView.findViewById(R.id.unit2)).setText("");
		    			convertView.findViewById(R.id.cross).setVisibility(View.GONE);
		    		}
		    		
		    		// Kept so the dialog callback below can remove the row from this adapter.
		    		final ArrayAdapter recordAdapter = this;
	    			
		    		Button cross = (Button) convertView.findViewById(R.id.cross);
		    		
		    		// Asks for confirmation. On yes, it sends the DELETE off the UI thread, then
		    		// removes the row and chart point locally without waiting for the server
		    		// reply.
		    		cross.setOnClickListener(new View.OnClickListener() {
		                public void onClick(View v) {
		                	AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		                	alert.setTitle("Confirmation");
		                	alert.setMessage("Etes-vous certain de vouloir supprimer cette entrée du journal ?");
		                	alert.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
		                	public void onClick(DialogInterface dialog, int whichButton) {
		                		Thread thread = new Thread(){
			                     	@Override
			                     	public void run(){
			                     		// Ids are stored as text of a Double, such as "12.0", so
			                     		// they are parsed and truncated to build
			                     		// "mes-courbes/12.json".
			                     		Double id = Double.parseDouble(weightrecord.get("id"));
			                     		APIHelper.deleteToWebService(activity, APIHelper.domain + "mes-courbes/" + id.intValue() + ".json");
			                     	}
			                     };
			                     thread.start();
			                     
			                     String date = weightrecord.get("date");
			                     recordAdapter.remove(weightrecord);
			                     array.invalidate();
			                     
	    		    			 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    			    			 try {
    			    				double epoch = sdf.parse(date).getTime();
						    		// The key is computed with the same pattern used when the
						    		// point was added, so the epoch matches the stored X value.
						    		mCurrentSeries.remove(mCurrentSeries.getIndexForKey(epoch));
    			    			 } catch (ParseException e) { }
			                     // The chart view is replaced, not repainted. The new view gets
			                     // the "chart" tag so toggle_imc_areas can find it.
			                     LinearLayout layout = (LinearLayout) findViewById(R.id.activity_content);
			                     layout.removeAllViews();
			                     mChart = ChartFactory.getTimeChartView(activity, mDataset, mRenderer, "dd/MM/yy");
			                     mChart.setTag("chart");
			                     layout.addView(mChart);
	    		    	     }
		                	});
		                	alert.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
		                	  public void onClick(DialogInterface dialog, int whichButton) {
		                	    // Canceled.
		                	  }
		                	});
		                	alert.show();
		                	
		                }
		    		});
	
	    			return convertView;
	    		}
	    	};
	    	array.setAdapter(adapter);
	    	
	    	// Opens the edit dialog for the clicked record, preloaded with its weight. Saving
	    	// sends a PUT and updates the list and chart in place.
	    	array.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					@SuppressWarnings("unchecked")
					final HashMap<String, String> map = (HashMap<String, String>) array.getItemAtPosition(position);
					Double current = Double.parseDouble(map.get("id"));
					final int recordId = current.intValue();
					// Remembered so a photo taken from this dialog is uploaded against this
					// record.
					weight_record_id = recordId;
					if (dialog == null) dialog = new Dialog(activity);
					dialog.setContentView(R.layout.time2_layout);
					dialog.setTitle("Modifier poids");
					dialog.setCancelable(true);
					HandwritingButton take_picture = (HandwritingButton) dialog.findViewById(R.id.take_picture);
					take_picture.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dispatchTakePictureIntent(CAMERA_PIC_REQUEST);
						}
					});
					dialog.findViewById(R.id.datePicker1).setVisibility(View.GONE);
					final NumberPickerView weight = (NumberPickerView) dialog.findViewById(R.id.numberPickerView1);
					// The weight is split across two pickers: whole kilos 1 to 200 and one decimal
					// digit 0 to 9.
					weight.setBounds(1, 200);
					Double last_weight = Double.parseDouble(map.get("weight"));
					
					weight.setValue(last_weight.intValue());
					final NumberPickerView weight_decimals = (NumberPickerView) dialog.findViewById(R.id.numberPickerView2);
					weight_decimals.setBounds(0, 9);
					// For 72.5 this gives 725 - 720 = 5 for the decimal picker.
					Double decimals = last_weight * 10 - (last_weight.intValue() * 10);
					weight_decimals.setValue(decimals.intValue());
					weight.setDecimalsView(weight_decimals);
					Button b = (Button) dialog.findViewById(R.id.button1);
					b.setText("Modifier");
					// Sends the new weight as form fields in the PUT query string, keeping the
					// original date. It then updates the row and the chart point without waiting
					// for the server.
					b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String params = "";
	
							params += "weight_record[date]=" + map.get("date");
							params += "&weight_record[weight]=" + weight.stringify(true);
							final String p = params;
							
							dialog.dismiss();
							Thread thread = new Thread(){
		                     	@Override
		                     	public void run(){
		                     		APIHelper.putToWebService(activity, APIHelper.domain + "mes-courbes/" + recordId + ".json?" + p);
		                     	}
		                    };
		                    thread.start();
							
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
							try {
								// The row map is updated before the date parse, so the list
								// changes even if the parse fails.
								map.put("weight", weight.stringify(true));
								adapter.notifyDataSetChanged();
								double epoch = sdf.parse(map.get("date")).getTime();
		    					// Replacing the point at its old index keeps the series in date
		    					// order.
		    					int idx = mCurrentSeries.getIndexForKey(epoch);
			    				mCurrentSeries.remove(idx);
			    				mCurrentSeries.add(idx, epoch, weight.getFloatValue());
							} catch (ParseException e) { }
	
		    				LinearLayout layout = (LinearLayout) findViewById(R.id.activity_content);
			                layout.removeAllViews();
			                mChart = ChartFactory.getTimeChartView(activity, mDataset, mRenderer, "dd/MM/yy");
			                mChart.setTag("chart");
			                layout.addView(mChart);
	
			                // Shows two weeks on each side of the latest point. 2*7*24*60*60*1000
			                // = 1,209,600,000 still fits in an int.
			                mRenderer.setXAxisMax(mCurrentSeries.getMaxX() + 2 * 7 * 24 * 60 * 60 * 1000);
			                mRenderer.setXAxisMin(mCurrentSeries.getMaxX() - 2 * 7 * 24 * 60 * 60 * 1000);
			                // Top is 5 above the highest weight. Bottom is 5 below the lower of
			                // the lowest weight and the goal: lowest 70 with goal 65 gives 60, and
			                // lowest 60 with goal 65 gives 55.
			                mRenderer.setYAxisMax(mCurrentSeries.getMaxY() + 5);
			                if (mCurrentSeries.getMinY() < objective)
			                	mRenderer.setYAxisMin(mCurrentSeries.getMinY() - 5);
			                else
			                	mRenderer.setYAxisMin(objective - 5);
			                // Panning is limited to two weeks beyond the first and last points and
			                // to weights 0 to 250.
			                double[] limits = {
			                		mCurrentSeries.getMinX() - 2 * 7 * 24 * 60 * 60 * 1000,
			                		mCurrentSeries.getMaxX() + 2 * 7 * 24 * 60 * 60 * 1000,
			                		0.0, 250.0 
			                };
			                mRenderer.setPanLimits(limits);
						}
					});
					// Any exception from showing the dialog is swallowed.
					try {
						dialog.show();
					} catch (Exception e) {
					}
				}
	    	});
	
	    	array.setOnScrollListener(this);
	    	
			// The first load shows the task's progress dialog. Later loads from scrolling pass
			// false and use the footer bar instead.
			refreshGraph(true);
	    }
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Loads more once the view end is within 1.5 screens of the last item. For example, first
		// 10, visible 6 and total 19 gives 10 + 9 = 19 ≥ 19, which triggers a load.
		if (!no_more && (first_search) && (firstVisibleItem + visibleItemCount * 1.5 >= totalItemCount)) {
    		view.getRootView().findViewWithTag("FOOTER").setVisibility(View.VISIBLE);
    		refreshGraph(false);
    	}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) { }

	/**
	 * Starts the async GET. APIHelper delivers the response text to onTaskComplete.
	 */
	public void refreshGraph(boolean showDialog) {
    	String url = APIHelper.domain + "mes-courbes.json";
    	APIHelper.NetworkGetTask objAsyncTask = new APIHelper.NetworkGetTask(this);
    	objAsyncTask.setShowDialog(showDialog);
    	objAsyncTask.execute(url);
    }

	/**
	 * Expects a JSON object whose keys are record ids mapped to [date, weight] arrays, plus
	 * optional objective, low_imc, big_imc and fat_imc numbers. An empty result becomes an empty
	 * object and still builds an empty chart, while malformed JSON returns with nothing changed.
	 */
	@Override
	public void onTaskComplete(String result) {
		JSONObject remote;
		if (result.equals("")) {
			remote = new JSONObject();
		}
		else {
			try {
				remote = new JSONObject(result);
			} catch (JSONException e) {
				e.printStackTrace();
				return ;
			}
		}
		// Fixed above the 250 pan limit, so the obese fill covers everything above the fat
		// threshold.
		IMCObese = 300;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		try {
			initChart();
			HashMap<String, ArrayList<Double> > datesWeights = new HashMap<String, ArrayList<Double> >();
			Iterator<String> keyIterator = remote.keys();
			ArrayList<Double> date_weight_id = new ArrayList<Double>();
			ArrayList<String> keys = new ArrayList<String>();
			while (keyIterator.hasNext()) {
				String id = keyIterator.next();
				// A special key whose value is not a number sets its field to -1, which later
				// disables that line or band.
				if (id.contentEquals("objective")) {
					try {
						objective = remote.getDouble("objective");
					} catch (JSONException e) {
						objective = -1.0;
					}
					continue ;
				}	

				if (id.contentEquals("low_imc")) {
					try {
						IMCThin = remote.getDouble("low_imc");
					} catch (Exception e) {
						IMCThin = -1.0;
					}
					continue ;
				}

				if (id.contentEquals("big_imc")) {
					try {
						IMCNormal = remote.getDouble("big_imc");
					} catch (Exception e) {
						IMCNormal = -1.0;
					}
					continue ;
				}

				if (id.contentEquals("fat_imc")) {
					try {
						IMCFat = remote.getDouble("fat_imc");
					} catch (Exception e) {
						IMCFat = -1.0;
					}
					continue ;
				}

				// Any other key is a record id. Index 0 of its array is the date text and index 1
				// is the weight.
				JSONArray date_weight = remote.getJSONArray(id);
				date_weight_id = new ArrayList<Double>();
				date_weight_id.add(date_weight.getDouble(1));
				date_weight_id.add(Double.parseDouble(id));
				// Records are keyed by date. If two share a date, the one iterated last wins, and
				// the date is listed only once.
				if (!keys.contains(date_weight.getString(0)))
					keys.add(date_weight.getString(0));
				datesWeights.put(date_weight.getString(0), date_weight_id);
			}

			// Dates in yyyy-MM-dd text sort in time order, so points and rows are added oldest
			// first. This makes row 0 the base for the percentages in getView.
			Collections.sort(keys);
			int size = keys.size();
			for (String key: keys) {
				double epoch = sdf.parse(key).getTime();
				mCurrentSeries.add(epoch, datesWeights.get(key).get(0));
				HashMap<String, String> entry = new HashMap<String, String>();
				// Stored as text of a Double, such as "12.0", which is why readers parse it with
				// Double.parseDouble.
				entry.put("id", "" + datesWeights.get(key).get(1));
				entry.put("weight", "" + datesWeights.get(key).get(0));
				entry.put("date", key);
				adapter.add(entry);
			}
			
			long last_date;
			long first_date;
			float last_weight = 0;
			// With no records, both ends of the time range are now and last_weight stays 0.
			if (keys.isEmpty()) {
				last_date = new Date().getTime();
				first_date = new Date().getTime();
			} else {
				last_date = sdf.parse(keys.get(size - 1)).getTime();
				first_date = sdf.parse(keys.get(0)).getTime();
				last_weight = datesWeights.get(keys.get(size - 1)).get(0).floatValue();
			}

			if (objective >= 0) {
				// 4L forces long arithmetic: 4*7*24*60*60*1000 = 2,419,200,000, which is above
				// Integer.MAX_VALUE.
				objectiveSeries.add(first_date - 4L * 7 * 24 * 60 * 60 * 1000, objective);
				objectiveSeries.add(last_date + 4L * 7 * 24 * 60 * 60 * 1000, objective);
			}
			else {
				// Without a goal, the goal series stays empty and its legend entry is hidden. The
				// last weight takes its place for the Y-axis bound.
				objective = last_weight;
				objectiveRenderer.setShowLegendItem(false);
			}

			long time;
			// The int product 604,800,000 fits, and later multiples are computed as long.
			long week = 7 * 24 * 60 * 60 * 1000;
			long epoch = first_date - 4 * week;
			long end_of_it_all = last_date + 4 * week;
			// Each band is a horizontal line with weekly points from four weeks before the first
			// record to four weeks after the last, closed by an end point. A single record gives 8
			// loop points plus the end point, 9 in all.
			if (IMCThin > -1) {
				for (time = epoch; time < end_of_it_all; time += week)
					IMCThinSeries.add(time, IMCThin);
				IMCThinSeries.add(end_of_it_all, IMCThin);
			}
			if (IMCNormal > -1) {
				for (time = epoch; time < end_of_it_all; time += week)
					IMCNormalSeries.add(time, IMCNormal);
				IMCNormalSeries.add(end_of_it_all, IMCNormal);
			}
			if (IMCFat > -1) {
				for (time = epoch; time < end_of_it_all; time += week)
					IMCFatSeries.add(time, IMCFat);
				IMCFatSeries.add(end_of_it_all, IMCFat);
			}
			if (IMCObese > -1) {
				for (time = epoch; time < end_of_it_all; time += week)
					IMCObeseSeries.add(time, IMCObese);		
				IMCObeseSeries.add(end_of_it_all, IMCObese);
			}

            // Adds the chart with the "chart" tag that toggle_imc_areas searches for.
            LinearLayout layout = (LinearLayout) findViewById(R.id.activity_content);
            mChart = ChartFactory.getTimeChartView(this, mDataset, mRenderer, "dd/MM/yy");
            mChart.setTag("chart");
            layout.addView(mChart);

            mRenderer.setXAxisMax(mCurrentSeries.getMaxX() + 2 * week);
            mRenderer.setXAxisMin(mCurrentSeries.getMaxX() - 2 * week);
            mRenderer.setYAxisMax(mCurrentSeries.getMaxY() + 5);
            if (mCurrentSeries.getMinY() < objective)
            	mRenderer.setYAxisMin(mCurrentSeries.getMinY() - 5);
            else
            	mRenderer.setYAxisMin(objective - 5);
            double[] limits = {
            		mCurrentSeries.getMinX() - 2 * week,
            		mCurrentSeries.getMaxX() + 2 * week,
            		0, 250
            };
            mRenderer.setPanLimits(limits);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    @Override
    public void onStart() {
      super.onStart();
      // Analytics start only when signed in, and onStop stops only what was started.
      if (ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token")) {}
      else {
        EasyTracker.getInstance().activityStart(this);
        // Set only after activityStart, so onStop calls activityStop only to match a start.
        tracked = true;
      }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the auth check on every resume, for example after returning from the camera. The
        // result is not used here.
        if (ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token")) {}
    }
    
    @Override
    public void onStop() {
      super.onStop();
      if (tracked)
          EasyTracker.getInstance().activityStop(this);
      // Cleared even when nothing was started, so the next onStart decides again.
      tracked = false;
    }
    
    /**
     * True only for the read-write MEDIA_MOUNTED state. A read-only mount returns false.
     */
    public static final boolean externalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
    
    /**
     * Chooses the image to crop: the camera result's data Uri when storage is writable. Otherwise
     * it uses a file Uri built from the path stored in the MediaStore row at mCapturedImageURI. It
     * then asks a crop activity for a 1:1, 256×256 crop returned inside the result Intent.
     */
    protected void doCrop(Intent data) {
    	String capturedImageFilePath = "";
    	Uri mImageCaptureUri = null;
    	if (externalStorageWritable() && data != null)
    		mImageCaptureUri = data.getData();
        if (!externalStorageWritable() || mImageCaptureUri == null) {
        	Cursor cursor = null;
        	// Any failure here is logged and leaves the Uri as it was, possibly null, before the
        	// crop is still attempted.
        	try {
	    		String[] projection = { MediaStore.Images.Media.DATA };
	    		cursor = this.getContentResolver().query(mCapturedImageURI, projection, null, null, null);
				int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				capturedImageFilePath = cursor.getString(column_index_data);
		        mImageCaptureUri = Uri.fromFile(new File(capturedImageFilePath));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) cursor.close();
			}
        }
        
        try {
	        Intent cropIntent = new Intent("com.android.camera.action.CROP");
	        
	        // indicate image type and Uri
	        cropIntent.setDataAndType(mImageCaptureUri, "image/*");
	        
	        // set crop properties
	        cropIntent.putExtra("crop", "true");
	        // indicate aspect of desired crop
	        cropIntent.putExtra("aspectX", 1);
	        // A square crop so the picture fits the dialog's image holder without distortion.
	        cropIntent.putExtra("aspectY", 1);
	        // indicate output X and Y
	        cropIntent.putExtra("outputX", 256);
	        cropIntent.putExtra("outputY", 256);
	        
	        // retrieve data on return
	        cropIntent.putExtra("return-data", true);
	        
	        // start the activity - we handle returning in onActivityResult
	        startActivityForResult(cropIntent, PIC_CROP);
        }
        catch (Exception anfe) {
        	// This also catches the case where no activity handles the crop action.
        	anfe.printStackTrace();
        }
    }
    
    /**
     * Chains the photo steps: a camera result starts the crop, and a crop result is shown and
     * uploaded. Cancelled or failed results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	try {
	        if (resultCode == RESULT_OK && requestCode == CAMERA_PIC_REQUEST) {
	        	doCrop(data);
	        }
	        else if (resultCode == RESULT_OK && requestCode == PIC_CROP) {
	            handleSmallCameraPhoto(data);
	        }
	    }
	    catch (IOException e) {
	    	e.printStackTrace();
	    }
    }

    /**
     * Reads the cropped bitmap from the "data" extra and shows it in the dialog. It encodes it as
     * Base64 JPEG at quality 100 and starts the upload, then shows the dialog again whether or not
     * a bitmap was found.
     */
    private void handleSmallCameraPhoto(Intent intent) throws IOException {
        // A screen recreated while the camera or crop app was in front has no edit dialog left
        // to take the picture.
        if (dialog == null) return;
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey("data")) {
        	Bitmap bmp = (Bitmap) extras.get("data");
        	if (bmp != null) {
        		ImageView picholder = (ImageView) dialog.findViewById(R.id.pic_holder);
            	if (picholder != null) {
            		picholder.setImageBitmap(bmp);
            		ByteArrayOutputStream stream = new ByteArrayOutputStream();
            		bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            		encodedImage = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
            		
            		sendPicture();
            	}
        	}
        }

		dialog.show();
    }

    /**
     * Copies the id and image into finals before starting the thread, so a later row click or
     * photo does not change this upload. The image goes in the "bytes_array" field of a PUT to the
     * record's URL.
     */
    public void sendPicture() {
    	final int id = weight_record_id;
    	final String img = encodedImage;
    	final CurvesDetailedActivity activity = this;
    	if (id != -1) {
    		Thread thread = new Thread(){
            	@Override
	         	public void run(){
	         		APIHelper.putImageToWebService(activity, APIHelper.domain + "mes-courbes/" + id + ".json", "bytes_array", img);
	         		if (waitForPicturePosted != null)
	         			waitForPicturePosted.sendEmptyMessage(0);
	         	}
	        };
	        thread.start();
    	}
    }
	
	/**
	 * Creates a MediaStore row titled with a timestamped name and passes its Uri as EXTRA_OUTPUT,
	 * so the camera writes the full image there. The Uri is kept in mCapturedImageURI for doCrop.
	 */
	private void dispatchTakePictureIntent(int actionCode) {
	    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    
	    // Uses the default locale, and the name takes the form LigneEnLigne_ followed by
	    // year-month-day_hour-minute-second.
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String fileName = "LigneEnLigne_"+ timeStamp +".jpg";
	    ContentValues values = new ContentValues();
	    values.put(MediaStore.Images.Media.TITLE, fileName);
	    mCapturedImageURI = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		String imageFilePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		File imageFile = new File(imageFilePath);

		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

        startActivityForResult(takePictureIntent, actionCode);
	}
}
