/*
 * Shows a notification dialog built from a flat JSON object passed in the receivedResult extra; it
 * closes at once if that extra is missing or cannot be parsed. onCreate reads the id and sendStat
 * settings, then builds the layout, colours, texts, picture and controls from the JSON keys. The
 * go button, or a box tap if enabled, sends the state to the MyHandleIntent service and closes.
 * The sound plays once, even across recreation, and once the dialog is built sendStat may report
 * it through an UpdateFetcher task.
 */
package com.bririlix.zarbolmasal.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririlix.zarbolmasal.R;
import com.bririlix.zarbolmasal.AppUtils;

import java.io.File;

import org.json.JSONObject;

public class MyDialogNotifyActivity extends Activity {
	boolean installDialog = false;
	String installUrl = "";
	String picUrl = "";

	JSONObject resultJson;
	String defaultUrl;

	boolean notificationOpened;
	Typeface font;
	int picFitPercent; // default = 100%;
	
	/**
	 * Parsed from the JSON "id"; it stays 0 when the key is missing or not numeric.
	 */
	int notificationId = 0;
	
	/**
	 * Set only at the end of onCreate, so the early exits never send a stat.
	 */
	boolean shown;
	
	int sendStatType = 0; //0: no stat, otherwise send stat
	
	@Override
	public void onBackPressed() {
		// Back is honoured only when dialogBackBtn is "1"; otherwise the dialog stays open.
		if(resultJson.has("dialogBackBtn")&&resultJson.optString("dialogBackBtn", "").equalsIgnoreCase("1")) super.onBackPressed();
	}

	void finishDialog()
	{
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	/**
	 * Sends only after the dialog has been shown and when sendStat was a non-zero number. It runs
	 * UpdateFetcher with mode 3 on the shared thread-pool executor, passing the id and the fixed
	 * strings "1" and "0".
	 */
	void sendStat() {
		if(shown&&sendStatType!=0) {
			(new UpdateFetcher(getApplicationContext(), null, null, 3, null)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ""+notificationId, "1", "0");
		}
	}

	/**
	 * Passes the state to the MyHandleIntent service, with the boolean flag extra false here and
	 * no jsonPayload extra, then closes the dialog.
	 */
	void launchHandler() {
		Intent intent = new Intent(getApplicationContext(), MyHandleIntent.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.putExtra("dialogInstall", installDialog);
		intent.putExtra("installUrlFile", installUrl);
		intent.putExtra("notificationOpenedRESTCall", notificationOpened);
		intent.putExtra("receivedResult", resultJson.toString());
		intent.putExtra("defaultUrl", defaultUrl);
		intent.putExtra("OneSignal", false);

		startService(intent);

		finishDialog();

	}
	
	/**
	 * Restored from the saved state in onCreate so the sound does not play again after recreation.
	 */
	boolean playedOnce = false;
	void playSound ()
	{
		if(playedOnce) return;
		playedOnce = true;
		
		// Sound is on unless playSound is "0". Any failure while playing it is logged and ignored.
		boolean playSound = true;
		if (resultJson!=null) {
			if(resultJson.has("playSound")) {
				String value = resultJson.optString("playSound", "");
				if (value.equalsIgnoreCase("0")) playSound = false;
			}
		}
		if(playSound) {
			try {
			    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
			    r.play();
			} catch (Exception e) {
			e.printStackTrace();
			}
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//leave the orientation unspecified on API 26, otherwise lock it to portrait
		if (AppUtils.isTargetSdkAbove26() && android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.O) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Intent intent = getIntent();


		if(intent.hasExtra("dialogInstall")) {
			installDialog = intent.getBooleanExtra("dialogInstall", false);
		}

		if(intent.hasExtra("installUrlFile")) {
			installUrl  = intent.getStringExtra("installUrlFile");
		}

		if(intent.hasExtra("picUrlFile")) {
			picUrl  = intent.getStringExtra("picUrlFile");
		}

		// The extra is the settings object itself, with no nesting. If it fails to parse, the
		// dialog closes.
		if(intent.hasExtra("receivedResult")) {
			String result  = intent.getStringExtra("receivedResult");
			try {
				resultJson = new JSONObject(result);
			} catch (Exception e) {
				finishDialog();
				return;
			}
		}

		if(resultJson==null) {
			finishDialog();
			return;
		}
		
		if(resultJson.has("id")) {
			String id = resultJson.optString("id", "0");
			try {
				notificationId = Integer.parseInt(id);

			} catch (NumberFormatException e) {
				notificationId = 0;
				e.printStackTrace();
			}
		}

		if(resultJson.has("wakeScreen")&&resultJson.optString("wakeScreen", "").equalsIgnoreCase("1")) this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		// Theme defaults to 1; only a value of 2 selects the second layout.
		int theme = 1;
		int layout=R.layout.dialog_notify_activity;
		if(resultJson.has("dialogTheme")) {
			String value = resultJson.optString("dialogTheme", "1");
			try {
				theme = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			if(theme==2) layout=R.layout.dialog_notify_activity2;
			else layout=R.layout.dialog_notify_activity;
		}

		setContentView(layout);

		font = AppUtils.getTypeface(this, "PYekan.ttf");
		final LinearLayout insideBox = (LinearLayout) findViewById(R.id.inside_box);
		LinearLayout titleBox = (LinearLayout) findViewById(R.id.title_box);
		TextView title = (TextView) findViewById(R.id.title1);
		TextView alert = (TextView) findViewById(R.id.title2);
		TextView text = (TextView) findViewById(R.id.text);
		TextView go = (TextView) findViewById(R.id.go);
		final ImageView pic = (ImageView) findViewById(R.id.pic);
		ImageView close = (ImageView) findViewById(R.id.close);


		title.setTypeface(font);
		alert.setTypeface(font);
		text.setTypeface(font);
		go.setTypeface(font);

		// A non-numeric sendStat leaves sendStatType at 0, which turns off the stat.
		if(resultJson.has("sendStat")) {
			String sendStatValue = resultJson.optString("sendStat", "0");
			try {
				sendStatType = Integer.parseInt(sendStatValue);

			} catch (NumberFormatException e1) {
				e1.printStackTrace();
			}
		}
		
		// Hex colours without '#', used only if Color.parseColor accepts them; otherwise the
		// default stays.
		String btnColor = "bc104d";
		if(resultJson.has("dialogThemeColorBtn")) {
			String colorString = resultJson.optString("dialogThemeColorBtn", "bc104d");
			try {
			    Color.parseColor("#"+colorString);
			    btnColor = colorString;
			} catch (Exception e) {
			e.printStackTrace();
			}
		}

		String titleBoxColor = "bc104d";
		if(resultJson.has("dialogThemeColorTitle")) {
			String colorString = resultJson.optString("dialogThemeColorTitle", "bc104d");
			try {
			    Color.parseColor("#"+colorString);
			    titleBoxColor = colorString;
			} catch (Exception e) {
			e.printStackTrace();
			}
		}

		GradientDrawable shape = new GradientDrawable();
		GradientDrawable shapeOnPressed = new GradientDrawable();
		GradientDrawable shapeTitleHead = new GradientDrawable();
		
		// Theme 2 keeps square corners. The other themes round the button corners and the title
		// head's top corners by 3 dp.
		if(theme!=2) {
			
			shapeTitleHead.setCornerRadius(1);
			
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			int cornerRadius = (int)(3f * displayMetrics.density);

			float[] corners = new float[]{
				    cornerRadius,cornerRadius,  // Top left radius in px 
				    cornerRadius,cornerRadius,     // Top right radius in px
				    0,0,     // Bottom right radius in px
				    0,0       // Bottom left radius in px
				};

			shapeTitleHead.setCornerRadii(corners);
			shape.setCornerRadius(cornerRadius);
			shapeOnPressed.setCornerRadius(cornerRadius);
		}
		
		shapeTitleHead.setColor(Color.parseColor("#"+titleBoxColor));
		titleBox.setBackgroundDrawable(shapeTitleHead);
		shape.setColor(Color.parseColor("#"+btnColor));
		// The "DD" prefix before the RRGGBB digits (an AARRGGBB colour keeps only those) gives
		// alpha 0xDD, about 87% opaque.
		shapeOnPressed.setColor(Color.parseColor("#"+"DD"+btnColor.substring(btnColor.length()-6)));
		// The pressed state comes first because the first matching state wins, and a pressed
		// button also matches enabled.
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[]{android.R.attr.state_pressed}, shapeOnPressed);
		drawable.addState(new int[]{android.R.attr.state_enabled}, shape);
		go.setBackgroundDrawable(drawable);

		// Texts with a missing or empty key are hidden with GONE; the go_box row goes too when
		// there is no button text.
		if (resultJson.has("myTitle")&&resultJson.optString("myTitle", "").length()>0) alert.setText(resultJson.optString("myTitle", ""));
		else {
			alert.setText("");
			alert.setVisibility(View.GONE);
		}
		
		if (resultJson.has("myAlert")&&resultJson.optString("myAlert", "").length()>0) {
			text.setText(resultJson.optString("myAlert", ""));
			if(resultJson.has("myAlertGravity")&&resultJson.optString("myAlertGravity", "").length()>0) {
				String alertGravity = resultJson.optString("myAlertGravity", "");
				if(alertGravity.equalsIgnoreCase("left")) text.setGravity(Gravity.LEFT);
				else if(alertGravity.equalsIgnoreCase("right")) text.setGravity(Gravity.RIGHT);
				else if(alertGravity.equalsIgnoreCase("center")) text.setGravity(Gravity.CENTER);
			}
		}
		else {
			text.setText("");
			text.setVisibility(View.GONE);
		}

		if (resultJson.has("dialogClickBtn")&&resultJson.optString("dialogClickBtn", "").length()>0) go.setText(resultJson.optString("dialogClickBtn", ""));
		else {
			go.setText("");
			LinearLayout goBox = (LinearLayout) findViewById(R.id.go_box);
			goBox.setVisibility(View.GONE);
		}

		// With no title and dialogExitBtn "0", the title box is hidden.
		if (resultJson.has("dialogTitle")&&resultJson.optString("dialogTitle", "").length()>0) title.setText(resultJson.optString("dialogTitle", ""));
		else
		{
			title.setText("");
			
			if(resultJson.has("dialogExitBtn"))
				if(resultJson.optString("dialogExitBtn", "").equalsIgnoreCase("0")) {
					LinearLayout ll = (LinearLayout) findViewById(R.id.title_box);
					ll.setVisibility(View.GONE);
				}
		}

		// A non-numeric value falls back to 100.
		if (resultJson.has("picFitPercent")) {
			String value = resultJson.optString("picFitPercent", "");
			try {
				picFitPercent = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				picFitPercent = 100;
				e.printStackTrace();
			}
		}
		else picFitPercent = 100;
		// A null path, or one of three characters or fewer, hides the picture.
		if (picUrl!=null&&picUrl.length()>3) {
			pic.setVisibility(View.VISIBLE);
			pic.setImageURI(Uri.parse(picUrl));
			
			// Runs after onCreate; it reads only the image bounds, then sizes the view to the
			// screen width less 22 dp scaled by picFitPercent, keeping the image's aspect ratio.
			insideBox.post(new Runnable() {
				@Override
				public void run() {
				    BitmapFactory.Options options = new BitmapFactory.Options();
				    options.inJustDecodeBounds = true;
				    BitmapFactory.decodeFile(new File(picUrl).getAbsolutePath(), options);
				    int imageHeight = options.outHeight;
				    int imageWidth = options.outWidth;
				    // a missing or undecodable picture has no size to fit
				    if (imageWidth <= 0) {
				        pic.setVisibility(View.GONE);
				        return;
				    }
				    
				    int width = (int) ((AppUtils.getScreenSize(getApplicationContext())[0] - AppUtils.dpToPx(22)) * (picFitPercent / 100f));
				    int height = width*imageHeight/imageWidth;
				    
					ViewGroup.LayoutParams params = pic.getLayoutParams();
					params.width = width;
					params.height = height;
					pic.setLayoutParams(params);
				}
			});
		}
		else pic.setVisibility(View.GONE);
		
		// INVISIBLE keeps the icon's space in the layout.
		if(resultJson.has("dialogExitBtn")&&resultJson.optString("dialogExitBtn", "").equalsIgnoreCase("0"))
			close.setVisibility(View.INVISIBLE);
		else close.setVisibility(View.VISIBLE);

		close.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishDialog();
			}
		});

		go.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				launchHandler();
			}
		});

		// When dialogBoxClick is "1", tapping the box does the same as the go button.
		if(resultJson.has("dialogBoxClick"))
			if(resultJson.optString("dialogBoxClick", "").equalsIgnoreCase("1"))
				insideBox.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						launchHandler();
					}
				});

		// Restores the played flag before playSound so recreation stays silent.
		if (savedInstanceState!=null) {
			playedOnce = savedInstanceState.getBoolean("playOnce");
		} 
		playSound();
		
		// Marks the dialog as shown only after it is fully built, then reports it if sendStat
		// asked for that.
		shown = true;
		sendStat();

	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saves the flag that onCreate reads back under the same "playOnce" key.
		savedInstanceState.putBoolean("playOnce", playedOnce);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
