/*
 * Shows and edits the signed-in user's profile. onCreate sends the user to MainActivity when the
 * auth_token cookie is missing. Otherwise it sets up the weight, height, birth-date and
 * reminder-time pickers and starts a GET of the user's editer.json; onTaskComplete writes the
 * answer into those views. save and changePassword send PUT requests on background threads,
 * between APIHelper.loadingStart and loadingDone. A new avatar passes through a camera activity,
 * then a crop activity, then an upload. The toggle methods keep parameters_expanded and
 * profile_expanded matched to which of the profile, parameters and password panels is open.
 */
package com.peldazo.lel;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the profile GET through AsyncGetListener.onTaskComplete and is the click listener for
 * the day views set up in onCreate.
 */
public class ProfileActivity extends FlyableActivity
	implements APIHelper.AsyncGetListener, View.OnClickListener {

	/** Set while the tracker counts this activity as started. */
	private boolean tracked = false;

	/**
	 * Track whether the parameters and profile panels are open. The animated and instant toggles
	 * both read and flip these flags, so each visibility change must come with a matching flag
	 * change.
	 */
	private boolean parameters_expanded = false;
	private boolean profile_expanded = false;
	private Bitmap image = null;
	private boolean	new_picture = false;
	/**
	 * Kept so that onPause can hide the GET's progress dialog when the activity leaves the screen.
	 */
	private APIHelper.NetworkGetTask objAsyncTask = null;
	/**
	 * Built once in onCreate. open_time_dialog shows it, and validateTime reads its two pickers
	 * and dismisses it.
	 */
	private Dialog timeDialog = null;
	/**
	 * The reminder time last confirmed, hour 0 to 23 and minute 0 to 59, set in onCreate and again
	 * in validateTime.
	 */
	private int hour = 0;
	private int minute = 0;

	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fan.setViews(R.layout.activity_profile, R.layout.fan);
		super.addFan();
		// redirect_if_cookie_missing returns true when it has sent the user to MainActivity. The
		// screen is built and the profile requested only when it returns false.
		if (!ActivitiesHelper.redirect_if_cookie_missing(ProfileActivity.this, MainActivity.class, "auth_token"))
		{
			// Hide the picture controls when the device has no camera
			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
					!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
				findViewById(R.id.picture).setVisibility(View.GONE);
				findViewById(R.id.avatar).setVisibility(View.GONE);
				findViewById(R.id.space).setVisibility(View.GONE);
				findViewById(R.id.take_picture).setVisibility(View.GONE);
			}
			
			// The target weight is split across two linked pickers: a whole part from 1 to 200
			// starting at 60, and tenths from 0 to 9. save links them again before it calls
			// stringify.
			NumberPickerView target_weight = (NumberPickerView)findViewById(R.id.numberPickerView1);
			target_weight.setBounds(1, 200);
			target_weight.setValue(60);
			NumberPickerView target_weight_decimals = (NumberPickerView)findViewById(R.id.numberPickerView2);
			target_weight_decimals.setBounds(0, 9);
			target_weight_decimals.setValue(0);
			target_weight.setDecimalsView(target_weight_decimals);
			
			// Height ranges from 100 to 220 and starts at 160, the same value onTaskComplete falls
			// back to.
			NumberPickerView height = (NumberPickerView)findViewById(R.id.numberPickerView3);
			height.setBounds(100, 220);
			height.setValue(160);
					
			// The picker starts at today. The listener pulls any date outside the range back in,
			// from today's month and day in 1900 up to today. For example, 1899-05-10 becomes 1900
			// with today's month and day, and any date after today becomes today.
			DatePicker d = (DatePicker)findViewById(R.id.datePicker1);
			Calendar today = Calendar.getInstance();
			d.init(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
					final Calendar d = Calendar.getInstance();
					int curYear = d.get(Calendar.YEAR);
					int curMonth = d.get(Calendar.MONTH);
					int curDay = d.get(Calendar.DAY_OF_MONTH);

					if (year < 1900) // no birth date before 1900
						view.updateDate(1900, curMonth, curDay);
					if (monthOfYear < curMonth && year == 1900)
						view.updateDate(1900, curMonth, curDay);
					if (dayOfMonth < curDay && year == 1900 && monthOfYear == curMonth)
						view.updateDate(1900, curMonth, curDay);

					if (year > curYear)
						view.updateDate(curYear, curMonth, curDay);
					if (monthOfYear > curMonth && year == curYear)
						view.updateDate(curYear, curMonth, curDay);
					if (dayOfMonth > curDay && year == curYear && monthOfYear == curMonth)
						view.updateDate(curYear, curMonth, curDay);
				}
			});
			d.invalidate();
			d.requestLayout();
			
			// These views send their clicks to this activity's onClick.
			findViewById(R.id.lundi).setOnClickListener(this);
			findViewById(R.id.mardi).setOnClickListener(this);
			findViewById(R.id.mercredi).setOnClickListener(this);
			findViewById(R.id.jeudi).setOnClickListener(this);
			findViewById(R.id.vendredi).setOnClickListener(this);
			findViewById(R.id.samedi).setOnClickListener(this);
			findViewById(R.id.dimanche).setOnClickListener(this);
			findViewById(R.id.tous_les_jours).setOnClickListener(this);
			// This button only opens the dialog; the chosen time reaches the screen through
			// validateTime.
			final HandwritingButton b = (HandwritingButton)findViewById(R.id.timeChanger);
			b.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					open_time_dialog(v);
				}
			});
			
			// setCancelable(false) stops the back key or an outside tap from closing the dialog.
			// Only validateTime dismisses it, so closing it always goes through that method.
			timeDialog = new Dialog(ProfileActivity.this);
			timeDialog.setContentView(R.layout.dialog_set_time);
			timeDialog.setTitle("Sélectionner heure");
			timeDialog.setCancelable(false);
			HandwritingButton button = (HandwritingButton) timeDialog.findViewById(R.id.validate);
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					validateTime(v);
				}
			});
			
			NumberPickerView hours = (NumberPickerView) timeDialog.findViewById(R.id.numberPickerView1);
			NumberPickerView minutes = (NumberPickerView) timeDialog.findViewById(R.id.numberPickerView2);
			hours.setBounds(0, 23);
			minutes.setBounds(0, 59);
			
			// A stored reminder hour takes priority over the clock. The minutes key is parsed
			// without its own null check, so both keys must be stored together and be numeric, or
			// parseInt throws.
			if (APIHelper.getData(ProfileActivity.this, "weight_reminder_hours") != null)
			{
				hours.setValue(Integer.parseInt(APIHelper.getData(ProfileActivity.this, "weight_reminder_hours")));
				minutes.setValue(Integer.parseInt(APIHelper.getData(ProfileActivity.this, "weight_reminder_minutes")));
			}
			else
			{
				hours.setValue(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
				minutes.setValue(Calendar.getInstance().get(Calendar.MINUTE));
			}
			
			// The time is zero padded, so 7 and 5 show as 07:05. The same values are copied into
			// hour and minute.
			TextView time = (TextView) findViewById(R.id.time);
			time.setText(String.format("%02d:%02d", hours.getValue(), minutes.getValue()));
			this.hour = hours.getValue();
			this.minute = minutes.getValue();
			
			// The answer arrives in onTaskComplete, with a progress dialog shown while the request
			// runs.
			String url = APIHelper.domain+"utilisateur/"+APIHelper.getData(ProfileActivity.this, "userid")+"/editer.json?";
			objAsyncTask = new APIHelper.NetworkGetTask(this);
			objAsyncTask.setShowDialog(true);
			objAsyncTask.execute(url);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		APIHelper.loadingDone();
		if (objAsyncTask != null)
			objAsyncTask.hideDialog();
	}

	@Override	
	public void onTaskComplete(String result) {
		try {
			if (result.equals(""))
			{
				@SuppressWarnings("unused")
				JSONObject json = new JSONObject();
				ActivitiesHelper.popup(ProfileActivity.this, getString(R.string.erreur), "Entrée introuvable");
			}
			else {
					final JSONObject remote = new JSONObject(result);
					if (remote.has("error"))
						APIHelper.alertJSONErrors(remote, this);
					else
					{
						Iterator<?> keys = remote.keys();

						while( keys.hasNext() ) {
							String key = (String)keys.next();
							try {
								JSONObject user = remote.getJSONObject(key);

								NumberPickerView target_weight = (NumberPickerView)findViewById(R.id.numberPickerView1);
								try {
									// A missing or non-numeric objective falls back to 60, the
									// same default set in onCreate. Its tenths go to the decimals
									// picker, so 72.5 shows as 72 and 5.
									double objective = user.getDouble("objective");
									target_weight.setValue((int) objective);
									((NumberPickerView)findViewById(R.id.numberPickerView2)).setValue((int) Math.round((objective - (int) objective) * 10));
								} catch(JSONException e) {
									target_weight.setValue(60);
								}
								
								// The text null is treated as a missing name and shown as an empty
								// field.
								String last_name = user.getString("last_name");
								if (last_name == null || last_name.contentEquals("null"))
									last_name = "";
								((EditText)findViewById(R.id.editText1)).setText(last_name);

								String first_name = user.getString("first_name");
								if (first_name == null || first_name.contentEquals("null"))
									first_name = "";
								((EditText)findViewById(R.id.editText2)).setText(first_name);
								
								DatePicker d = (DatePicker)findViewById(R.id.datePicker1);
								try {
									// A birthdate such as 2001-03-09 becomes year 2001, month
									// index 2 and day 9, because DatePicker months start at 0. A
									// malformed value is caught and leaves the picker's date
									// unchanged.
									String birthdate = user.getString("birthdate");
									if (birthdate != null && !birthdate.contentEquals("null")) {
										String pieces[] = birthdate.split("-");
										d.updateDate(Integer.parseInt(pieces[0]), Integer.parseInt(pieces[1]) - 1, Integer.parseInt(pieces[2]));
									}
									d.invalidate();
									d.requestLayout();
								} catch(Exception e) {
									d.invalidate();
								}
								
								NumberPickerView height = (NumberPickerView)findViewById(R.id.numberPickerView3);
								try {
									// A missing or non-integer height falls back to 160, the
									// onCreate default.
									int h = user.getInt("height");
									height.setValue(h);
								} catch(Exception e) {
									e.printStackTrace();
									height.setValue(160);
								}
								
								// Held in a final local so the download thread can read it.
								final JSONObject fUser = user;

								// Download the avatar off the UI thread, then show it
								new Thread(new Runnable() {
									public void run() {
										try {
											// A missing avatar key, a bad URL or a network failure
											// ends the thread in the catches below, leaving the
											// placeholder shown.
											String avatarUrl = fUser.getString("avatar");
											final URL thumb = new URL(avatarUrl);

											InputStream in = thumb.openStream();
											Drawable dr = Drawable.createFromStream(in, "src");
											in.close();
											ImageView shadow = (ImageView) findViewById(R.id.picture);
											ImageView picholder = (ImageView) findViewById(R.id.avatar);
											// post runs each Runnable on the UI thread, because
											// views may only be changed there. The avatar appears
											// and the placeholder shadow turns invisible.
											picholder.post(new Runnable() {
											     public void run() {
											    	 	picholder.setImageDrawable(dr);
														picholder.setVisibility(View.VISIBLE);
											     }
											 });
											shadow.post(new Runnable() {
											     public void run() {
											    	 	shadow.setVisibility(View.INVISIBLE);
											     }
											 });
										} catch (MalformedURLException e) {
										} catch (IOException | JSONException e) {
										}
									}
								}).start();

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void logout(View v) {
		APIHelper.deleteData(ProfileActivity.this, "auth_token");
		APIHelper.deleteData(ProfileActivity.this, "premium");
		APIHelper.deleteData(ProfileActivity.this, "userid");
		APIHelper.deleteData(ProfileActivity.this, "calometer");
		APIHelper.deleteData(ProfileActivity.this, "calometer_total");
		APIHelper.deleteCookie(ProfileActivity.this, APIHelper.domain, APIHelper.domain.replace("http://", "").replace("https://", ""), "auth_token");
		ActivitiesHelper.redirect(ProfileActivity.this, MainActivity.class, null, true, null);
	}
	
	/**
	 * Starts the camera step of the picture flow; its result returns to onActivityResult under
	 * CAMERA_PIC_REQUEST.
	 */
	public void take_picture(View v) {
		  dispatchTakePictureIntent(CAMERA_PIC_REQUEST);
	}
	
	/**
	 * Request codes that onActivityResult uses to tell the camera result from the crop result;
	 * they only need to differ.
	 */
	final static int CAMERA_PIC_REQUEST = 1111;
	final static int PIC_CROP = 1112;
	/**
	 * Set by dispatchTakePictureIntent to the MediaStore row the camera writes into, and read by
	 * doCrop when the camera result has no URI. Being static, it is shared by every instance of
	 * this activity.
	 */
	private static Uri mCapturedImageURI;
	  
	/**
	 * True only when external storage is mounted read-write; a read-only mount counts as not
	 * writable.
	 */
	public static final boolean externalStorageWritable(){
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	@SuppressWarnings("deprecation")
	protected void doCrop(Intent data) {
		Uri mImageCaptureUri = null;
		
		if (externalStorageWritable() && data != null)
			mImageCaptureUri = data.getData();
		
		// Fall back to the file behind the URI given to the camera
		if (!externalStorageWritable() || mImageCaptureUri == null)
		{
			try {
			    String[] projection = { MediaStore.Images.Media.DATA };
			    // Queries only the DATA column, which holds the file path of the image row.
			    Cursor cursor = getContentResolver().query(mCapturedImageURI, projection, null, null, null);
			    int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			    cursor.moveToFirst();
			    String capturedImageFilePath = cursor.getString(column_index_data);
			    cursor.close();
			    mImageCaptureUri = Uri.fromFile(new File(capturedImageFilePath));
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	
		try {
			Intent cropIntent = new Intent("com.android.camera.action.CROP");
			cropIntent.setDataAndType(mImageCaptureUri, "image/*");
			cropIntent.putExtra("crop", "true");
			cropIntent.putExtra("aspectX", 1);
			cropIntent.putExtra("aspectY", 1);
			cropIntent.putExtra("outputX", 256);
			cropIntent.putExtra("outputY", 256);
			cropIntent.putExtra("return-data", true);
			startActivityForResult(cropIntent, PIC_CROP);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
    }
	
	@Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    try
		{
			// A picture goes through two steps: the camera result (CAMERA_PIC_REQUEST) starts the
			// crop, and the crop result (PIC_CROP) carries the bitmap that gets uploaded. Cancelled
			// results are ignored.
			if (resultCode == RESULT_OK && requestCode == CAMERA_PIC_REQUEST) {
				doCrop(data);
			}
			else
			{
				if (resultCode == RESULT_OK && requestCode == PIC_CROP) {
					handleSmallCameraPhoto(data);
				}
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the cropped bitmap in the avatar view, then uploads it on a background thread to the
	 * user's .json through putImageToWebService, as a quality-100 JPEG in Base64. After the upload
	 * the thread opens ProfileActivity again, so the screen is rebuilt and loads the avatar from
	 * the server. A result with no data extra or no bitmap changes nothing.
	 */
	private void handleSmallCameraPhoto(Intent intent) throws IOException {
	    Bundle extras = intent.getExtras();
	    if (extras != null && extras.containsKey("data"))
	    {
		    Bitmap bmp = (Bitmap) extras.get("data");
		    if (bmp != null)
		    {
		    	ImageView shadow = (ImageView) findViewById(R.id.picture);
			    ImageView picholder = (ImageView) findViewById(R.id.avatar);
				
			    if (picholder != null)
			    {
					shadow.setVisibility(View.INVISIBLE);
					picholder.setImageBitmap(bmp);
					picholder.setVisibility(View.VISIBLE);
					
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
			        bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			        byte[] b = stream.toByteArray();
					// Base64.DEFAULT inserts line breaks into the encoded text.
					final String img = Base64.encodeToString(b, Base64.DEFAULT);
					
					// No loadingDone follows on this path; onPause calls it when the activity
					// leaves the screen.
					APIHelper.loadingStart(ProfileActivity.this);
					
					final Activity activity = ProfileActivity.this;
					Thread thread = new Thread()	{
					    @Override
					    public void run() {
					    	APIHelper.putImageToWebService(activity, APIHelper.domain+"utilisateur/"+APIHelper.getData(activity, "userid")+".json", "bytes_array", img);
					    	ActivitiesHelper.redirect(activity, ProfileActivity.class, "", false, null);
					    }
					};
					thread.start();
			    }
		    }
	    }
	}

	/**
	 * Returns the LigneEnLigne folder under the public Pictures directory and creates it if
	 * needed. mkdirs returns false both on failure and when the folder already exists, so exists
	 * decides: an existing folder is returned, and a missing one gives null.
	 */
	private File getAlbumDir() {
		File dir = null;
		String dirname = "LigneEnLigne/";
		// When storage is not mounted, null is returned.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES), dirname);
			
			if (dir != null) {	
				if (!dir.mkdirs()) {
					if (!dir.exists()){
						Log.d("error", "could not store picture in external sdcard");
						return null;
					}
				}
			}
		}

		return dir;
	}

	/**
	 * createTempFile adds a unique part between the timestamped prefix and .jpg. When getAlbumDir
	 * gives null, it uses the default temporary directory instead.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "LigneEnLigne_" + timeStamp + "_";
		File image = File.createTempFile(imageFileName, ".jpg", getAlbumDir());
		@SuppressWarnings("unused")
		String mCurrentPhotoPath = image.getAbsolutePath();
		return image;
	}

	/**
	 * Inserts a MediaStore image row titled with the current time and keeps its URI in
	 * mCapturedImageURI. It passes that URI as EXTRA_OUTPUT so the camera writes the full-size
	 * picture there. The camera's result returns with the given actionCode.
	 */
	private void dispatchTakePictureIntent(int actionCode) {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String fileName = "LigneEnLigne_" + timeStamp + ".jpg";
		ContentValues values = new ContentValues();
	    values.put(MediaStore.Images.Media.TITLE, fileName);
	    mCapturedImageURI = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		String imageFilePath = Environment.getExternalStorageDirectory().getAbsolutePath();
	    @SuppressWarnings("unused")
		File imageFile = new File(imageFilePath);
	    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
		startActivityForResult(takePictureIntent, actionCode);
	}

	/**
	 * Opens the panel only when the flag is off and the password form is hidden, and then closes
	 * the profile panel through toggle_profile. Otherwise it collapses the parameters panel if
	 * open and the password form if visible. A call while only the password form is open therefore
	 * closes the form and leaves parameters shut.
	 */
	public void toggle_parameters(View v) {
		if (!parameters_expanded && findViewById(R.id.changePasswordForm).getVisibility() != View.VISIBLE) {
			ViewsHelper.expand(findViewById(R.id.parameters_tab));
			parameters_expanded = true;
			if (profile_expanded)
				toggle_profile(null);
		}
		else {
			if (parameters_expanded) {
				ViewsHelper.collapse(findViewById(R.id.parameters_tab));
				parameters_expanded = false;
			}
			
			View form = findViewById(R.id.changePasswordForm);
			if (form.getVisibility() == View.VISIBLE) {
				ViewsHelper.collapse(form);
			}
		}
	}

	/**
	 * The instant toggles change visibility without animation and always hide the other two
	 * panels, so at most one panel stays visible. Both flags are rewritten to match.
	 */
	public void toggle_profile_instant(View v) {
		if (!profile_expanded) {
			findViewById(R.id.profile_tab).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.profile_tab).setVisibility(View.GONE);
		} 
		findViewById(R.id.parameters_tab).setVisibility(View.GONE);
		findViewById(R.id.changePasswordForm).setVisibility(View.GONE);
		
		profile_expanded = !profile_expanded;
		parameters_expanded = false;
	}
	
	public void toggle_parameters_instant(View v) {
		if (!parameters_expanded) {
			findViewById(R.id.parameters_tab).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.parameters_tab).setVisibility(View.GONE);
		}
		findViewById(R.id.profile_tab).setVisibility(View.GONE);
		findViewById(R.id.changePasswordForm).setVisibility(View.GONE);
		
		parameters_expanded = !parameters_expanded;
		profile_expanded = false;
	}
	
	/**
	 * Shows only the password form. No flag tracks the form, so the animated toggles read its
	 * visibility instead.
	 */
	public void toggle_password_instant(View v) {
		findViewById(R.id.parameters_tab).setVisibility(View.GONE);
		findViewById(R.id.profile_tab).setVisibility(View.GONE);
		findViewById(R.id.changePasswordForm).setVisibility(View.VISIBLE);
		
		parameters_expanded = false;
		profile_expanded = false;
	}
	
	/**
	 * Opening the profile panel also closes the parameters panel or password form through
	 * toggle_parameters; closing leaves them alone. Here toggle_parameters always takes its
	 * closing branch, so it does not depend on profile_expanded being flipped first.
	 */
	public void toggle_profile(View v) {
		if (profile_expanded) {
			ViewsHelper.collapse(findViewById(R.id.profile_tab));
		}
		else {
			ViewsHelper.expand(findViewById(R.id.profile_tab));
			if (findViewById(R.id.changePasswordForm).getVisibility() == View.VISIBLE || parameters_expanded) {
				toggle_parameters(null);
			}
		}
		profile_expanded = !profile_expanded;
	}

	/**
	 * Builds a form-encoded query of last name, first name, birth date as yyyy-MM-dd, objective
	 * and height, and sends it in the URL of a PUT on a background thread. Month index 2 and day 9
	 * give 03 and 09 after the +1 and padding. The Handler is created on the UI thread, so its
	 * loadingDone runs there once the thread sends message 0.
	 */
	public void save(View v) {
		String params = "";
		try {
			params += "user[last_name]=" + 
					URLEncoder.encode(((EditText)findViewById(R.id.editText1)).getText().toString(), "UTF-8");
			params += "&user[first_name]=" + 
					URLEncoder.encode(((EditText)findViewById(R.id.editText2)).getText().toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		DatePicker d = (DatePicker)findViewById(R.id.datePicker1);
		String month = ""+(d.getMonth()+1);
		if (d.getMonth()+1 < 10)
			month = "0" + (d.getMonth()+1);
		String day = ""+d.getDayOfMonth();
		if (d.getDayOfMonth() < 10)
			day = "0" + d.getDayOfMonth();
		
		try {
			params += "&user[birthdate]=" + 
					URLEncoder.encode(d.getYear()+"-"+month+"-"+day, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		NumberPickerView integerPart = (NumberPickerView) findViewById(R.id.numberPickerView1);
		NumberPickerView decimalPart = (NumberPickerView) findViewById(R.id.numberPickerView2);
		// Links the decimals picker to the whole part before stringify, as onCreate does, so the
		// objective is built from both pickers.
		integerPart.setDecimalsView(decimalPart);

		params += "&user[objective]="+integerPart.stringify(true);
		
		NumberPickerView height = (NumberPickerView) findViewById(R.id.numberPickerView3);
		params += "&user[height]="+height.stringify(true);
		
		final String p = params;

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				APIHelper.loadingDone();
			}
		};

		final Activity activity = ProfileActivity.this;
		Thread thread = new Thread()	{
		    @Override
		    public void run() {
		    	APIHelper.putToWebService(activity, APIHelper.domain+"utilisateur/"+APIHelper.getData(activity, "userid")+".json?"+p);
		    	handler.sendEmptyMessage(0);
		    }
		};

		APIHelper.loadingStart(this);
		thread.start();
	}
	
	public void toggleChangePassword(View v) {
		// When the form is hidden, toggle_parameters runs first. If the parameters panel is
		// closed, that call opens it and closes the profile panel. If it is open, the call
		// collapses it.
		View form = findViewById(R.id.changePasswordForm);
		if (form.getVisibility() == View.VISIBLE) {
			ViewsHelper.collapse(form);
		}
		else {
			toggle_parameters(null);
			ViewsHelper.expand(form);
		}
	}
	
	public void changePassword(View v) {
		// Sends the password, its confirmation and password_form=true as the PUT body. The handler
		// ends the loading indicator on the UI thread after the request returns.
		String params = "";
		try {
			params += "user[password]="+URLEncoder.encode(((EditText) findViewById(R.id.password)).getText().toString(), "UTF-8");
			params += "&user[password_confirmation]="+URLEncoder.encode(((EditText) findViewById(R.id.password_confirmation)).getText().toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		params += "&password_form=true";
		
		final String p = params;

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				APIHelper.loadingDone();
			}
		};

		final Activity activity = ProfileActivity.this;
		Thread thread = new Thread()	{
		    @Override
		    public void run() {
		    	// The passwords travel in the body of the PUT, never in its URL.
		    	APIHelper.putToWebService(activity, APIHelper.domain+"utilisateur/"+APIHelper.getData(activity, "userid")+".json", p);
		    	handler.sendEmptyMessage(0);
		    }
		};

		APIHelper.loadingStart(this);
		thread.start();
	}

	@Override
	public void onStart()	{
		super.onStart();
		if (!ActivitiesHelper.redirect_if_cookie_missing(ProfileActivity.this, MainActivity.class, "auth_token"))
		{
			EasyTracker.getInstance().activityStart(ProfileActivity.this);
			tracked = true;
		}
	}
	
	@Override
	public void onResume()	{
		super.onResume();
		if (ActivitiesHelper.redirect_if_cookie_missing(ProfileActivity.this, MainActivity.class, "auth_token"))
		{

		}
	}
	
	@Override
	public void onStop() {
		// tracked is reset so the next onStart decides again.
		super.onStop();
		if (tracked)
			EasyTracker.getInstance().activityStop(ProfileActivity.this);
		tracked = false;
	}

	@Override
	public void onClick(View v) {
	}

	public void preCheck() {
	}
	
	
	/**
	 * isShowing prevents showing the dialog a second time on repeated taps.
	 */
	public void	open_time_dialog(View v)	{
		if (!timeDialog.isShowing())
			timeDialog.show(); 	
	}
	
	/**
	 * Copies the dialog's pickers into hour, minute and the time label, zero padded as in
	 * onCreate, then closes the dialog.
	 */
	public void validateTime(View v)	{
		NumberPickerView hours = (NumberPickerView) timeDialog.findViewById(R.id.numberPickerView1);
		NumberPickerView minutes = (NumberPickerView) timeDialog.findViewById(R.id.numberPickerView2);
		TextView time = (TextView) findViewById(R.id.time);
		
		time.setText(String.format("%02d:%02d", hours.getValue(), minutes.getValue()));
		this.hour = hours.getValue();
		this.minute = minutes.getValue();
		timeDialog.dismiss();		
	}
	
}
