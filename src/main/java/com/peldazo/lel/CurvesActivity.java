/*
 * Shows a signed-in user's weight history as a time chart, lists each weighing in a dialog, and
 * manages weekly weigh-in reminders and a camera-and-crop picture flow. onCreate picks a layout by
 * premium status, starts a network fetch, and builds the list, reminder and time dialogs. The
 * fetched JSON reaches onTaskComplete, which builds the chart once through initChart, fills the
 * series and the list adapter, and sets the axis windows. The reminder checkboxes, the saved
 * "weight_reminderN" flags and the AlarmManager alarms are kept in step by onClick, preCheck,
 * validateTime and enableLocalNotifications. Camera results go from onActivityResult to doCrop and
 * then to handleSmallCameraPhoto; sendPicture uploads the encoded result on a background thread.
 */
package com.peldazo.lel;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.SortedMap;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

	/**
	 * Acts as the listener for its own network fetch (onTaskComplete) and for the reminder day
	 * checkboxes (onClick), so both arrive back in this activity.
	 */
	public class CurvesActivity extends FlyableActivity implements APIHelper.AsyncGetListener, View.OnClickListener {

		/** Set while the tracker counts this activity as started. */
		private boolean tracked = false;

		/**
		 * Request codes passed to startActivityForResult; onActivityResult tells the camera result
		 * from the crop result by these values.
		 */
		static final int CAMERA_PIC_REQUEST = 1111;
		static final int PIC_CROP = 1112 ;

		/**
		 * Static, so the MediaStore row created before the camera starts can still be read by
		 * doCrop after the result comes back, from any instance of this activity.
		 */
		private static Uri mCapturedImageURI = null;
		private static int counter = 0;

		private ArrayAdapter<HashMap<String, String>> adapter;
		private String encodedImage;

		private GraphicalView mChart;

		private XYSeriesRenderer mCurrentRenderer;
		private XYSeries mCurrentSeries;

		private XYSeriesRenderer objectiveRenderer;
		private XYSeries objectiveSeries;

		/**
		 * One renderer per band series; achartengine pairs renderer k with series k, so the add
		 * order in initChart must be the same for both lists.
		 */
		private XYSeriesRenderer IMCThinRenderer, IMCNormalRenderer, IMCFatRenderer, IMCObeseRenderer;
		private XYSeries IMCThinSeries, IMCNormalSeries, IMCFatSeries, IMCObeseSeries;
		/**
		 * Band heights read from the response; a value that fails to parse is set to -1, and bands
		 * at -1 or below are not plotted. IMCObese is fixed at 300 in onTaskComplete.
		 */
		private double IMCObese, IMCFat, IMCNormal, IMCThin;

		private int ENDLESS_PAGINATION_COUNT = 8;
		private boolean updating = false, no_more = false, first_search = false;
		private Dialog dialog = null;
		private Float last_weight = 0f;
		private long last_weight_date = 0;
		/**
		 * Used as-is when the response has no "objective" key; onTaskComplete replaces it with the
		 * last weight when the server sends -1 or a non-numeric value.
		 */
		private double objective = 50;
		private boolean forced_popup = false;
		/**
		 * IMCshown holds whether the bands are drawn filled; initialized blocks a second chart
		 * build when later fetch results arrive.
		 */
		private boolean IMCshown = true, initialized = false;
		private Dialog detailsDialog = null;
		private Dialog reminderDialog = null, timeDialog = null;
		private int hour = 12, minute = 0;

		private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
		private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
		private boolean changedPicture = false;
		private Handler waitForPicturePosted = null;
		/**
		 * -1 means no record is chosen, and sendPicture then uploads nothing.
		 */
		public int weight_record_id = -1;

		/**
		 * Date span of the loaded weighings in epoch milliseconds, or the load time for both when
		 * there are none.
		 */
		private long mLastDate = 0, mFirstDate = 0;

		/**
		 * Only users without the "premium" value are sent on; the bundle tags the redirect with
		 * campaign parameters.
		 */
		public void goto_premium(View v) {
			if(APIHelper.getData(this, "premium")==null) {
				Bundle b = new Bundle();

				b.putString("utm_medium", "CTA");
				b.putString("utm_campaign", "curves");
				ActivitiesHelper.redirect(this, DiscoverChocolateMethodActivity.class, "auth_token", false, b);
			}
		}

		/**
		 * Builds the six series and their renderers in one matching order: the four bands first,
		 * then the weight curve, then the objective line. It must run before any point is added.
		 * The last step calls toggle_imc_areas, which applies the hidden-band style and flips
		 * IMCshown to false.
		 */
		private void initChart(){

			initialized = true;

			mCurrentSeries = new XYSeries(getString(R.string.courbe_poids));
			objectiveSeries = new XYSeries("Objectif");
			IMCThinSeries = new XYSeries("");
			IMCNormalSeries = new XYSeries("");
			IMCFatSeries = new XYSeries("");
			IMCObeseSeries = new XYSeries("");


			// The widest band goes in first so each narrower band drawn after it paints over its
			// lower part; together the fills form stacked horizontal zones.
			mDataset.addSeries(IMCObeseSeries);
			mDataset.addSeries(IMCFatSeries);
			mDataset.addSeries(IMCNormalSeries);
			mDataset.addSeries(IMCThinSeries);

			mDataset.addSeries(mCurrentSeries);
			mDataset.addSeries(objectiveSeries);

			// making of renderers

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

			// The same formatter labels both the axes and the point values, with at most one
			// decimal digit.
			WeightFormat formatter = new WeightFormat();
			formatter.setMaximumFractionDigits(1);
			mRenderer.setLabelFormat(formatter);
			mCurrentRenderer.setChartValuesFormat(formatter);

			mRenderer.setApplyBackgroundColor(true);
			mRenderer.setBackgroundColor(Color.WHITE);
			mRenderer.setMarginsColor(Color.WHITE);

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Screens at 160 dpi or less get smaller margins, text and spacing; denser screens get
			// the larger values in the else branch.
			if(dm.densityDpi <= 160) {
				mRenderer.setMargins(new int[] {0, 45, 0, 0});
				mRenderer.setLabelsTextSize(12);
				mRenderer.setLegendTextSize(12);
				mCurrentRenderer.setChartValuesTextSize(12);
				mCurrentRenderer.setChartValuesSpacing(8);
			} else {
				mRenderer.setMargins(new int[] {0, 60, 0, 0});
				mRenderer.setLabelsTextSize(18);
				mRenderer.setLegendTextSize(18);
				mCurrentRenderer.setChartValuesTextSize(18);
				mCurrentRenderer.setChartValuesSpacing(15);
			}
			mRenderer.setLabelsColor(Color.BLACK);
			mRenderer.setYLabelsColor(0, Color.BLACK);
			mRenderer.setXLabelsColor(Color.BLACK);
			mRenderer.setYLabelsPadding(22);
			mRenderer.setYAxisAlign(Paint.Align.LEFT, 0);
			mRenderer.setGridColor(Color.GRAY);
			mRenderer.setDisplayValues(true);
			mRenderer.setDisplayChartValues(true);
			mRenderer.setShowGrid(true);
			mRenderer.setClickEnabled(true);
			mRenderer.setSelectableBuffer(10);

			mCurrentRenderer.setPointStrokeWidth(5);
			mCurrentRenderer.setPointStyle(PointStyle.POINT);
			mCurrentRenderer.setDisplayBoundingPoints(true);
			mCurrentRenderer.setLineWidth(3);

			objectiveRenderer.setColor(getResources().getColor(R.color.DarkGreen));
			objectiveRenderer.setLineWidth(2);

			IMCThinRenderer.setShowLegendItem(false);
			IMCNormalRenderer.setShowLegendItem(false);
			IMCFatRenderer.setShowLegendItem(false);
			IMCObeseRenderer.setShowLegendItem(false);

			if(dm.densityDpi <= 160) {
				mRenderer.setXLabels(3);
				mRenderer.setYLabels(3);
			} else {
				mRenderer.setXLabels(4);
				mRenderer.setYLabels(4);
			}

			toggle_imc_areas(null);
		}

		/**
		 * Flips the bands between transparent and filled colours. The guard returns before
		 * initChart has created the renderers. When IMCshown is true the bands are hidden, and
		 * when it is false they are filled; the flag is then inverted so it matches what is drawn.
		 */
		public void toggle_imc_areas(View v) {
			if(IMCThinRenderer == null) return;
			if (this.IMCshown) {
				IMCThinRenderer.setFillBelowLine(false);
				IMCThinRenderer.setColor(getResources().getColor(R.color.transparent));
				IMCThinRenderer
				.setFillBelowLineColor(getResources().getColor(R.color.transparent));

				IMCNormalRenderer.setFillBelowLine(false);
				IMCNormalRenderer
				.setColor(getResources().getColor(R.color.transparent));
				IMCNormalRenderer
				.setFillBelowLineColor(getResources().getColor(R.color.transparent));

				IMCFatRenderer.setFillBelowLine(false);
				IMCFatRenderer.setColor(getResources().getColor(R.color.transparent));
				IMCFatRenderer.setFillBelowLineColor(getResources().getColor(R.color.transparent));

				IMCObeseRenderer.setFillBelowLine(false);
				IMCObeseRenderer.setColor(getResources().getColor(R.color.transparent));
				IMCObeseRenderer
				.setFillBelowLineColor(getResources().getColor(R.color.transparent));
			} else {
				IMCThinRenderer.setFillBelowLine(true);
				IMCThinRenderer.setColor(getResources().getColor(R.color.LELIMCThin));
				IMCThinRenderer
				.setFillBelowLineColor(getResources().getColor(R.color.LELIMCThin));

				IMCNormalRenderer.setFillBelowLine(true);
				IMCNormalRenderer
				.setColor(getResources().getColor(R.color.LELIMCNormal));
				IMCNormalRenderer
				.setFillBelowLineColor(getResources().getColor(R.color.LELIMCNormal));

				IMCFatRenderer.setFillBelowLine(true);
				IMCFatRenderer.setColor(getResources().getColor(R.color.LELIMCFat));
				IMCFatRenderer.setFillBelowLineColor(getResources().getColor(R.color.LELIMCFat));

				IMCObeseRenderer.setFillBelowLine(true);
				IMCObeseRenderer.setColor(getResources().getColor(R.color.LELIMCObese));
				IMCObeseRenderer
				.setFillBelowLineColor(getResources().getColor(R.color.LELIMCObese));
			}

			this.IMCshown = !this.IMCshown;

			// The chart is found by its "chart" tag; it is null until onTaskComplete adds it, in
			// which case only the styles change and the next draw uses them.
			LinearLayout ll = (LinearLayout) findViewById(R.id.activity_content);
			GraphicalView mChart = (GraphicalView) ll.findViewWithTag("chart");

			if(mChart != null) {
				mChart.repaint();
			}
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Only the layout depends on premium status; the rest of the setup is the same for
			// both.
			if(APIHelper.getData(this, "premium")==null) {
				fan.setViews(R.layout.activity_curves_free, R.layout.fan);
			} else {
				fan.setViews(R.layout.activity_curves, R.layout.fan);
			}
			super.addFan();

			// Setup runs only when this call returns false; otherwise none of the dialogs exist.
			if(!ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token")) {
				TextView tv = (TextView) findViewById(R.id.activity_title);
				if(tv != null) {
					tv.setText("Mes courbes");
				}

				// The result reaches onTaskComplete, which adds rows to the adapter, so
				// initAdapter further down must have run before that result is handled.
				refreshGraph(true);

				APIHelper.getData(this, "tuto_curves");

				timeDialog = new Dialog(this);
				timeDialog.setContentView(R.layout.dialog_set_time);
				timeDialog.setTitle("S\u00e9lectionner heure");
				timeDialog.setCancelable(false);

				HandwritingButton b = (HandwritingButton) timeDialog.findViewById(R.id.validate);

				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						validateTime(v);
					}
				});

				detailsDialog = new Dialog(this);
				detailsDialog.setContentView(R.layout.weight_detail);
				detailsDialog.setTitle("");
				detailsDialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(0));
				detailsDialog.setCancelable(true);
				WindowManager.LayoutParams detailsDialog_params = detailsDialog.getWindow().getAttributes();
				detailsDialog_params.width = WindowManager.LayoutParams.MATCH_PARENT;
				detailsDialog_params.height = WindowManager.LayoutParams.WRAP_CONTENT;
				detailsDialog.getWindow().setAttributes(detailsDialog_params);

				reminderDialog = new Dialog(this);
				reminderDialog.setContentView(R.layout.weight_reminder);
				reminderDialog.setTitle("");
				reminderDialog
				.getWindow()
				.setBackgroundDrawable(new ColorDrawable(0));
				reminderDialog.setCancelable(true);
				WindowManager.LayoutParams params = reminderDialog.getWindow().getAttributes();
				params.width = WindowManager.LayoutParams.MATCH_PARENT;
				params.height = WindowManager.LayoutParams.WRAP_CONTENT;
				reminderDialog.getWindow().setAttributes(params);
				// Each day checkbox and the all-days checkbox report to onClick on this activity,
				// which maps the view id to a Calendar day number.
				reminderDialog.findViewById(R.id.lundi).setOnClickListener(this);
				reminderDialog.findViewById(R.id.mardi).setOnClickListener(this);
				reminderDialog.findViewById(R.id.mercredi).setOnClickListener(this);
				reminderDialog.findViewById(R.id.jeudi).setOnClickListener(this);
				reminderDialog.findViewById(R.id.vendredi).setOnClickListener(this);
				reminderDialog.findViewById(R.id.samedi).setOnClickListener(this);
				reminderDialog.findViewById(R.id.dimanche).setOnClickListener(this);
				reminderDialog.findViewById(R.id.tous_les_jours).setOnClickListener(this);
				reminderDialog.findViewById(R.id.tous_les_jours).setOnClickListener(this);

				b = (HandwritingButton) reminderDialog.findViewById(R.id.timeChanger);

				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						open_time_dialog(v);
					}
				});

				NumberPickerView hours = (NumberPickerView) timeDialog.findViewById(R.id.numberPickerView1);
				NumberPickerView minutes = (NumberPickerView) timeDialog.findViewById(R.id.numberPickerView2);

				hours.setBounds(0, 23);
				minutes.setBounds(0, 59);

				// The saved time wins over the current clock time. Both keys are written together
				// by validateTime, so having hours implies having minutes; a saved "07" parses to
				// 7.
				if(null != APIHelper.getData(this, "weight_reminder_hours")) {
					hours.setValue(Integer.parseInt(APIHelper.getData(this, "weight_reminder_hours")));
					minutes.setValue(Integer.parseInt(APIHelper.getData(this, "weight_reminder_minutes")));
				} else {
					hours.setValue(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
					minutes.setValue(Calendar.getInstance().get(Calendar.MINUTE));
				}

				TextView time = (TextView)reminderDialog.findViewById(R.id.time);
				// The reminder dialog shows the time zero-padded, e.g. hour 7 and minute 5 give
				// "07:05", and the same values seed the hour and minute fields used for new
				// alarms.
				time.setText(String.format("%02d:%02d", hours.getValue(), minutes.getValue()));
				hour = hours.getValue();
				minute = minutes.getValue();

				initAdapter();
			}
		}

		/**
		 * Wires the list inside the details dialog. A progress-bar footer is added and hidden at
		 * once; the adapter starts empty and is filled by onTaskComplete. Each row reformats its
		 * date, shows weight changes, and offers a delete button; tapping a row that did not come
		 * from a device opens AddWeightActivity for that record.
		 */
		private void initAdapter() {
			final ListView array = (ListView) detailsDialog.findViewById(R.id.listView1);

			ProgressBar pb = new ProgressBar(this);
			pb.setTag("FOOTER");
			array.addFooterView(pb, null, false);
			array.setDivider(null);
			// we start with invisible progressbar
			View footer = array.getRootView().findViewWithTag("FOOTER");
			footer.setVisibility(View.GONE);

			ArrayList<HashMap<String, String>> weightrecords = new ArrayList<HashMap<String, String>>();

			final Activity activity = this;

			// The backing list holds one map per weighing with the string keys "id", "weight",
			// "device" and "date", as built in onTaskComplete.
			adapter = new ArrayAdapter<HashMap<String, String>>(this, R.layout.weight_record_entry, weightrecords) {
				public View getView(int position, View convertView, ViewGroup parent) {
					final HashMap<String, String> weightrecord = getItem(position);
					if (convertView == null) {
						LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						convertView = vi.inflate(R.layout.weight_record_entry, null);
					}

					String date = weightrecord.get("date");
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
					SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy", Locale.US);

					// Stored dates are yyyy-MM-dd and are shown as dd-MM-yyyy; a date that fails
					// to parse is shown as stored.
					try {
						long epoch = sdf.parse(date).getTime();
						((TextView)convertView.findViewById(R.id.date)).setText(sdf2.format(new Date(epoch)));
					} catch (ParseException e) {
						((TextView)convertView.findViewById(R.id.date)).setText(weightrecord.get("date"));
					}

					((TextView) convertView.findViewById(R.id.weight)).setText(weightrecord.get("weight"));
					// The first row has no earlier weighing, so its change fields and delete
					// button are cleared and hidden in the else branch.
					if(position > 0) {

						HashMap<String, String> previous = getItem(position-1);
						Float firstWeight = Float.parseFloat(this.getItem(0).get("weight"));
						Float oldWeight = Float.parseFloat(previous.get("weight"));
						Float newWeight = Float.parseFloat(weightrecord.get("weight"));

						Float diff = newWeight - oldWeight;
						// diff compares with the row just above; percentage compares with the
						// first row but divides by the new weight. Example: first 80, previous 77,
						// new 76 gives diff -1 and percentage (76-80)/76*100 = -5.26, shown as -5
						// because intValue truncates toward zero.
						Float percentage = (newWeight - firstWeight) / newWeight * 100;

						NumberFormat formatter = NumberFormat.getInstance();
						formatter.setMaximumFractionDigits(1);
						String output = formatter.format(diff);

						((TextView) convertView.findViewById(R.id.diff_kg))
						.setText(output);
						TextView percView = ((TextView) convertView
								.findViewById(R.id.diff_percent));
						TextView percUnit = ((TextView) convertView
								.findViewById(R.id.unit2));
						percView.setText("" + percentage.intValue());

						// Rows whose device field is "Device" get a different background and show
						// the device marker; the item click listener also refuses to open these
						// rows for editing.
						if (weightrecord.get("device").contentEquals(
								"Device")) {
							convertView.setBackgroundColor(Color.parseColor("#E5E5E5"));
							convertView.findViewById(R.id.device).setVisibility(
									View.VISIBLE);
						} else {
							convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
							convertView.findViewById(R.id.device).setVisibility(
									View.GONE);
						}

						convertView.findViewById(R.id.cross).setVisibility(View.VISIBLE);

						((TextView) convertView.findViewById(R.id.unit1)).setText(activity.getString(R.string.unite_kilo));
						percUnit.setText(activity.getString(R.string.unite_percentage));
					} else {
						((TextView) convertView.findViewById(R.id.diff_kg)).setText("");
						((TextView) convertView.findViewById(R.id.diff_percent)).setText("");
						((TextView) convertView.findViewById(R.id.unit1)).setText("");
						((TextView) convertView.findViewById(R.id.unit2)).setText("");
						convertView.findViewById(R.id.cross).setVisibility(View.GONE);
					}

					// delete on click

					final ArrayAdapter recordAdapter = this;

					((Button) convertView.findViewById(R.id.cross)).setOnClickListener(new View.OnClickListener() {

								// On confirmation, the server delete runs on a new thread while
								// the row and the chart point are removed at once on the UI
								// thread, without waiting for the server reply.
								public void onClick(View v) {
									AlertDialog.Builder alert = new AlertDialog.Builder(activity);
									alert.setTitle("Confirmation");
									alert.setMessage("Etes-vous certain de vouloir supprimer cette entr\u00e9e du journal ?");

									  alert.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
										      public void onClick(DialogInterface dialog, int whichButton) {

										    	  Thread thread = new Thread()
													{
													  @Override
													  public void run() {
														// The id is stored as an integer string, e.g. "42";
														// parsing as Double and taking intValue turns it
														// back into 42 for the URL.
														Double id = Double.parseDouble(weightrecord.get("id"));
														APIHelper.deleteToWebService(activity,APIHelper.domain + "mes-courbes/" + id.intValue() + ".json");
													  }
													};

													thread.start();

													String date = weightrecord.get("date");

													recordAdapter.remove(weightrecord);
													array.invalidate();

													// Chart points are keyed by the date's epoch
													// milliseconds at midnight in the device time zone,
													// the same conversion onTaskComplete used, so the
													// lookup finds the point; if the date fails to parse
													// the point stays.
													SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

													try {
														Double epoch = (double) sdf.parse(date).getTime();
														mCurrentSeries.remove(mCurrentSeries.getIndexForKey(epoch));
													} catch (ParseException e1) {
													}
													mChart.invalidate();
													mChart.postInvalidate();
													mChart.repaint();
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
			array.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {
					@SuppressWarnings("unchecked")
					HashMap<String, String> map = (HashMap<String, String>) array.getItemAtPosition(position);
					// Integer.parseInt works here because the id strings were built from Integer
					// values in onTaskComplete.
					int weight_record_id = Integer.parseInt(map.get("id"));
					if(!map.get("device").contentEquals("Device")) {
						Bundle extras = new Bundle();
						extras.putInt("id", weight_record_id);
						extras.putString("date", map.get("date"));
						ActivitiesHelper.redirect(activity, AddWeightActivity.class, "auth_token", false, extras);
					}
				}
			});
		}

		/**
		 * Starts an asynchronous GET of the curves JSON; because this activity is the listener,
		 * the body comes back through onTaskComplete, with or without a progress dialog.
		 */
		public void refreshGraph(boolean showDialog) {
			String url = APIHelper.domain + "mes-courbes.json?system=ios";

			APIHelper.NetworkGetTask objAsyncTask = new APIHelper.NetworkGetTask(this);
			objAsyncTask.setShowDialog(showDialog);
			objAsyncTask.execute(new String[]{url});
		}

		/**
		 * Rounds half up on the exact binary value of the double. Example: round(72.346, 2) gives
		 * 72.35. Negative places throw IllegalArgumentException.
		 */
		public static double round(double value, int places) {
			if (places < 0) throw new IllegalArgumentException();

			BigDecimal bd = new BigDecimal(value);
			bd = bd.setScale(places, RoundingMode.HALF_UP);
			return bd.doubleValue();
		}

		@Override
		public void onTaskComplete(String result) {

			// Only the first result builds the chart; once initChart has run, later results are
			// ignored.
			if(initialized) return;

			JSONObject remote;
			// An empty body is treated as an empty object, which leads to an empty chart centred
			// on the current time.
			if(result.equals(""))
				remote = new JSONObject();
			else
				try {
					remote = new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
			SimpleDateFormat sdf;
			// The top band has a fixed height and is not taken from the response.
			IMCObese = 300;

			sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

			try {
				String key;
				JSONArray keyval;
				int size;
				HashMap<String, Double> datesWeights = new HashMap<String, Double>();
				HashMap<String, Integer> datesIds = new HashMap<String, Integer>();
				HashMap<String, String> datesDevice = new HashMap<String, String>();

				initChart();

				// Keys may come in any order, so each is handled on its own and the records are
				// sorted afterwards.
				Iterator<String> i = remote.keys();
				ArrayList<String> key_fragments = new ArrayList<String>();
				ArrayList<String> keys = new ArrayList<String>();

				while (i.hasNext()) {
					key = i.next();
					if(key.contentEquals("objective")) {
						try {
							objective = remote.getDouble("objective");
							// A server value of -1 is sent through the same catch as a bad value,
							// so both end with objective -1.
							if(objective == -1)
								throw new JSONException("");
						} catch (JSONException e) {
							objective = -1;
						}
					}
					else if(key.contentEquals("low_imc")) {
						try {
							IMCThin = remote.getDouble("low_imc");
						} catch (Exception e) {
							IMCThin = -1;
						}
					}
					else if(key.contentEquals("big_imc")) {
						try {
							IMCNormal = remote.getDouble("big_imc");
						} catch (Exception e) {
							IMCNormal = -1;
						}
					}
					else if(key.contentEquals("fat_imc")) {
						try {
							IMCFat = remote.getDouble("fat_imc");
						} catch (Exception e) {
							IMCFat = -1;
						}
					}
					else if(key.contentEquals("weight_records")) {
						keyval = remote.getJSONArray(key);
						JSONArray record;

						// Each record is an array read by position: 0 is the id, 1 the date, 2 the
						// weight, 4 the device. Records with an empty date are skipped. For a
						// repeated date the key is kept once and the last record's id, weight and
						// device win.
						for(int j = 0 ; j < keyval.length() ; ++j) {
							record = keyval.getJSONArray(j);

							if(!record.getString(1).contentEquals("")) {
								if(!keys.contains(record.getString(1))) keys.add(record.getString(1));
								datesDevice.put(record.getString(1), record.getString(4));
								datesWeights.put(record.getString(1), round(record.getDouble(2), 2));
								datesIds.put(record.getString(1), record.getInt(0));
							}
						}
					}
				}

				// yyyy-MM-dd strings sort lexically in date order, so the series and the list are
				// filled oldest first.
				Collections.sort(keys);

				Double epoch;
				size = keys.size();

				for(String fragment : keys) {
					if(!fragment.contentEquals("")) {
						epoch = (double) sdf.parse(fragment).getTime();
						mCurrentSeries.add(epoch, datesWeights.get(fragment));

						HashMap<String, String> map = new HashMap<String, String>();
						map.put("id", "" + String.valueOf(datesIds.get(fragment)));
						map.put("weight", "" + String.valueOf(datesWeights.get(fragment)));
						map.put("device", datesDevice.get(fragment) + "");
						map.put("date", fragment);
						adapter.add(map);
					}
				}

				long last_date = 0, first_date = 0;

				// With no weighings the X window is centred on now and the last weight stays 0.
				if(keys.isEmpty()) {
					last_weight = 0f;
					last_date = (new Date()).getTime();
					first_date = (new Date()).getTime();
				} else {
					last_weight = (float) datesWeights.get(
							keys.get(size-1)).doubleValue();
					last_date = sdf.parse(keys.get(size-1)).getTime();
					last_weight_date = last_date;
					first_date = sdf.parse(keys.get(0)).getTime();
				}

				mFirstDate = first_date;
				mLastDate = last_date;

				// One week in milliseconds, 604800000, which still fits in an int before the long
				// assignment.
				long week = 86400000 * 7;

				// The objective line spans four weeks either side of the data. Without an
				// objective it takes the last weight and its legend entry is hidden, but no line
				// is plotted.
				if (this.objective >= 0) {
					objectiveSeries.add(first_date-4*week, objective);
					objectiveSeries.add(last_date+4*week, objective);
				} else {
					this.objective = last_weight;
					objectiveRenderer.setShowLegendItem(false);
				}

				// Opens on a four-week window around the last weighing. Y runs from the lower of
				// the lowest weight and the objective minus 5 up to the last weight plus 5.
				// Example: weights 80 and 78 with objective 70 give Y from 65 to 83.
				mRenderer.setXAxisMax(last_date+2*week);
				mRenderer.setXAxisMin(last_date-2*week);
				mRenderer.setYAxisMax(last_weight+5);
				if(mCurrentSeries.getMinY() < objective)
					mRenderer.setYAxisMin(mCurrentSeries.getMinY()-5);
				else
					mRenderer.setYAxisMin(objective-5);

				// Panning is limited to two weeks either side of the data and to weights between 0
				// and 250.
				double limits[] = {first_date-2*week, last_date+2*week, 0, 250};

				mRenderer.setPanLimits(limits);

				long end_of_it_all = last_date+4*week;
				// Each band is a flat line with a point every week from four weeks before the
				// first weighing; the extra point after the loop ends it exactly at four weeks
				// after the last. A band left at its default of 0 because its key was missing is
				// still drawn.
				for (long t = first_date-4*week; t < end_of_it_all; t += week) {
					if (this.IMCThin > -1)
						IMCThinSeries.add(t, this.IMCThin);
				}
				if (this.IMCThin > -1)
					IMCThinSeries.add(end_of_it_all, this.IMCThin);

				for (long t = first_date-4*week; t < end_of_it_all; t += week) {
					if (this.IMCNormal > -1)
						IMCNormalSeries.add(t, this.IMCNormal);
				}
				if (this.IMCNormal > -1)
					IMCNormalSeries.add(end_of_it_all, this.IMCNormal);

				for (long t = first_date-4*week; t < end_of_it_all; t += week) {
					if (this.IMCFat > -1)
						IMCFatSeries.add(t, this.IMCFat);
				}
				if (this.IMCFat > -1)
					IMCFatSeries.add(end_of_it_all, this.IMCFat);

				for (long t = first_date-4*week; t < end_of_it_all; t += week) {
					if (this.IMCObese > -1)
						IMCObeseSeries.add(t, this.IMCObese);
				}
				if (this.IMCObese > -1)
					IMCObeseSeries.add(end_of_it_all, this.IMCObese);

				LinearLayout layout = (LinearLayout) findViewById(R.id.activity_content);
				// The chart view is created only now, after all points exist, and is tagged so
				// toggle_imc_areas can find it.
				mChart = ChartFactory.getTimeChartView(this, this.mDataset, this.mRenderer, "dd/MM/yy");
				mChart.setTag("chart");
				mChart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				layout.addView(mChart);

				mChart.setOnClickListener(new View.OnClickListener() {
		             @Override
		             public void onClick(View v) {
		                 // handle the click

		                 SeriesSelection seriesSelection = mChart.getCurrentSeriesAndPoint();

		                 // A tap only logs the selected point's X and Y values; the converted
		                 // point from toRealPoint is not used.
		                 mChart.toRealPoint(0);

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

			// An extra "force_popup" opens the add-weight screen once; forced_popup keeps it from
			// opening again in this instance.
			Bundle b = getIntent().getExtras();
			if(b != null) {
				if(b.containsKey("force_popup")) {

					if(!forced_popup) {
						add_weight_entry(null);
						forced_popup = true;
					}
				}
			}
		}

		/**
		 * The window ends at today, not at the last weighing. Y bounds come from the points inside
		 * that window, plus or minus 5; with no point there, they stay as they are.
		 */
		public void changeZoomLevel(int weeks_amount) {
			// mCurrentSeries is null until initChart runs, so zooming before data arrives does
			// nothing.
			if(mCurrentSeries != null) {
				long week = 86400000 * 7;

				Date today = new Date();
				double maxY = mCurrentSeries.getMaxY();
				SortedMap<Double, Double> range = mCurrentSeries.getRange(today.getTime()-weeks_amount*week, today.getTime(), true);
				Collection<Double> collec = range.values();
				// When the window holds no point, adding and then subtracting 5 gives back the
				// current Y bounds. Example with points: 4 weeks containing 78 to 82 gives Y from
				// 73 to 87.
				double min_range = collec.isEmpty() ? mRenderer.getYAxisMin() + 5 : Collections.min(collec);
				double max_range = collec.isEmpty() ? mRenderer.getYAxisMax() - 5 : Collections.max(collec);

				mRenderer.setXAxisMax(today.getTime());
				mRenderer.setXAxisMin(today.getTime()-weeks_amount*week);
				mRenderer.setYAxisMax(max_range + 5);

				mRenderer.setYAxisMin(min_range - 5);
				mChart.repaint();
			}
		}

		public void filter_one_week(View v) {
			changeZoomLevel(1);
		}

		public void filter_two_weeks(View v) {
			changeZoomLevel(2);
		}

		/**
		 * Months are counted as four-week blocks, so six months is 26 weeks and one year is 52.
		 */
		public void filter_one_month(View v) {
			changeZoomLevel(4);
		}

		public void filter_six_months(View v) {
			changeZoomLevel(26);
		}

		public void filter_one_year(View v) {
			changeZoomLevel(52);
		}

		@Override
		public void onPause() {
			super.onPause();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();

			if (dialog != null) {
				dialog.dismiss();
			}
			// The three dialogs are created together in onCreate, so a non-null detailsDialog
			// means the other two exist too.
			if (detailsDialog != null) {
				detailsDialog.dismiss();
				reminderDialog.dismiss();
				timeDialog.dismiss();
			}
		}

		public void add_weight_entry(View v) {
			ActivitiesHelper.redirect(this,AddWeightActivity.class,null,false,null);
		}

		public void display_weight_entries(View v) {
			if (!detailsDialog.isShowing())
				detailsDialog.show();
		}

		@Override
		public void onStart() {
			super.onStart();
			// The tracker is started only when the user is signed in; tracked records this so
			// onStop stops only what was started.
			if(!ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token")) {
				EasyTracker.getInstance().activityStart(this);
				tracked = true;
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			// Rechecks the day boxes from the saved flags every time the screen comes back.
			if(!ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token")) {
				APIHelper.getData(this, "tuto_curves");
				preCheck();
			}
		}

		public void shortcut_set_weight_reminder(View v) {
			if (!reminderDialog.isShowing())
				reminderDialog.show();
		}

		/**
		 * Day numbers are Calendar.DAY_OF_WEEK values, Sunday 1 through Saturday 7, so lundi maps
		 * to 2 and dimanche to 1; -1 stands for the all-days box.
		 */
		@Override
		public void onClick(View v) {
			int day = -1;
			switch(v.getId()) {
			case R.id.lundi :
				day = 2;
				break;
			case R.id.mardi :
				day = 3;
				break;
			case R.id.mercredi :
				day = 4;
				break;
			case R.id.jeudi :
				day = 5;
				break;
			case R.id.vendredi :
				day = 6;
				break;
			case R.id.samedi :
				day = 7;
				break;
			case R.id.dimanche :
				day = 1;
				break;
			case R.id.tous_les_jours :
				day = -1;
				break;
			}

			// Checking all days ticks every box and schedules all seven alarms. setChecked does
			// not fire click listeners, so this does not come back into onClick.
			if(((CheckBox) v).isChecked()) {
				if(day == -1) {
					((CheckBox)reminderDialog.findViewById(R.id.lundi)).setChecked(true);
					((CheckBox)reminderDialog.findViewById(R.id.mardi)).setChecked(true);
					((CheckBox)reminderDialog.findViewById(R.id.mercredi)).setChecked(true);
					((CheckBox)reminderDialog.findViewById(R.id.jeudi)).setChecked(true);
					((CheckBox)reminderDialog.findViewById(R.id.vendredi)).setChecked(true);
					((CheckBox)reminderDialog.findViewById(R.id.samedi)).setChecked(true);
					((CheckBox)reminderDialog.findViewById(R.id.dimanche)).setChecked(true);
					for (int i = 1 ; i <= 7 ; ++i) {
						setReminderForDay(i);
					}
				} else {
					setReminderForDay(day);
				}
			} else {
				// Unchecking one day also unticks the all-days box and cancels that day's alarm
				// and flag. Unchecking the all-days box itself changes nothing.
				if(day != -1) {
					((CheckBox)reminderDialog.findViewById(R.id.tous_les_jours)).setChecked(false);
					cancelReminderForDay(day, true);
				}
			}
		}

		/**
		 * Only ticks boxes, never unticks them. The flag keys use Calendar day numbers, so
		 * "weight_reminder2" is lundi, and the all-days box is ticked only when all seven flags
		 * exist.
		 */
		public void preCheck() {
			int count = 0;

			if(null != APIHelper.getData(this, "weight_reminder2")) {
				((CheckBox)reminderDialog.findViewById(R.id.lundi)).setChecked(true);
				++count;
			}

			if(null != APIHelper.getData(this, "weight_reminder3")) {
				((CheckBox)reminderDialog.findViewById(R.id.mardi)).setChecked(true);
				++count;
			}

			if(null != APIHelper.getData(this, "weight_reminder4")) {
				((CheckBox)reminderDialog.findViewById(R.id.mercredi)).setChecked(true);
				++count;
			}

			if(null != APIHelper.getData(this, "weight_reminder5")) {
				((CheckBox)reminderDialog.findViewById(R.id.jeudi)).setChecked(true);
				++count;
			}

			if(null != APIHelper.getData(this, "weight_reminder6")) {
				((CheckBox)reminderDialog.findViewById(R.id.vendredi)).setChecked(true);
				++count;
			}

			if(null != APIHelper.getData(this, "weight_reminder7")) {
				((CheckBox)reminderDialog.findViewById(R.id.samedi)).setChecked(true);
				++count;
			}

			if(null != APIHelper.getData(this, "weight_reminder1")) {
				((CheckBox)reminderDialog.findViewById(R.id.dimanche)).setChecked(true);
				++count;
			}

			if(count == 7)
				((CheckBox)reminderDialog.findViewById(R.id.tous_les_jours)).setChecked(true);
		}

		public void setReminderForDay(int day) {
			Calendar cal = Calendar.getInstance();
			// Moves to the given weekday inside the current week at the chosen time. If that
			// moment has passed it moves seven days on. Example: on a Wednesday, a Monday reminder
			// lands on the next Monday.
			cal.set(Calendar.DAY_OF_WEEK, day);
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minute);
			cal.set(Calendar.SECOND, 0);

			if(cal.getTimeInMillis() < (new Date()).getTime())
				cal.add(Calendar.DAY_OF_MONTH, 7);

			Intent intent = new Intent(this, AlarmBroadcastReceiver.class);
			intent.putExtra("alarm_message", "Pensez \u00e0 vous peser");
			// The request code differs per day, giving each day its own PendingIntent;
			// FLAG_UPDATE_CURRENT replaces the extras of an existing one rather than creating a
			// second.
			PendingIntent sender = PendingIntent.getBroadcast(this, 192830 + day, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// Fires every 7 days (604800000 ms) from the first time and wakes the device.
			am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 7 * 24 * 60 * 60 * 1000, sender);

			// The saved flag is what preCheck and validateTime later read to know which days are
			// on.
			APIHelper.saveData(this, "weight_reminder" + day, "true");
		}

		public void cancelReminderForDay(int day, boolean delete_data) {
			Intent intent = new Intent(this, AlarmBroadcastReceiver.class);
			// Builds the same component and request code as setReminderForDay; PendingIntent
			// matching ignores extras, so this finds and cancels the scheduled alarm.
			PendingIntent sender = PendingIntent.getBroadcast(this, 192830 + day, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			am.cancel(sender);
			if(delete_data)
				APIHelper.deleteData(this, "weight_reminder" + day);
		}

		public void open_time_dialog(View v) {
			if (!timeDialog.isShowing())
				timeDialog.show();
		}

		/**
		 * Applies a new time to all reminders: reads the pickers, updates the label and the hour
		 * and minute fields, then cancels every saved day and reschedules each checked one.
		 */
		public void validateTime(View v) {
			NumberPickerView hours = (NumberPickerView) timeDialog.findViewById(R.id.numberPickerView1);
			NumberPickerView minutes = (NumberPickerView) timeDialog.findViewById(R.id.numberPickerView2);

			TextView time = (TextView) reminderDialog.findViewById(R.id.time);
			time.setText(String.format("%02d:%02d", hours.getValue(), minutes.getValue()));

			hour = hours.getValue();
			minute = minutes.getValue();

			timeDialog.dismiss();

			// Cancelling with delete_data true clears the flags; the setReminderForDay calls below
			// write them back for the days still checked.
			for (int i = 1 ; i <= 7 ; ++i) {
				if(null != APIHelper.getData(this, "weight_reminder" + i))
					cancelReminderForDay(i, true);
			}

			if(((CheckBox)reminderDialog.findViewById(R.id.lundi)).isChecked())
				setReminderForDay(2);

			if(((CheckBox)reminderDialog.findViewById(R.id.mardi)).isChecked())
				setReminderForDay(3);

			if(((CheckBox)reminderDialog.findViewById(R.id.mercredi)).isChecked())
				setReminderForDay(4);

			if(((CheckBox)reminderDialog.findViewById(R.id.jeudi)).isChecked())
				setReminderForDay(5);

			if(((CheckBox)reminderDialog.findViewById(R.id.vendredi)).isChecked())
				setReminderForDay(6);

			if(((CheckBox)reminderDialog.findViewById(R.id.samedi)).isChecked())
				setReminderForDay(7);

			if(((CheckBox)reminderDialog.findViewById(R.id.dimanche)).isChecked())
				setReminderForDay(1);

			// Setting a time also clears the "weight_reminder_deactivated" value.
			APIHelper.deleteData(this, "weight_reminder_deactivated");

			// Saved zero-padded, e.g. 7 becomes "07"; onCreate parses these back into the pickers.
			APIHelper.saveData(this, "weight_reminder_hours", String.format("%02d", hours.getValue()));
			APIHelper.saveData(this, "weight_reminder_minutes", String.format("%02d", minutes.getValue()));
		}

		public void enableLocalNotifications() {
			// Restores the boxes from the saved flags first, so the alarms below follow what was
			// saved before, then enables every reminder control.
			preCheck();

			if(((CheckBox)reminderDialog.findViewById(R.id.lundi)).isChecked())
				setReminderForDay(2);

			if(((CheckBox)reminderDialog.findViewById(R.id.mardi)).isChecked())
				setReminderForDay(3);

			if(((CheckBox)reminderDialog.findViewById(R.id.mercredi)).isChecked())
				setReminderForDay(4);

			if(((CheckBox)reminderDialog.findViewById(R.id.jeudi)).isChecked())
				setReminderForDay(5);

			if(((CheckBox)reminderDialog.findViewById(R.id.vendredi)).isChecked())
				setReminderForDay(6);

			if(((CheckBox)reminderDialog.findViewById(R.id.samedi)).isChecked())
				setReminderForDay(7);

			if(((CheckBox)reminderDialog.findViewById(R.id.dimanche)).isChecked())
				setReminderForDay(1);

			APIHelper.deleteData(this, "weight_reminder_deactivated");


			((CheckBox)reminderDialog.findViewById(R.id.lundi)).setEnabled(true);
			((CheckBox)reminderDialog.findViewById(R.id.mardi)).setEnabled(true);
			((CheckBox)reminderDialog.findViewById(R.id.mercredi)).setEnabled(true);
			((CheckBox)reminderDialog.findViewById(R.id.jeudi)).setEnabled(true);
			((CheckBox)reminderDialog.findViewById(R.id.vendredi)).setEnabled(true);
			((CheckBox)reminderDialog.findViewById(R.id.samedi)).setEnabled(true);
			((CheckBox)reminderDialog.findViewById(R.id.dimanche)).setEnabled(true);
			((CheckBox)reminderDialog.findViewById(R.id.tous_les_jours)).setEnabled(true);

			((HandwritingButton)reminderDialog.findViewById(R.id.timeChanger)).setEnabled(true);
		}

		@Override
		public void onStop() {
			super.onStop();

			// Stops the tracker only if onStart started it, and always clears the flag.
			if (tracked)
				EasyTracker.getInstance().activityStop(this);
			tracked = false;
		}

		/* Checks if external storage is available for read and write */
		public final static boolean externalStorageWritable() {
			// Only MEDIA_MOUNTED counts; read-only and every other state return false.
			String state = Environment.getExternalStorageState();

			if (Environment.MEDIA_MOUNTED.equals(state)) {
				return true;
			}
			return false;
		}

		protected void doCrop(Intent data) {
			Uri mImageCaptureUri = null;

			// The crop source is taken from the returned intent only when storage is mounted and
			// the intent carries a URI.
			if(externalStorageWritable()) {
				if(data != null) {
					mImageCaptureUri = data.getData();
				}
			}

			// Otherwise the file path is looked up through MediaStore from the URI set by
			// dispatchTakePictureIntent; any failure is printed and the URI may remain null.
			if(!externalStorageWritable() || mImageCaptureUri == null) {
				Cursor cursor = null;
				try {
					String[] projection = { MediaStore.Images.Media.DATA };

					cursor = getContentResolver().query(mCapturedImageURI, projection, null, null, null);
					int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();

					String capturedImageFilePath = cursor.getString(column_index_data);
					mImageCaptureUri = Uri.fromFile(new File(capturedImageFilePath));
				} catch(Exception e) {
					e.printStackTrace();
				} finally {
					if(cursor != null) cursor.close();
				}
			}

			try{
			// this will open a new dialog to allow users to select and crop their images:
				Intent cropIntent = new Intent("com.android.camera.action.CROP");
				// set data type to image:
				cropIntent.setDataAndType(mImageCaptureUri, "image/*");
				// Asks the crop activity for a square 256 by 256 image, returned inline under the
				// "data" extra that handleSmallCameraPhoto reads.
				cropIntent.putExtra("crop", "true");
				// setting aspect ratio
				cropIntent.putExtra("aspectX", 1);
				cropIntent.putExtra("aspectY", 1);
				// setting target image dimensions
				cropIntent.putExtra("outputX", 256);
				cropIntent.putExtra("outputY", 256);
				cropIntent.putExtra("return-data", true);

				// start the activity - we handle returning in onActivityResult
				startActivityForResult(cropIntent, PIC_CROP);
			}
			// respond to users whose devices do not support the crop action:
			catch(Exception anfe){
			   // No crop activity or any other failure is only printed, and no result comes back.
			   anfe.printStackTrace();
			}
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			try {
				// The camera result leads to a crop request, and the crop result leads to showing
				// and encoding the image; results that are not RESULT_OK are ignored.
				if (resultCode == RESULT_OK && requestCode == CAMERA_PIC_REQUEST) {

					doCrop(data);

				} else if (resultCode == RESULT_OK && requestCode == PIC_CROP) {
					handleSmallCameraPhoto(data);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		private void handleSmallCameraPhoto(Intent intent) throws IOException {
			Bundle extras = intent.getExtras();

			if (dialog == null)
				add_weight_entry(null);

			if(extras != null) {
					Bitmap bmp;
					// The crop returns the bitmap inline under "data"; without it, nothing is
					// encoded and encodedImage keeps its earlier value.
					if(extras.containsKey("data")) {
						bmp = (Bitmap) extras.get("data");
						if(bmp != null) {
							ImageView picholder = (ImageView) dialog.findViewById(R.id.pic_holder);
							if(picholder != null) {
								picholder.setImageBitmap(bmp);
								// Stores the bitmap as a JPEG at quality 100, Base64-encoded into
								// encodedImage, and sets changedPicture.
								ByteArrayOutputStream stream = new ByteArrayOutputStream();
								bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
								encodedImage = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
								changedPicture = true;
							}
						}
					}
			}
			dialog.show();
		}

		public void see_diet_movie(View v) {
			ActivitiesHelper.redirect(this, DietMovieActivity.class, null, false, null);
		}

		public void sendPicture() {
			final Activity activity = this;

			// Copies the id and image into locals before the thread starts, so later changes to
			// the fields do not affect this upload.
			final int id = weight_record_id;
			final String img = encodedImage;

			if(id != -1) {
				 Thread thread = new Thread()
				 {
				   @Override
				   public void run() {
						// The PUT goes to the record's own URL with the image under "bytes_array";
						// the handler, if one is set, gets message 0 after the call returns.
						APIHelper.putImageToWebService(
								activity, APIHelper.domain + "mes-courbes/" + id
								+ ".json", "bytes_array", img);

						if(waitForPicturePosted != null)
							waitForPicturePosted.sendEmptyMessage(0);
				   }
				 };

				 thread.start();
			}
		}

		private void dispatchTakePictureIntent(int actionCode) {
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			// The file title carries a timestamp at second resolution, so two captures in the same
			// second share a title.
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			String imageFileName = "LigneEnLigne_" + timeStamp + ".jpg";

			ContentValues values = new ContentValues();
	    	values.put(MediaStore.Images.Media.TITLE, imageFileName);
	    	// Creates an empty MediaStore row and keeps its URI in the static field, where doCrop
	    	// can find the image after the camera returns.
	    	mCapturedImageURI = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

			String path = Environment.getExternalStorageDirectory().getAbsolutePath();
			File storageDir = new File(path);

			// The camera writes the full-size image to that URI; its result returns to
			// onActivityResult with the given request code.
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

			startActivityForResult(takePictureIntent, actionCode);
		}
	}
