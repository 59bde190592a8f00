/*
 * Home screen for a logged-in user that shows name, current and target weight and a BMI indicator,
 * first from values saved under "last_known_*" keys and then refreshed from the server. onCreate
 * fills the views from saved data and starts a GET on the user's edit JSON, whose reply reaches
 * onTaskComplete; that method saves each field back under the same keys, redraws the views and
 * fetches the avatar on a background thread. onStart runs the once-only welcome with GCM
 * registration and a rating prompt, and refreshes the food list when it is stale. The avatar photo
 * flow runs take_picture, then the camera, then doCrop, then handleSmallCameraPhoto, with
 * onActivityResult choosing the step by request code and the static mCapturedImageURI carrying the
 * camera output URI between steps.
 */
package com.peldazo.lel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.peldazo.lel.graduation_view.GraduationView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AsyncGetListener so the NetworkGetTask built with this activity hands its response
 * string to onTaskComplete.
 */
public class HomePageActivity extends FlyableActivity implements APIHelper.AsyncGetListener{
    private static int count = 0;
	/**
	 * Holds the rating prompt built in onStart so that onPause can dismiss it if it is still
	 * showing.
	 */
	private AlertDialog dialog = null;
	/**
	 * Kept as a field so onPause can hide this task's loading dialog when the activity leaves the
	 * foreground.
	 */
	private APIHelper.NetworkGetTask objAsyncTask = null;
   private Bitmap image = null;
    private boolean new_picture = false;

    /**
     * Request codes that onActivityResult uses to tell a camera result from a crop result, so the
     * two values must stay distinct.
     */
    static final int CAMERA_PIC_REQUEST = 1111;
    static final int PIC_CROP = 1112;

    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
        fan.setViews(R.layout.activity_homepage, R.layout.fan);
		super.addFan();

		 // So nobody can access this homepage without being authed as a User (UGLY)	
        if (ActivitiesHelper.redirect_if_cookie_missing(this, LoginActivity.class, "auth_token")){}
        else
        {
            // Any stored premium value, whatever its content, hides the premium button; only a
            // null lookup leaves it visible.
            if (APIHelper.getData(this, "premium") != null){
                View premiumBtn = findViewById(R.id.premium_btn);
                premiumBtn.setVisibility(View.GONE);
            }

    		String first_name = APIHelper.getData(this, "last_known_first_name");
    		String last_name = APIHelper.getData(this, "last_known_last_name");
    		String weight = APIHelper.getData(this, "last_known_weight");
    		String height = APIHelper.getData(this, "last_known_height");
    		String objective = APIHelper.getData(this, "last_known_objective");	
    		// Weights stored with a decimal comma, e.g. "72,5", are rewritten as "72.5" and saved
    		// back, because Float.parseFloat and Double.parseDouble below reject the comma form.
    		if (weight != null && weight.contains(",")){
    		    weight = weight.replace(",", ".");
    		    APIHelper.saveData(this, "last_known_weight", weight);
    		}
    		
    		if (objective != null)
    			((TextView) findViewById(R.id.target_weight_text)).setText(String.format("%d kg", Integer.parseInt(objective)));
    		// Shows one decimal and forces a comma separator whatever the locale, so a stored
    		// "72.5" shows as "72,5 kg".
    		if (weight != null)
    			((TextView) findViewById(R.id.current_weight)).setText(String.format("%.1f kg", Float.parseFloat(weight)).replace(".", ","));
    		// Both names must be present; otherwise the username is shown, and a missing username
    		// is printed by String.format as the text "null".
    		if (first_name != null && last_name != null)
    			((TextView) findViewById(R.id.full_name)).setText(String.format("%s %s", first_name, last_name));
    		else
    			((TextView) findViewById(R.id.full_name)).setText(String.format("%s", APIHelper.getData(this, "username")));
    		// BMI is drawn only when both weight and height are stored, since update_BMI needs
    		// both numbers.
    		if (weight != null && height != null)
    			update_BMI(Double.parseDouble(weight), Integer.parseInt(height));

    			String url = APIHelper.domain + "utilisateur/" + APIHelper.getData(this, "userid") + "/editer.json?";
    			
    			// Asynchronously update data ...  
    			objAsyncTask = new APIHelper.NetworkGetTask(this);   
    			// The loading dialog is shown only when the objective or the weight is missing,
    			// that is, when the screen has nothing cached to display while the request runs.
    			if (objective != null && weight != null)
    				objAsyncTask.setShowDialog(false);
    			else
    				objAsyncTask.setShowDialog(true);
    			objAsyncTask.execute(url);
		}
	}

	/**
	 * Does nothing for users who already have a premium flag; others go to the offer screen with
	 * campaign extras marking this call-to-action as coming from the homepage.
	 */
	public void goto_premium(View v){
        if (APIHelper.getData(this, "premium")==null){
            Bundle extras = new Bundle();
            extras.putString("utm_medium", "CTA");
            extras.putString("utm_campaign", "homepage");
            ActivitiesHelper.redirect(this, DiscoverChocolateMethodActivity.class, "auth_token", false, extras);
        }
	}
	
	/**
	 * Stops every loading indicator and the rating dialog so that none stays attached to an
	 * activity that is no longer in the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		APIHelper.loadingDone();

		// loading off in any case.
		if (objAsyncTask != null)
			objAsyncTask.hideDialog();
		ActivitiesHelper.dismiss();		
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	/**
	 * An empty response shows a user-not-found popup, a response with an "error" key is passed to
	 * alertJSONErrors, and any other object is read key by key; a null or unparseable result ends
	 * in the outer catch, which reports the server as unreachable.
	 */
	public void onTaskComplete(String result) {
		JSONObject remote;
		try
		{
			if (result.equals(""))
			{
				remote = new JSONObject();
				ActivitiesHelper.popup(this, this.getString(R.string.erreur), "Utilisateur introuvable");
			}
			else{
				remote = new JSONObject(result);
				if (remote.has("error")){
					APIHelper.alertJSONErrors(remote, this);
				}
				else{
					@SuppressWarnings("rawtypes")
					Iterator keys = remote.keys();
					while(keys.hasNext()){
							String key = (String)keys.next();
							try {
								JSONObject user = remote.getJSONObject(key);	
								TextView target_weight = (TextView)findViewById(R.id.target_weight_text);
								GraduationView grd = (GraduationView)findViewById(R.id.graduation_current_weight);
								// The target weight text is replaced only while the GraduationView
								// reports no change, so a target the user is editing is not
								// overwritten by the server value; the saved objective is updated
								// either way, with 60 as the default.
								if (!grd.hasChanged()){
									try{target_weight.setText(user.getInt("objective") + " kg");}
									catch(JSONException e){target_weight.setText("60 kg");}
								}		
								try{	APIHelper.saveData(this, "last_known_objective", user.getInt("objective") + "");		}								
								catch(JSONException e){APIHelper.saveData(this, "last_known_objective", "60");}	
								
     								 String last_name = user.getString("last_name");
     								 // org.json returns the text "null" for a JSON null, so that
     								 // text is turned into an empty string before saving and
     								 // display.
     								 if (last_name == null || last_name.contentEquals("null"))
     									last_name = "";
     								 APIHelper.saveData(this, "last_known_last_name", last_name);
     								 String first_name = user.getString("first_name");
     								 if (first_name == null || first_name.contentEquals("null"))
      										first_name = "";
     								 ((TextView)findViewById(R.id.full_name)).setText(first_name + " " + last_name);
    								 APIHelper.saveData(this, "last_known_first_name", first_name);
    								 
    								 
                                    // Missing height or weight fall back to 160 cm and 60 kg, and
                                    // those defaults are saved and used for the BMI like real
                                    // values.
                                    int height = 160;
    								try{ height = user.getInt("height");	}
    								catch(JSONException e){}
    								APIHelper.saveData(this, "last_known_height", height+"");
    								
                                    double weight = 60;
    								try{ weight = user.getJSONObject("current_weight").getDouble("weight");	}
    								catch(JSONException e){}
    								// Saved with a dot separator so that onCreate can parse it on
    								// the next launch, while the displayed text keeps the locale's
    								// format.
    								APIHelper.saveData(this, "last_known_weight", String.format("%.1f", weight).replace(",", "."));
    								((TextView)findViewById(R.id.current_weight)).setText(String.format("%.1f", weight) + " kg");

                                 // Update BMI                               
    								update_BMI(weight, height);
    								
    								// Load avatar
	   								final JSONObject finalUser = user;
	   								// The avatar download runs off the UI thread, and the drawable
	   								// is applied through post so the ImageView is changed only on
	   								// the UI thread; URL, network or JSON failures are silently
	   								// ignored and leave the current avatar in place.
	   								new Thread(new Runnable() {
	  									public void run() {
	  										try {
	  											String avatarUrl = finalUser.getString("avatar");
	  								            URL thumb_u;
	  											thumb_u = new URL(avatarUrl);
	  										    InputStream in = thumb_u.openStream();
	  										    Drawable pic = Drawable.createFromStream(in, "src");
	  										    in.close();
	  										    final ImageView picholder = (ImageView) findViewById(R.id.avatar);
	  										    picholder.post(new Runnable() {
	  										    	public void run() {
	  										    		picholder.setImageDrawable(pic);
	  										    		picholder.setPadding(0,0,0,0);
	  										    		picholder.setVisibility(View.VISIBLE);
	  										    	}
	  										    });
	  										} catch (MalformedURLException e) {
	  										} catch (IOException e) {
	  										} catch (JSONException e) {
	  										}
	  									}
	  								}).start();
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		catch(Exception ex){
			ex.printStackTrace();
			ActivitiesHelper.popup(this, getString(R.string.erreur), getString(R.string.serveur_injoignable));
		}
	}
  

	/**
	 * Height arrives in centimetres and is converted to metres, and the BMI is rounded to one
	 * decimal: 70 kg and 175 cm give 70 / 3.0625 = 22.857, then 228.57 rounds to 229, which is
	 * 22.9, shown as "22,9" with the happy smiley. Under 19 and from 25 up to 30 show neutral, and
	 * 30 or more shows bad; a height of 0 gives an infinite quotient and therefore the bad smiley.
	 */
	public void update_BMI(double weight, int height){
        double meter = ((float) height / 100);
        LinearLayout layout = (LinearLayout)findViewById(R.id.imc_holder);
		TextView imc_value = (TextView)findViewById(R.id.imc_value);
		ImageView imc_smiley = (ImageView)findViewById(R.id.imc_smiley);
        double bmi = (double)Math.round((10*(weight / (meter * meter))))/10;
		imc_value.setText((bmi+"").replace(".", ","));
		if (bmi < 19){
			imc_smiley.setBackgroundResource(R.drawable.redesign_smiley_neutral);
		}	
		else if (bmi < 25){
			imc_smiley.setBackgroundResource(R.drawable.redesign_smiley_happy);
		}			
		else if (bmi < 30){
			imc_smiley.setBackgroundResource(R.drawable.redesign_smiley_neutral);
		}				
		else
		{
			imc_smiley.setBackgroundResource(R.drawable.redesign_smiley_bad);
		}			
	}

	/**
	 * The analytics activityStart here is paired with activityStop in onStop.
	 */
	@Override
	  public void onStart() {
	    super.onStart();
	    EasyTracker.getInstance().activityStart(this);
    	
        if (ActivitiesHelper.redirect_if_cookie_missing(this, LoginActivity.class, "auth_token")){}
        else
        {
    	 // Ask only once
    	    if (APIHelper.getData(this, "welcome") == null){
    	    	// The flag is saved before anything else in the block, so the welcome, GCM setup
    	    	// and rating logic run only while no "welcome" value is stored.
    	    	APIHelper.saveData(this, "welcome", "true");           
    	        String welcome = getString(R.string.bonjour);
    	        String pseudo = APIHelper.getData(this, "username");
    	        if (pseudo == null)
    	        	pseudo = getString(R.string.mon_profil); //TODO : translate the reference / it's ugly ... 

    	    	EasyTracker.getTracker().sendEvent("Utilisateur", "Connexion", "", 0L);

    			super.addFan();
    	    	
    	    	// GCM 
    			context = getApplicationContext();
    	        // An empty stored registration id triggers a background registration; otherwise
    	        // the known id is pushed again.
    	        regid = getRegistrationId(context);
    	        if (regid.length() == 0) {
    	        	Log.d("GCM_LEL_DEBUG", "Requiring a new regID");
    	            registerBackground();
        		} else {
        			Log.d("GCM_LEL_DEBUG", "Your last known logid is " + regid);
        			pushRegid(regid);
        		}
    			gcm = GoogleCloudMessaging.getInstance(this);

    	        
    	        // The stored connection count is incremented each time this block runs, and at
    	        // counts 3, 6, 9 and so on the rating prompt is shown unless "never_rate" is set;
    	        // otherwise, or when the stored count cannot be parsed, a plain welcome popup is
    	        // shown.
    	        int newAmount = 0;
    	    	try {
    	    		String nbConnections = APIHelper.getData(this, "nbconnexions");
    	    		if (nbConnections != null)
	    	    		newAmount = Integer.parseInt(nbConnections);

    	    		newAmount += 1;
    	    		APIHelper.saveData(this, "nbconnexions", newAmount+"");

    	    		if ( (newAmount % 3 == 0) && APIHelper.getData(this, "never_rate") == null){

    	    			String msg = welcome + " " + pseudo + ", " + getString(R.string.bienvenue);
        	    		msg += ". " + getString(R.string.notez_nous);

        	    		final Activity activity = this;
   	    		        dialog = new AlertDialog.Builder(HomePageActivity.this)
	    	                .setTitle("")
	    	                .setMessage(msg)
	    	                .setNeutralButton(getString(R.string.pas_maintenant), new DialogInterface.OnClickListener() 
                            {
	    	            		// "Not now" saves nothing, so the prompt can appear again at the
	    	            		// next multiple of three.
	    	            		public void onClick( DialogInterface dialog, int id )
	    	            		{
	    	            			
	    	            		}
	    	            	}).setNegativeButton(getString(R.string.jamais), 
	    	            			new DialogInterface.OnClickListener() 
	    	            			{
		    	                	public void onClick( DialogInterface dialog, int id )
		    	                	{
		    	                		// Choosing "never" suppresses the rating prompt for good
		    	                		// by storing "never_rate".
		    	                		APIHelper.saveData(activity, "never_rate", "true");
		    	                	}
	    	                	 }).setPositiveButton(getString(R.string.d_accord), 
	    	                			new DialogInterface.OnClickListener() 
		    	            			{
			    	                	public void onClick( DialogInterface dialog, int id )
			    	                	{
			    	                		// Agreeing also sets "never_rate", so the prompt does
			    	                		// not return after the user has been sent to the
			    	                		// store.
			    	                		APIHelper.saveData(activity, "never_rate", "true");
			    	                	    final String appPackageName = "com.peldazo.lel";
			    	                	    Intent intent = new Intent(Intent.ACTION_VIEW);
			    	                	    // A market: details URI for this package opens the
			    	                	    // app's store listing.
			    	                	    intent.setData(Uri.parse("market://details?id=" + appPackageName));
			    	                	    startActivity(intent);

			    	                	}
			    	                })
			    	                .show();
    	    		}
    	    		else
    	    		{
   	    	    		ActivitiesHelper.popup(this, "", welcome + " " + pseudo + ", " + getString(R.string.bienvenue));
   	    	    	}

    	    	} catch (Exception e) {
    	    		ActivitiesHelper.popup(this, "", welcome + " " + pseudo + ", " + getString(R.string.bienvenue));
 	    	    }

    	    }
    	    
    	    String flist = APIHelper.getData(this, "foodlist");
    	    String recent = APIHelper.getData(this, "last_foodslist_update");
		    // The food list is rebuilt when either key is missing or the last update is more than
		    // 1000*60*60*24*3 = 259,200,000 ms (three days) old.
		    if (recent == null || flist == null || Calendar.getInstance(Locale.getDefault()).getTimeInMillis() - Long.parseLong(recent) > (1000*60*60*24*3)){
		    	new FeedInternalFoodsDBTask(this).execute(new String[] {});
			}    
        }
	  }

	
	
	public void edit_current_weight(View v){
		Bundle b = new Bundle();
		b.putBoolean("force_popup", true);
		// force_popup tells AddWeightActivity to open its input popup straight away.
		ActivitiesHelper.redirect(this, AddWeightActivity.class, "", false, b);
	}
	
	/**
	 * Works as a toggle: the first tap opens the GraduationView bound to the target text, and a
	 * tap while it is visible saves the value truncated to an int (64.7 becomes "64") locally and
	 * sends it to the server as user[objective].
	 */
	public void edit_target_weight(View v){
		GraduationView grd = ((GraduationView)findViewById(R.id.graduation_current_weight));		
		grd.setBoundView((TextView)findViewById(R.id.target_weight_text));
		grd.setUnit("kg");
		if (grd.getVisibility() == View.VISIBLE){
		    APIHelper.saveData(this, "last_known_objective", (int)grd.getValue()+""); 
            grd.save("utilisateur/" + APIHelper.getData(this, "userid") + ".json?", "user[objective]");
		}
		else
			grd.open();

	}
	
	public void edit_sport(View v){
		ActivitiesHelper.redirect(this, SportListActivity.class, null, false, null);
	}	
	

	public void goto_recommandations(View v){
		ActivitiesHelper.redirect(this, RecommandationsActivity.class, null, false, null);
	}
	
	public void goto_food_journals(View v){
		ActivitiesHelper.redirect(this, FoodNotebookListActivity.class, null, false, null);
	}
	public void goto_challenges(View v){
		ActivitiesHelper.redirect(this, ChallengeListActivity.class, null, false, null);
	}		
	public void goto_imc(View v){
		ActivitiesHelper.redirect(this, IMCActivity.class, null, false, null);
	}

	@Override
	public void onResume() {
		super.onResume();  
         // When the auth cookie is missing, this check sends the user to MainActivity, unlike
         // onCreate and onStart, which use LoginActivity.
         if (ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token")){}
         else{
            APIHelper.getData(this, "tuto_homepage");
         }
         

	}
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	public void take_picture(View v){
	     dispatchTakePictureIntent(CAMERA_PIC_REQUEST);
	}
	/**
	 * Returns true only when external storage is in the MEDIA_MOUNTED state; read-only or absent
	 * media give false.
	 */
	public static final boolean externalStorageWritable() {
	    String state = Environment.getExternalStorageState();

	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Uses the URI returned in the camera result when storage is mounted; otherwise, or when that
	 * URI is null, it looks up the file path of mCapturedImageURI in the MediaStore DATA column,
	 * which requires dispatchTakePictureIntent to have set that URI first.
	 */
	protected void doCrop(Intent data) {
	    Uri mImageCaptureUri = null;
	    if (externalStorageWritable() && data != null)
	    	mImageCaptureUri = data.getData();
	    if (!externalStorageWritable() || mImageCaptureUri == null){
	    	try{
		    	String[] proj = { MediaStore.Images.Media.DATA };
		    	Cursor cursor = getContentResolver().query(mCapturedImageURI, proj, null, null, null);
		    	int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		    	cursor.moveToFirst();
		
		    	String capturedImageFilePath = cursor.getString(column_index);
		    	cursor.close();
		    	mImageCaptureUri = Uri.fromFile(new File(capturedImageFilePath)); 
	    	}
	    	catch(Exception ex){
	    		ex.printStackTrace();
	    	}
	    }
	    
	    try
	    {
		    // Requests a 1:1 crop scaled to 256x256 with return-data set, so the cropped bitmap
		    // comes back in the "data" extra that handleSmallCameraPhoto reads; if no activity
		    // handles this action, the exception is only logged and no crop result arrives.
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
	    catch(Exception ex){
	    	ex.printStackTrace();
	    }
	}
	
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            // Canceled or failed results are ignored, so backing out of the camera or the crop
            // screen leaves the avatar unchanged.
            if (resultCode == RESULT_OK) {   
            	if (requestCode == CAMERA_PIC_REQUEST) {
		                doCrop(data);
            	}
            	else if (requestCode == PIC_CROP){
		                handleSmallCameraPhoto(data);
            	}
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
	/**
	 * Shows the cropped bitmap at once, encodes it as quality-100 JPEG in Base64 and uploads it on
	 * a separate thread; after the upload the thread redirects to HomePageActivity, so the screen
	 * reloads with server data.
	 */
	private void handleSmallCameraPhoto(Intent intent) throws IOException {
		   // Extra data
		    Bundle extras = intent.getExtras();
		    if (extras != null && extras.containsKey("data")) {
		        Bitmap bmp = (Bitmap) extras.get("data");
		     if (bmp != null){   
		    	        ImageView picholder = (ImageView) findViewById(R.id.avatar);
		    	        if (picholder != null){
		    	        	picholder.setImageBitmap(bmp);
		    	        	picholder.setVisibility(View.VISIBLE);
		    	        	
					 		ByteArrayOutputStream stream = new ByteArrayOutputStream();
							bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
							byte[] b = stream.toByteArray();
							final String img = Base64.encodeToString(b, Base64.DEFAULT);
				 
								// Upload asynchronously, refresh while it's done.
								APIHelper.loadingStart(this);
			    		    	final Activity activity = this;
			    		        Thread thread = new Thread() {
			    		            public void run() {
									    APIHelper.putImageToWebService(activity, APIHelper.domain + "utilisateur/" + APIHelper.getData(activity, "userid") + ".json", "bytes_array", img);
									    ActivitiesHelper.redirect(activity, HomePageActivity.class, "", false, null);
			    		           }
			    		        };
			    		        thread.start();
		    	        }
		      }
		  }
	
	}

    
    /**
     * Returns Pictures/LigneEnLigne/ on mounted external storage; a false mkdirs is accepted when
     * the folder already exists, and null is returned when storage is unmounted or the folder
     * cannot be created.
     */
    private File getAlbumDir() {
        File storageDir = null;
        // External Sdcard location
        String dirname = "LigneEnLigne/";
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            
            storageDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), dirname);

            if (storageDir != null) {
                if (!storageDir.mkdirs()) {
                    if (!storageDir.exists()) {
                        Log.d("error", "could not store picture in external sdcard");
                        return null;
                    }
                }
            }

        }

        return storageDir;

    }
    
    
    private File createImageFile() throws IOException {
        
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "LigneEnLigne_" + timeStamp + "_";
        // A null directory from getAlbumDir makes File.createTempFile use the system temporary
        // directory instead.
        File image = File.createTempFile(imageFileName, ".jpg", getAlbumDir());
        String mCurrentPhotoPath = image.getAbsolutePath();

        return image;

    }
    
    /**
     * Static so the URI set before the camera starts is still available to doCrop if the activity
     * is recreated in the same process.
     */
    private static  Uri mCapturedImageURI;
    
    /**
     * Inserts a MediaStore row titled with a yyyyMMdd_HHmmss timestamp and passes its URI as
     * EXTRA_OUTPUT, so the camera writes the full image there and doCrop can resolve that row when
     * the result carries no URI.
     */
    private void dispatchTakePictureIntent(int actionCode) {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String mImageCaptureName = "LigneEnLigne_"+timeStamp+".jpg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, mImageCaptureName);
        mCapturedImageURI = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
 
        String imageFilePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        File mImageCaptureFile = new File(imageFilePath);
        
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

        startActivityForResult(takePictureIntent, actionCode);
    
    }

}
