/*
 * Shows a push notification as a full-screen dialog styled from JSON. onCreate reads the install,
 * picture and payload extras, pulls the display settings out of the payload's nested custom.a.a
 * object into receivedResult, and finishes at once if that object is missing or cannot be parsed.
 * The settings choose the layout theme, colours, texts, picture size, which controls show, and
 * whether back or a tap on the box does anything. The go button (and, if enabled, the whole box)
 * passes the collected state to the MyHandleIntent service and closes; the close button only
 * closes. The sound plays once per dialog even across recreation, and a Flurry session runs from
 * onStart to onStop.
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
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.bririlix.zarbolmasal.R;
import com.bririlix.zarbolmasal.AppUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogNotifyActivity extends Activity {
	boolean installDialog = false;
	String installUrl = "";
	String picUrl = "";

	JSONObject payload;
	JSONObject receivedResult;
	String defaultUrl;

	boolean notificationOpened;
	Typeface font;
	int picFitPercent; // default = 100%;

	@Override
	public void onBackPressed() {
		// Back is honoured only when dialogBackBtn is "1"; otherwise the press is swallowed and
		// the dialog stays until close or go is tapped.
		if(receivedResult.has("dialogBackBtn")&&receivedResult.optString("dialogBackBtn", "").equalsIgnoreCase("1")) super.onBackPressed();
	}

	/**
	 * overridePendingTransition is called after finish so that the fade applies to this closing
	 * transition.
	 */
	void finishDialog()
	{
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Passes the dialog's state to the MyHandleIntent service as extras, with receivedResult and
	 * payload turned back into JSON text, then closes the dialog. The install flag and URL keep
	 * their field defaults (false and "") when the launching intent had no such extras.
	 */
	void launchHandler() {
		Intent intent = new Intent(getApplicationContext(), MyHandleIntent.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.putExtra("dialogInstall", installDialog);
		intent.putExtra("installUrlFile", installUrl);
		intent.putExtra("notificationOpenedRESTCall", notificationOpened);
		intent.putExtra("receivedResult", receivedResult.toString());
		intent.putExtra("defaultUrl", defaultUrl);
		intent.putExtra("OneSignal", true);
		intent.putExtra("jsonPayload", payload.toString());
		intent.putExtra("OneSignal", true);

		startService(intent);

		finishDialog();

	}
	
	/**
	 * Guards against a second play; onCreate restores it from the saved state so a recreated
	 * dialog stays silent.
	 */
	boolean playedOnce = false;
	void playSound ()
	{
		if(playedOnce) return;
		playedOnce = true;
		
		// Sound is on by default; a "0" in either playSound or dialogPlaySound turns it off.
		boolean playSound = true;
		if (receivedResult!=null) {
			if(receivedResult.has("playSound")) {
				String value = receivedResult.optString("playSound", "");
				if (value.equalsIgnoreCase("0")) playSound = false;
			}
			
			if(receivedResult.has("dialogPlaySound")) {
				String value = receivedResult.optString("dialogPlaySound", "");
				if (value.equalsIgnoreCase("0")) playSound = false;
			}
			
		}
		if(playSound) {
			// Any failure while getting or playing the ringtone is logged and ignored, so the
			// dialog still shows.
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

		// With no jsonPayload extra, receivedResult stays null and the check below closes the
		// dialog.
		if(intent.hasExtra("jsonPayload")) {
			String sentResult  = intent.getStringExtra("jsonPayload");
			try {
				payload = new JSONObject(sentResult);

				// custom, custom.a and custom.a.a are each rebuilt from their string form.
				// optString returns an object's JSON text, so each level may be stored either as
				// an object or as an escaped JSON string.
				if(payload.has("custom")){
					JSONObject custom = new JSONObject(payload.optString("custom"));

					if(custom.has("u"))
						defaultUrl = custom.optString("u", null);

					if(custom.has("a")){
						JSONObject customA = new JSONObject(custom.optString("a", ""));
						if(customA.has("a")) receivedResult = new JSONObject(customA.optString("a", ""));
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
				finishDialog();
				return;
			}
		}

		// Null when the payload lacks custom.a.a, so the dialog closes without showing anything.
		if(receivedResult==null) {
			finishDialog();
			return;
		}

		if(receivedResult.has("wakeScreen")&&receivedResult.optString("wakeScreen", "").equalsIgnoreCase("1")) this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		// Theme defaults to 1, and a non-numeric dialogTheme leaves it at 1. Only 2 selects the
		// second layout; any other number uses the first.
		int theme = 1;
		int layout=R.layout.dialog_notify_activity;
		if(receivedResult.has("dialogTheme")) {
			String value = receivedResult.optString("dialogTheme", "1");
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

		// Colours are hex digits without '#'. A value is used only if Color.parseColor accepts it,
		// so an invalid one such as "zz" keeps the default.
		String btnColor = "bc104d";
		if(receivedResult.has("dialogThemeColorBtn")) {
			String colorString = receivedResult.optString("dialogThemeColorBtn", "bc104d");
			try {
			    Color.parseColor("#"+colorString);
			    btnColor = colorString;
			} catch (Exception e) {
			e.printStackTrace();
			}
		}

		String titleBoxColor = "bc104d";
		if(receivedResult.has("dialogThemeColorTitle")) {
			String colorString = receivedResult.optString("dialogThemeColorTitle", "bc104d");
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
		
		// Theme 2 skips this block, so its shapes keep GradientDrawable's square corners.
		if(theme!=2) {
			
			shapeTitleHead.setCornerRadius(1);
			
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			// Three dp converted to pixels; for example, density 2.0 gives a 6 px radius. The
			// title head rounds only its top corners so it sits flush on the body below.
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
		// alpha 0xDD. For example, bc104d becomes #DDbc104d, about 87% opaque.
		shapeOnPressed.setColor(Color.parseColor("#"+"DD"+btnColor.substring(btnColor.length()-6)));
		// The pressed state is added first because StateListDrawable uses the first state that
		// matches. A pressed button is also enabled, so in the other order the pressed shape would
		// never show.
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[]{android.R.attr.state_pressed}, shapeOnPressed);
		drawable.addState(new int[]{android.R.attr.state_enabled}, shape);
		go.setBackgroundDrawable(drawable);

		// Each text below is hidden with GONE when its key is missing or empty, so it takes no
		// space in the layout.
		if (receivedResult.has("myTitle")&&receivedResult.optString("myTitle", "").length()>0) alert.setText(receivedResult.optString("myTitle", ""));
		else {
			alert.setText("");
			alert.setVisibility(View.GONE);
		}
		
		if (receivedResult.has("myAlert")&&receivedResult.optString("myAlert", "").length()>0) {
			text.setText(receivedResult.optString("myAlert", ""));
			// Only left, right and center change the alignment; any other value keeps the layout's
			// gravity.
			if(receivedResult.has("myAlertGravity")&&receivedResult.optString("myAlertGravity", "").length()>0) {
				String alertGravity = receivedResult.optString("myAlertGravity", "");
				if(alertGravity.equalsIgnoreCase("left")) text.setGravity(Gravity.LEFT);
				else if(alertGravity.equalsIgnoreCase("right")) text.setGravity(Gravity.RIGHT);
				else if(alertGravity.equalsIgnoreCase("center")) text.setGravity(Gravity.CENTER);
			}
		}
		else {
			text.setText("");
			text.setVisibility(View.GONE);
		}

		// Without button text the whole go_box row is hidden, so only the close control or a box
		// click can act.
		if (receivedResult.has("dialogClickBtn")&&receivedResult.optString("dialogClickBtn", "").length()>0) go.setText(receivedResult.optString("dialogClickBtn", ""));
		else {
			go.setText("");
			LinearLayout goBox = (LinearLayout) findViewById(R.id.go_box);
			goBox.setVisibility(View.GONE);
		}

		// With no title and dialogExitBtn "0", the whole title box is hidden because it would hold
		// nothing visible.
		if (receivedResult.has("dialogTitle")&&receivedResult.optString("dialogTitle", "").length()>0) title.setText(receivedResult.optString("dialogTitle", ""));
		else
		{
			title.setText("");
			
			if(receivedResult.has("dialogExitBtn"))
				if(receivedResult.optString("dialogExitBtn", "").equalsIgnoreCase("0")) {
					LinearLayout ll = (LinearLayout) findViewById(R.id.title_box);
					ll.setVisibility(View.GONE);
				}
		}

		// A non-numeric value falls back to 100, meaning the full available width.
		if (receivedResult.has("picFitPercent")) {
			String value = receivedResult.optString("picFitPercent", "");
			try {
				picFitPercent = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				picFitPercent = 100;
				e.printStackTrace();
			}
		}
		else picFitPercent = 100;
		// A null path or one of three characters or fewer hides the picture.
		if (picUrl!=null&&picUrl.length()>3) {
			pic.setVisibility(View.VISIBLE);
			pic.setImageURI(Uri.parse(picUrl));
			
			// Posted to insideBox so the sizing runs on the UI thread after the current onCreate
			// pass has set up the views.
			insideBox.post(new Runnable() {
				@Override
				public void run() {
				    BitmapFactory.Options options = new BitmapFactory.Options();
				    // Reads only the image's size into outWidth and outHeight without decoding its
				    // pixels.
				    options.inJustDecodeBounds = true;
				    BitmapFactory.decodeFile(new File(picUrl).getAbsolutePath(), options);
				    int imageHeight = options.outHeight;
				    int imageWidth = options.outWidth;
				    // a missing or undecodable picture has no size to fit
				    if (imageWidth <= 0) {
				        pic.setVisibility(View.GONE);
				        return;
				    }
				    
				    // The width is the screen width less 22 dp, scaled by picFitPercent, and the
				    // height keeps the image's aspect ratio. For example, a 1080 px screen with
				    // dpToPx(22) at 66 and picFitPercent 80 gives (1080-66)*0.8 = 811; a 400x300
				    // image then gets a height of 811*300/400 = 608.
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
		
		// INVISIBLE rather than GONE keeps the close icon's space so the layout does not shift.
		if(receivedResult.has("dialogExitBtn")&&receivedResult.optString("dialogExitBtn", "").equalsIgnoreCase("0"))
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

		// When dialogBoxClick is "1", a tap anywhere on the inner box acts like the go button.
		if(receivedResult.has("dialogBoxClick"))
			if(receivedResult.optString("dialogBoxClick", "").equalsIgnoreCase("1"))
				insideBox.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						launchHandler();
					}
				});

		// Restores the played flag before playSound so a recreated activity does not replay the
		// sound.
		if (savedInstanceState!=null) {
			playedOnce = savedInstanceState.getBoolean("playOnce");
		} 
		playSound();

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
		// Starts a Flurry session here that onStop ends, so the pair covers each time the dialog
		// is visible.
		FlurryAgent.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}
