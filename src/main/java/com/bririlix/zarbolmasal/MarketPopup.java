/*
 * Builds and runs a full-screen dialog listing the app stores where this app can be installed,
 * rated or opened, and compares the running version with a version recorded for each store in
 * SettingsDatabase. show() sets up the window and reads a stored timestamp to decide whether to
 * start an UpdateFetcher on the thread pool. It wires a refresh button that restarts that fetch,
 * then calls fillDialog. fillDialog reads every stored value through UpdateFetcher.encrypt for
 * keys and UpdateFetcher.decrypt for values, colours the version labels, hides or shows each store
 * box from a digit string, and binds click handlers that launch Intents. The updateTask field
 * carries the running fetch from show's setup into the refresh listener.
 */
package com.bririlix.zarbolmasal;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bririlix.zarbolmasal.common.AppHelper;
import com.bririlix.zarbolmasal.common.UpdateFetcher;
import com.bririlix.zarbolmasal.util.SettingsDatabase;

/**
 * Each show() builds a fresh Dialog, but updateTask lives on the instance and is not reset by
 * show(). A refresh pressed in a later dialog therefore cancels whatever task the instance last
 * started, even one started for an earlier dialog.
 */
public class MarketPopup {

	/**
	 * Fetch last started by show() or by the refresh button, and null until the first start. The
	 * refresh handler cancels it before replacing it, so each button press leaves one new task in
	 * this field.
	 */
	private UpdateFetcher updateTask;
	/**
	 * Used to build the Dialog and to launch every store Intent with startActivity.
	 */
	private Activity activity;
	/**
	 * Used for preferences, the typeface, network and installed-package checks, and toasts; the
	 * Activity is only used for the dialog and for launching.
	 */
	private Context context;
	/**
	 * Holds the last-check time, the per-store versions, the new version and the market visibility
	 * string, all stored in encrypted form.
	 */
	private SettingsDatabase prefs;
	private Typeface typeface;

	/**
	 * Both an Activity and a Context are taken. The prefs singleton and the typeface are resolved
	 * once here and reused by every later show() and fillDialog() call.
	 */
	public MarketPopup(Activity activity, Context context) {
		this.updateTask = null;
		this.activity = activity;
		this.context = context;
		this.prefs = SettingsDatabase.getInstance(context);
	    this.typeface = AppUtils.getTypeface(context, "");
	}
	
	public void show() {
		// The dialog is created on the Activity, because a dialog window needs an Activity window
		// to attach to.
		final Dialog dialog = new Dialog(activity);
		// This has to run before setContentView, because Android rejects window feature requests
		// once content has been set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.popup_market);
		// Makes the window background transparent so that only the layout's own drawing is visible
		// behind the full-screen content.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		// Copies the window's current attributes and then overrides only the size, so the other
		// dialog defaults are kept while the window fills the screen.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();        
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        
        // On API 19 and above the status bar is made translucent, so the window could draw beneath
        // it. Setting lp.y to the status bar height moves the window down by that amount so its
        // top is not covered.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        	lp.y = AppUtils.getStatusBarHeight(context);
        }

		// The attributes are applied after show(), so the full-screen size and the offset are set
		// on the window once it is on screen.
		dialog.show();
		dialog.getWindow().setAttributes(lp);
		
		ImageView ibRefresh = (ImageView) dialog.findViewById(R.id.btn_refresh);
		ProgressBar progress = (ProgressBar) dialog.findViewById(R.id.progressBar1);
		
		// The last-check time is epoch milliseconds stored as an encrypted string. The default is
		// the encrypted "0", so a first run reads 0 and falls through to the fetch branch below.
		long updateTime = Long.parseLong(UpdateFetcher.decrypt(prefs.getString(UpdateFetcher.encrypt("UpdateCheckTime"), UpdateFetcher.encrypt("0"))));

		// Checked within the last 12 hours: no new fetch; refresh is offered after one hour
		if(updateTime != 0 && (System.currentTimeMillis() - updateTime) <= 12 * 60 * 60 * 1000) {
			progress.setVisibility(View.GONE);		
			
			// One hour is 3,600,000 ms. A check 30 minutes ago (1,800,000 ms) hides the refresh
			// button, while a check 2 hours ago (7,200,000 ms) shows it.
			if(System.currentTimeMillis() - updateTime <= 60 * 60 * 1000) {
				ibRefresh.setVisibility(View.GONE);
			}
			else {
				ibRefresh.setVisibility(View.VISIBLE);
			}
		}
		else {
			// When online, a fetch starts and the progress bar is left as it is. executeOnExecutor
			// with THREAD_POOL_EXECUTOR runs the task in parallel instead of queueing it behind
			// other AsyncTasks on the default serial executor.
			if(PaymentApi.isNetworkAvailable(context)) {
				this.updateTask = new UpdateFetcher(context, activity, dialog, 0, null);
				this.updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
			}
			else {
				// When offline, the spinner is hidden and refresh is shown, so the user can retry
				// once the network is back.
				progress.setVisibility(View.GONE);	
				ibRefresh.setVisibility(View.VISIBLE);
			}
		}
		
		// The listener captures the final dialog, so every fetch started from this button is bound
		// to the dialog that created it.
		ibRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(PaymentApi.isNetworkAvailable(context)) {
					// With no earlier task, a new one is started directly. Each UpdateFetcher is
					// created fresh because an AsyncTask instance can be executed only once.
					if(MarketPopup.this.updateTask == null) {
						MarketPopup.this.updateTask = new UpdateFetcher(context, activity, dialog, 0, null);
						MarketPopup.this.updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					}
					else {
						// cancel(true) lets a task that is already running be interrupted before
						// the replacement starts, so two fetches for this instance do not keep
						// running side by side.
						MarketPopup.this.updateTask.cancel(true);
						MarketPopup.this.updateTask = new UpdateFetcher(context, activity, dialog, 0, null);
						MarketPopup.this.updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					}
				}
				else {
					// When there is no network, only a long toast is shown and updateTask is left
					// untouched.
					AppUtils.showToast(context, "اتصال به اینترنت برقرار نمی باشد.", Toast.LENGTH_LONG);
				}
			}
		});
		
		// Runs synchronously, right after any fetch has been started and without waiting for it,
		// so the views are filled from whatever values are stored at this moment.
		this.fillDialog(dialog);
	}
	
	/**
	 * Fills every label and button of a dialog inflated from popup_market, using stored values
	 * only; it needs no network. Index n (1 to 9) links the key VerMarket n, the views with suffix
	 * n and box_market n.
	 */
	public void fillDialog(final Dialog dialog) {
		// The running app's version is the baseline for every comparison below. Comparisons are
		// numeric on doubles, so 1.9 counts as lower than 2.0.
		double version = AppUtils.getDefaultVersion();
		// These start at 0. If a parse below fails, the values already read are kept and every
		// later one stays 0.
		double verNew = 0;
		double verCandoLocal = 0;
		double verBazaarLocal = 0;
		double verMyketLocal = 0;
		double verPlazzaLocal = 0;
		double verIranAppLocal = 0;
		double verParsHubLocal = 0;
		double verApinikLocal = 0;
		double verDownloadLocal = 0;
		double verGPlayLocal = 0;
		// Starts empty and is read last. A parse failure earlier leaves it "", which is shorter
		// than 8, so the box visibility block further down is skipped.
		String marketList = "";
		try {
			// A missing version key falls back to the current version itself. For example, with
			// version 1.2 the default is the encrypted "1.2", which compares equal, so that store
			// shows black text and the app-page label.
			String def = UpdateFetcher.encrypt("" + version);
			// Each key name is passed through encrypt before the lookup, so the stored keys are
			// the encrypted forms of these names, and the values are decrypted before parsing.
			verBazaarLocal = Double.parseDouble(UpdateFetcher.decrypt(prefs.getString(UpdateFetcher.encrypt("VerMarket1"), def)));
			verCandoLocal = Double.parseDouble(UpdateFetcher.decrypt(prefs.getString(UpdateFetcher.encrypt("VerMarket2"), def)));
			verMyketLocal = Double.parseDouble(UpdateFetcher.decrypt(prefs.getString(UpdateFetcher.encrypt("VerMarket3"), def)));
			verPlazzaLocal = Double.parseDouble(UpdateFetcher.decrypt(prefs.getString(UpdateFetcher.encrypt("VerMarket4"), def)));
			verIranAppLocal = Double.parseDouble(UpdateFetcher.decrypt(prefs.getString(UpdateFetcher.encrypt("VerMarket5"), def)));
			verParsHubLocal = Double.parseDouble(UpdateFetcher.decrypt(prefs.getString(UpdateFetcher.encrypt("VerMarket6"), def)));
			verApinikLocal = Double.parseDouble(UpdateFetcher.decrypt(prefs.getString(UpdateFetcher.encrypt("VerMarket7"), def)));
			verDownloadLocal = Double.parseDouble(UpdateFetcher.decrypt(prefs.getString(UpdateFetcher.encrypt("VerMarket8"), def)));
			verGPlayLocal = Double.parseDouble(UpdateFetcher.decrypt(prefs.getString(UpdateFetcher.encrypt("VerMarket9"), def)));
			verNew = Double.parseDouble(UpdateFetcher.decrypt(prefs.getString(UpdateFetcher.encrypt("NewVersion"), def)));
			// The encrypted "-1" is the default that marks a market list that was never stored.
			marketList = UpdateFetcher.decrypt(prefs.getString(UpdateFetcher.encrypt("MarketList"), UpdateFetcher.encrypt("-1")));
		}
		catch(NumberFormatException ex) {
			System.out.println(ex.getMessage());
		}
		
		// With no stored list, the string "000000011" is used, so only boxes 8 and 9 are shown.
		if(marketList.equals("-1")) {
			marketList = "000000011";
		}
		
		// The view id suffixes follow the VerMarket numbering, so Cando-named views use suffix 2
		// and Bazaar-named views use suffix 1. Market 8 has only an update button and a version
		// label; it has no install or vote button.
		TextView installCando = (TextView)dialog.findViewById(R.id.btn_install2);
		TextView installBazaar = (TextView)dialog.findViewById(R.id.btn_install1);
		TextView installMyket = (TextView)dialog.findViewById(R.id.btn_install3);
		TextView installPlazza = (TextView)dialog.findViewById(R.id.btn_install4);
		TextView installIranApps = (TextView)dialog.findViewById(R.id.btn_install5);
		TextView installParsHub = (TextView)dialog.findViewById(R.id.btn_install6);
		TextView installApinik = (TextView)dialog.findViewById(R.id.btn_install7);
		TextView installGPlay = (TextView)dialog.findViewById(R.id.btn_install9);
		TextView voteCando = (TextView)dialog.findViewById(R.id.btn_vote2);
		TextView voteBazaar = (TextView)dialog.findViewById(R.id.btn_vote1);
		TextView voteMyket = (TextView)dialog.findViewById(R.id.btn_vote3);
		TextView votePlazza = (TextView)dialog.findViewById(R.id.btn_vote4);
		TextView voteIranApps = (TextView)dialog.findViewById(R.id.btn_vote5);
		TextView voteParsHub = (TextView)dialog.findViewById(R.id.btn_vote6);
		TextView voteApinik = (TextView)dialog.findViewById(R.id.btn_vote7);
		TextView voteGPlay = (TextView)dialog.findViewById(R.id.btn_vote9);
		TextView updateCando = (TextView)dialog.findViewById(R.id.btn_update2);
		TextView updateBazaar = (TextView)dialog.findViewById(R.id.btn_update1);
		TextView updateMyket = (TextView)dialog.findViewById(R.id.btn_update3);
		TextView updatePlazza = (TextView)dialog.findViewById(R.id.btn_update4);
		TextView updateIranApps = (TextView)dialog.findViewById(R.id.btn_update5);
		TextView updateParsHub = (TextView)dialog.findViewById(R.id.btn_update6);
		TextView updateApinik = (TextView)dialog.findViewById(R.id.btn_update7);
		TextView updateDownload = (TextView)dialog.findViewById(R.id.btn_update8);
		TextView updateGPlay = (TextView)dialog.findViewById(R.id.btn_update9);
		TextView verCurrent = (TextView)dialog.findViewById(R.id.tv_appver1);
		TextView verNewApp = (TextView)dialog.findViewById(R.id.tv_appver2);
		TextView verCandoLocalView = (TextView)dialog.findViewById(R.id.tv_ver2);
		TextView verBazaarLocalView = (TextView)dialog.findViewById(R.id.tv_ver1);
		TextView verMyketLocalView = (TextView)dialog.findViewById(R.id.tv_ver3);
		TextView verPlazzaLocalView = (TextView)dialog.findViewById(R.id.tv_ver4);
		TextView verIranAppLocalView = (TextView)dialog.findViewById(R.id.tv_ver5);
		TextView verParsHubLocalView = (TextView)dialog.findViewById(R.id.tv_ver6);
		TextView verApinikLocalView = (TextView)dialog.findViewById(R.id.tv_ver7);
		TextView verGPlayLocalView = (TextView)dialog.findViewById(R.id.tv_ver9);
		TextView verDownloadLocalView = (TextView)dialog.findViewById(R.id.tv_ver8);

		// The shared typeface is applied to every button and version label of each store.
		installCando.setTypeface(this.typeface);
		installBazaar.setTypeface(this.typeface);
		installMyket.setTypeface(this.typeface);
		installPlazza.setTypeface(this.typeface);
		installIranApps.setTypeface(this.typeface);
		installParsHub.setTypeface(this.typeface);
		installApinik.setTypeface(this.typeface);
		installGPlay.setTypeface(this.typeface);
		voteCando.setTypeface(this.typeface);
		voteBazaar.setTypeface(this.typeface);
		voteMyket.setTypeface(this.typeface);
		votePlazza.setTypeface(this.typeface);
		voteIranApps.setTypeface(this.typeface);
		voteParsHub.setTypeface(this.typeface);
		voteApinik.setTypeface(this.typeface);
		voteGPlay.setTypeface(this.typeface);
		updateCando.setTypeface(this.typeface);
		updateBazaar.setTypeface(this.typeface);
		updateMyket.setTypeface(this.typeface);
		updatePlazza.setTypeface(this.typeface);
		updateIranApps.setTypeface(this.typeface);
		updateParsHub.setTypeface(this.typeface);
		updateApinik.setTypeface(this.typeface);
		updateGPlay.setTypeface(this.typeface);
		verCandoLocalView.setTypeface(this.typeface);
		verBazaarLocalView.setTypeface(this.typeface);
		verMyketLocalView.setTypeface(this.typeface);
		verPlazzaLocalView.setTypeface(this.typeface);
		verIranAppLocalView.setTypeface(this.typeface);
		verParsHubLocalView.setTypeface(this.typeface);
		verApinikLocalView.setTypeface(this.typeface);
		verGPlayLocalView.setTypeface(this.typeface);
	    
		
		// A single local variable is reused for the ten title views, tv_title through tv_title9,
		// because each one is styled and then dropped.
		TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
	    tvTitle.setTypeface(this.typeface);
	    tvTitle = (TextView) dialog.findViewById(R.id.tv_title1);
	    tvTitle.setTypeface(this.typeface);
	    tvTitle = (TextView) dialog.findViewById(R.id.tv_title2);
	    tvTitle.setTypeface(this.typeface);
	    tvTitle = (TextView) dialog.findViewById(R.id.tv_title3);
	    tvTitle.setTypeface(this.typeface);
	    tvTitle = (TextView) dialog.findViewById(R.id.tv_title4);
	    tvTitle.setTypeface(this.typeface);
	    tvTitle = (TextView) dialog.findViewById(R.id.tv_title5);
	    tvTitle.setTypeface(this.typeface);
	    tvTitle = (TextView) dialog.findViewById(R.id.tv_title6);
	    tvTitle.setTypeface(this.typeface);
	    tvTitle = (TextView) dialog.findViewById(R.id.tv_title7);
	    tvTitle.setTypeface(this.typeface);
	    tvTitle = (TextView) dialog.findViewById(R.id.tv_title8);
	    tvTitle.setTypeface(this.typeface);
	    tvTitle = (TextView) dialog.findViewById(R.id.tv_title9);
	    tvTitle.setTypeface(this.typeface);
	    // These are the same view ids as updateDownload and verDownloadLocalView, looked up again
	    // so that market 8's views also get the typeface.
	    TextView tvBtnDownload = (TextView) dialog.findViewById(R.id.btn_update8);
	    tvBtnDownload.setTypeface(this.typeface);
	    TextView tvVerDownload = (TextView) dialog.findViewById(R.id.tv_ver8);
	    tvVerDownload.setTypeface(this.typeface);
	    TextView tvAppDesc = (TextView) dialog.findViewById(R.id.tv_app_desc1);
	    tvAppDesc.setTypeface(this.typeface);
	    tvAppDesc = (TextView) dialog.findViewById(R.id.tv_app_desc2);
	    tvAppDesc.setTypeface(this.typeface);
	    verCurrent.setTypeface(this.typeface);
	    verNewApp.setTypeface(this.typeface);
	    
		// Each label joins a fixed prefix with Double.toString, so 2 is shown as "2.0" and 1.25 as
		// "1.25".
		verCurrent.setText("نسخه " + version);
		verNewApp.setText("نسخه " + verNew);
		verCandoLocalView.setText("نسخه " + verCandoLocal);
		verBazaarLocalView.setText("نسخه " + verBazaarLocal);
		verMyketLocalView.setText("نسخه " + verMyketLocal);
		verPlazzaLocalView.setText("نسخه " + verPlazzaLocal);
		verIranAppLocalView.setText("نسخه " + verIranAppLocal);
		verParsHubLocalView.setText("نسخه " + verParsHubLocal);
		verApinikLocalView.setText("نسخه " + verApinikLocal);
		verDownloadLocalView.setText("نسخه " + verDownloadLocal);
		verGPlayLocalView.setText("نسخه " + verGPlayLocal);
	    
		int resultVer = version < verNew ? -1 : version == verNew ? 0 : 1;
		// The new-version box is hidden every time, whatever verNew holds.
		LinearLayout boxNew = (LinearLayout) dialog.findViewById(R.id.box_newapp);
		boxNew.setVisibility(View.GONE);
		
	    // Green marks a store whose recorded version is higher than the running one. Black covers
	    // equal and lower versions, including the 0 left by a failed parse.
	    int greenColor = Color.parseColor("#00AA00");
	    int blackColor = Color.parseColor("#202020");
	    
	    // Worked example: running version 1.2 and VerMarket1 = 1.5 gives green. VerMarket1 = 1.2
	    // or 1.0 gives black.
	    if(version < verBazaarLocal) {
	    	verBazaarLocalView.setTextColor(greenColor);
	    }
	    else {
	    	verBazaarLocalView.setTextColor(blackColor);
	    }
	    
	    if(version < verCandoLocal) {
	    	verCandoLocalView.setTextColor(greenColor);
	    }
	    else {
	    	verCandoLocalView.setTextColor(blackColor);
	    }
	    
	    if(version < verMyketLocal) {
	    	verMyketLocalView.setTextColor(greenColor);
	    }
	    else {
	    	verMyketLocalView.setTextColor(blackColor);
	    }
	    
	    if(version < verPlazzaLocal) {
	    	verPlazzaLocalView.setTextColor(greenColor);
	    }
	    else {
	    	verPlazzaLocalView.setTextColor(blackColor);
	    }
	    
	    if(version < verIranAppLocal) {
	    	verIranAppLocalView.setTextColor(greenColor);
	    }
	    else {
	    	verIranAppLocalView.setTextColor(blackColor);
	    }
	    
	    if(version < verParsHubLocal) {
	    	verParsHubLocalView.setTextColor(greenColor);
	    }
	    else {
	    	verParsHubLocalView.setTextColor(blackColor);
	    }
	    
	    if(version < verApinikLocal) {
	    	verApinikLocalView.setTextColor(greenColor);
	    }
	    else {
	    	verApinikLocalView.setTextColor(blackColor);
	    }
	    
	    if(version < verDownloadLocal) {
	    	verDownloadLocalView.setTextColor(greenColor);
	    }
	    else {
	    	verDownloadLocalView.setTextColor(blackColor);
	    }
	    
	    if(version < verGPlayLocal) {
	    	verGPlayLocalView.setTextColor(greenColor);
	    }
	    else {
	    	verGPlayLocalView.setTextColor(blackColor);
	    }
	    
	    // Each character of the market list hides ("0") or shows the matching market box
	    if(marketList.length() >= 8) {
	    	// Character i of the list controls box_market(i+1). For example, "010000011" shows
	    	// boxes 2, 8 and 9 and hides the rest.
	    	try {
		    	String market = Character.toString(marketList.charAt(0));
		    	
		    	// Only the character '0' hides a box. Any other character, such as '1' or 'x',
		    	// shows it.
		    	if(market != null && market.equals("0")) {
					((LinearLayout) dialog.findViewById(R.id.box_market1)).setVisibility(View.GONE);
				}
				else {
					((LinearLayout) dialog.findViewById(R.id.box_market1)).setVisibility(View.VISIBLE);
				}
		    	
		    	market = Character.toString(marketList.charAt(1));
		    	
		    	if(market != null && market.equals("0")) {
					((LinearLayout) dialog.findViewById(R.id.box_market2)).setVisibility(View.GONE);
				}
				else {
					((LinearLayout) dialog.findViewById(R.id.box_market2)).setVisibility(View.VISIBLE);
				}
				
		    	market = Character.toString(marketList.charAt(2));
		    	
		    	if(market != null && market.equals("0")) {
					((LinearLayout) dialog.findViewById(R.id.box_market3)).setVisibility(View.GONE);
				}
				else {
					((LinearLayout) dialog.findViewById(R.id.box_market3)).setVisibility(View.VISIBLE);
				}
				
		    	market = Character.toString(marketList.charAt(3));
		    	
		    	if(market != null && market.equals("0")) {
					((LinearLayout) dialog.findViewById(R.id.box_market4)).setVisibility(View.GONE);
				}
				else {
					((LinearLayout) dialog.findViewById(R.id.box_market4)).setVisibility(View.VISIBLE);
				}
				
		    	market = Character.toString(marketList.charAt(4));
		    	
		    	if(market != null && market.equals("0")) {
					((LinearLayout) dialog.findViewById(R.id.box_market5)).setVisibility(View.GONE);
				}
				else {
					((LinearLayout) dialog.findViewById(R.id.box_market5)).setVisibility(View.VISIBLE);
				}
				
		    	market = Character.toString(marketList.charAt(5));
		    	
		    	if(market != null && market.equals("0")) {
					((LinearLayout) dialog.findViewById(R.id.box_market6)).setVisibility(View.GONE);
				}
				else {
					((LinearLayout) dialog.findViewById(R.id.box_market6)).setVisibility(View.VISIBLE);
				}
				
		    	market = Character.toString(marketList.charAt(6));
		    	
		    	if(market != null && market.equals("0")) {
					((LinearLayout) dialog.findViewById(R.id.box_market7)).setVisibility(View.GONE);
				}
				else {
					((LinearLayout) dialog.findViewById(R.id.box_market7)).setVisibility(View.VISIBLE);
				}
				
		    	market = Character.toString(marketList.charAt(7));
		    	
		    	if(market != null && market.equals("0")) {
					((LinearLayout) dialog.findViewById(R.id.box_market8)).setVisibility(View.GONE);
				}
				else {
					((LinearLayout) dialog.findViewById(R.id.box_market8)).setVisibility(View.VISIBLE);
				}
				
		    	// The ninth character is optional. An 8-character list hides box 9, while lists of
		    	// 9 or more characters use character 8, and any extra characters are ignored.
		    	if(marketList.length() >= 9) {
		    		market = Character.toString(marketList.charAt(8));
		    	}
		    	else {
		    		market = "0";
		    	}
		    	
		    	if(market != null && market.equals("0")) {
					((LinearLayout) dialog.findViewById(R.id.box_market9)).setVisibility(View.GONE);
				}
				else {
					((LinearLayout) dialog.findViewById(R.id.box_market9)).setVisibility(View.VISIBLE);
				}
	    	}
	    	catch(NumberFormatException ex) {
				System.out.println(ex.getMessage());
			}
	    }
	    
		// The app's own package id is read once and captured by every listener below, to build the
		// store page and review URIs.
		final String packageName = context.getPackageName();
	    
	    // Each store follows the same pattern. If the store's package is not installed, only the
	    // install button is shown, and it opens a web download URL with no target package, so any
	    // app that handles the link can take it. A failure there is only logged and gives no
	    // toast.
	    if(!AppHelper.isPackageInstalled(context, "com.farsitel.bazaar")) {
	    	installBazaar.setVisibility(View.VISIBLE);
			voteBazaar.setVisibility(View.GONE);	
			updateBazaar.setVisibility(View.GONE);
			
			installBazaar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://www.cafebazaar.ir/download/bazaar.apk"));
					try {
						 activity.startActivity(intent);
					}
					catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			});
	    }
	    else {
	    	// If the store is installed, the vote and update buttons are shown. Their Intents are
	    	// limited to the store's package with setPackage, so if no matching activity exists a
	    	// toast is shown instead of another app opening.
	    	installBazaar.setVisibility(View.GONE);
	    	voteBazaar.setVisibility(View.VISIBLE);	
			updateBazaar.setVisibility(View.VISIBLE);
			
			voteBazaar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_EDIT);
					intent.setData(Uri.parse("market://details?id=" + packageName));
					intent.setPackage("com.farsitel.bazaar");
					try {
						 activity.startActivity(intent);
					}
					catch (ActivityNotFoundException e) {
						AppUtils.showToast(context, "مارکت نصب نمی باشد.", Toast.LENGTH_LONG);
						e.printStackTrace();
					}
				}
			});
			
			updateBazaar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=" + packageName));
					intent.setPackage("com.farsitel.bazaar");
					try {
						 activity.startActivity(intent);
					}
					catch (ActivityNotFoundException e) {
						AppUtils.showToast(context, "مارکت نصب نمی باشد.", Toast.LENGTH_LONG);
						e.printStackTrace();
					}
				}
			});
			
			// The update button's label is one of two strings: the first when the store records a
			// higher version than the running one, and the second otherwise.
			if(version < verBazaarLocal) {
				updateBazaar.setText("بروزرسانی");
			}
			else {
				updateBazaar.setText("صفحه برنامه");
			}
	    }
		
		// Market 2 follows the same install, vote and update pattern as market 1.
		if(!AppHelper.isPackageInstalled(context, "com.ada.market")) {
			installCando.setVisibility(View.VISIBLE);
			voteCando.setVisibility(View.GONE);	
			updateCando.setVisibility(View.GONE);
			
			installCando.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://apps.asr24.com/apps/CanDo.apk"));
					try {
						 activity.startActivity(intent);
					}
					catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			});
		}
		else {
			installCando.setVisibility(View.GONE);
			voteCando.setVisibility(View.VISIBLE);	
			updateCando.setVisibility(View.VISIBLE);
			
			voteCando.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("cando://leave-review?id=" + packageName));
					intent.setPackage("com.ada.market");
					try {
						 activity.startActivity(intent);
					}
					catch (ActivityNotFoundException e) {
						AppUtils.showToast(context, "مارکت نصب نمی باشد.", Toast.LENGTH_LONG);
						e.printStackTrace();
					}
				}
			});
			
			updateCando.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=" + packageName));
					intent.setPackage("com.ada.market");
					try {
						 activity.startActivity(intent);
					}
					catch (ActivityNotFoundException e) {
						AppUtils.showToast(context, "مارکت نصب نمی باشد.", Toast.LENGTH_LONG);
						e.printStackTrace();
					}
				}
			});
			
			if(version < verCandoLocal) {
				updateCando.setText("بروزرسانی");
			}
			else {
				updateCando.setText("صفحه برنامه");
			}
		}
		
		// Market 3 uses its own comment URI for rating and an http app page for updates, and both
		// are still limited to the store's package.
		if(!AppHelper.isPackageInstalled(context, "ir.mservices.market")) {
			installMyket.setVisibility(View.VISIBLE);
			voteMyket.setVisibility(View.GONE);	
			updateMyket.setVisibility(View.GONE);
			
			installMyket.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://myket.ir/myket.apk"));
					try {
						 activity.startActivity(intent);
					}
					catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			});
		}
		else {
			installMyket.setVisibility(View.GONE);
			voteMyket.setVisibility(View.VISIBLE);	
			updateMyket.setVisibility(View.VISIBLE);
			
			voteMyket.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("myket://comment/#Intent;scheme=comment;package=" + packageName + ";refId=app;end"));
					intent.setPackage("ir.mservices.market");
					try {
						 activity.startActivity(intent);
					}
					catch (ActivityNotFoundException e) {
						AppUtils.showToast(context, "مارکت نصب نمی باشد.", Toast.LENGTH_LONG);
						e.printStackTrace();
					}
				}
			});
			
			updateMyket.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://myket.ir/app/" + packageName));
					intent.setPackage("ir.mservices.market");
					try {
						 activity.startActivity(intent);
					}
					catch (ActivityNotFoundException e) {
						AppUtils.showToast(context, "مارکت نصب نمی باشد.", Toast.LENGTH_LONG);
						e.printStackTrace();
					}
				}
			});
			
			if(version < verMyketLocal) {
				updateMyket.setText("بروزرسانی");
			}
			else {
				updateMyket.setText("صفحه برنامه");
			}
		}
		
		if(!AppHelper.isPackageInstalled(context, "com.nothio.plazza")) {
			installPlazza.setVisibility(View.VISIBLE);
			votePlazza.setVisibility(View.GONE);	
			updatePlazza.setVisibility(View.GONE);
			
			installPlazza.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://www.plazza.ir/plazza.apk"));
					try {
						 activity.startActivity(intent);
					}
					catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			});
		}
		else {
			installPlazza.setVisibility(View.GONE);
			votePlazza.setVisibility(View.VISIBLE);	
			updatePlazza.setVisibility(View.VISIBLE);
			
			votePlazza.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=" + packageName));
					intent.setPackage("com.nothio.plazza");
					try {
						 activity.startActivity(intent);
					}
					catch (ActivityNotFoundException e) {
						AppUtils.showToast(context, "مارکت نصب نمی باشد.", Toast.LENGTH_LONG);
						e.printStackTrace();
					}
				}
			});
			
			updatePlazza.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=" + packageName));
					intent.setPackage("com.nothio.plazza");
					try {
						 activity.startActivity(intent);
					}
					catch (ActivityNotFoundException e) {
						AppUtils.showToast(context, "مارکت نصب نمی باشد.", Toast.LENGTH_LONG);
						e.printStackTrace();
					}
				}
			});
			
			if(version < verPlazzaLocal) {
				updatePlazza.setText("بروزرسانی");
			}
			else {
				updatePlazza.setText("صفحه برنامه");
			}
		}
		
		// Market 5 follows the market 4 pattern, with identical vote and update Intents.
		if(!AppHelper.isPackageInstalled(context, "ir.tgbs.android.iranapp")) {
			installIranApps.setVisibility(View.VISIBLE);
			voteIranApps.setVisibility(View.GONE);	
			updateIranApps.setVisibility(View.GONE);
			
			installIranApps.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://iranapps.ir/dl"));
					try {
						 activity.startActivity(intent);
					}
					catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			});
		}
		else {
			installIranApps.setVisibility(View.GONE);
			voteIranApps.setVisibility(View.VISIBLE);	
			updateIranApps.setVisibility(View.VISIBLE);
			
			voteIranApps.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=" + packageName));
					intent.setPackage("ir.tgbs.android.iranapp");
					try {
						 activity.startActivity(intent);
					}
					catch (ActivityNotFoundException e) {
						AppUtils.showToast(context, "مارکت نصب نمی باشد.", Toast.LENGTH_LONG);
						e.printStackTrace();
					}
				}
			});
			
			updateIranApps.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=" + packageName));
					intent.setPackage("ir.tgbs.android.iranapp");
					try {
						 activity.startActivity(intent);
					}
					catch (ActivityNotFoundException e) {
						AppUtils.showToast(context, "مارکت نصب نمی باشد.", Toast.LENGTH_LONG);
						e.printStackTrace();
					}
				}
			});
			
			if(version < verIranAppLocal) {
				updateIranApps.setText("بروزرسانی");
			}
			else {
				updateIranApps.setText("صفحه برنامه");
			}
		}
		
		// Market 6 follows the market 4 pattern, with identical vote and update Intents.
		if(!AppHelper.isPackageInstalled(context, "net.jhoobin.jhub")) {
			installParsHub.setVisibility(View.VISIBLE);
			voteParsHub.setVisibility(View.GONE);	
			updateParsHub.setVisibility(View.GONE);
			
			installParsHub.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://www.parshub.com/get"));
					try {
						 activity.startActivity(intent);
					}
					catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			});
		}
		else {
			installParsHub.setVisibility(View.GONE);
			voteParsHub.setVisibility(View.VISIBLE);	
			updateParsHub.setVisibility(View.VISIBLE);
			
			voteParsHub.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=" + packageName));
					intent.setPackage("net.jhoobin.jhub");
					try {
						 activity.startActivity(intent);
					}
					catch (ActivityNotFoundException e) {
						AppUtils.showToast(context, "مارکت نصب نمی باشد.", Toast.LENGTH_LONG);
						e.printStackTrace();
					}
				}
			});
			
			updateParsHub.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=" + packageName));
					intent.setPackage("net.jhoobin.jhub");
					try {
						 activity.startActivity(intent);
					}
					catch (ActivityNotFoundException e) {
						AppUtils.showToast(context, "مارکت نصب نمی باشد.", Toast.LENGTH_LONG);
						e.printStackTrace();
					}
				}
			});
			
			if(version < verParsHubLocal) {
				updateParsHub.setText("بروزرسانی");
			}
			else {
				updateParsHub.setText("صفحه برنامه");
			}
		}
		
		// Market 7 follows the market 4 pattern, with identical vote and update Intents.
		if(!AppHelper.isPackageInstalled(context, "com.hgs.apinik")) {
			installApinik.setVisibility(View.VISIBLE);
			voteApinik.setVisibility(View.GONE);	
			updateApinik.setVisibility(View.GONE);
			
			installApinik.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://apinik.com/downloads/apinik.apk"));
					try {
						 activity.startActivity(intent);
					}
					catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			});
		}
		else {
			installApinik.setVisibility(View.GONE);
			voteApinik.setVisibility(View.VISIBLE);	
			updateApinik.setVisibility(View.VISIBLE);
			
			voteApinik.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=" + packageName));
					intent.setPackage("com.hgs.apinik");
					try {
						 activity.startActivity(intent);
					}
					catch (ActivityNotFoundException e) {
						AppUtils.showToast(context, "مارکت نصب نمی باشد.", Toast.LENGTH_LONG);
						e.printStackTrace();
					}
				}
			});
			
			updateApinik.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=" + packageName));
					intent.setPackage("com.hgs.apinik");
					try {
						 activity.startActivity(intent);
					}
					catch (ActivityNotFoundException e) {
						AppUtils.showToast(context, "مارکت نصب نمی باشد.", Toast.LENGTH_LONG);
						e.printStackTrace();
					}
				}
			});
			
			if(version < verApinikLocal) {
				updateApinik.setText("بروزرسانی");
			}
			else {
				updateApinik.setText("صفحه برنامه");
			}
		}
		
		// Market 8 has no installed-package check: its button is always visible. It opens the link
		// that AppUtils.getDownloadLink builds from the preferences, with no target package.
		updateDownload.setVisibility(View.VISIBLE);
		
		updateDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(AppUtils.getDownloadLink(prefs)));
				try {
					 activity.startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
					AppUtils.showToast(context, "مارکت نصب نمی باشد.", Toast.LENGTH_LONG);
					e.printStackTrace();
				}
			}
		});
		
		// The label switches on VerMarket8 the same way the store buttons do, but uses its own
		// pair of strings.
		if(version < verDownloadLocal) {
			updateDownload.setText("بروزرسانی نسخه جدید");
		}
		else {
			updateDownload.setText("صفحه دانلود برنامه");
		}
		
		// Market 9 is treated as always available: install is hidden, and vote and update are
		// always shown.
		installGPlay.setVisibility(View.GONE);
		voteGPlay.setVisibility(View.VISIBLE);	
		updateGPlay.setVisibility(View.VISIBLE);
		
		voteGPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + packageName));
				if(AppHelper.isPackageInstalled(context, "com.android.vending")) {
					intent.setPackage("com.android.vending");
				}
				try {
					 activity.startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
					AppUtils.showToast(context, "مارکت نصب نمی باشد.", Toast.LENGTH_LONG);
					e.printStackTrace();
				}
			}
		});
		
		updateGPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + packageName));
				if(AppHelper.isPackageInstalled(context, "com.android.vending")) {
					intent.setPackage("com.android.vending");
				}
				try {
					 activity.startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
					AppUtils.showToast(context, "مارکت نصب نمی باشد.", Toast.LENGTH_LONG);
					e.printStackTrace();
				}
			}
		});
		
		// The label follows the same rule as the other stores, using the VerMarket9 version.
		if(version < verGPlayLocal) {
			updateGPlay.setText("بروزرسانی");
		}
		else {
			updateGPlay.setText("صفحه برنامه");
		}
	}

}
