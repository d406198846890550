/*
 * Shows a grid of letter cells sized from the screen, and opens CategoryActivity for the letter
 * whose text view is passed to Alefba. onCreate starts the ad and analytics libraries, builds the
 * side menu with this screen's entry highlighted, and sets up the toolbar. It then gives every
 * letter cell and both hidden cells the same square size. Back, or the toolbar arrow, closes an
 * open side menu first and otherwise returns to StartPage. An ad resume is posted 1.5 s after each
 * onResume and removed in onPause and onDestroy, while a Flurry session runs from onStart to
 * onStop.
 */
package com.bririlix.zarbolmasal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.appbrain.AppBrain;
import com.flurry.android.FlurryAgent;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.magnetadservices.sdk.MagnetSDK;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class AlefbaActivity extends AppCompatActivity {

    /**
     * Set in onCreate; back handling and the menu key read it to check whether the side menu is
     * open and to open or close it.
     */
    private SlidingMenu slidingMenu;
    /**
     * Created in onCreate; onPause, the delayed task posted by onResume and onDestroy forward
     * lifecycle calls to it.
     */
    private AdManager adController;

    /**
     * Bound to the main looper, so the delayed ad task runs on the UI thread; onResume, onPause
     * and onDestroy all use this one handler.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Replaced with a new Runnable on each onResume, so removeCallbacks always targets the task
     * posted most recently.
     */
    private Runnable adRunnable;
    private Runnable pendingRunnable;

    /**
     * Takes the clicked view's text as alefba_id, so the view passed in must be a TextView or the
     * cast throws. FLAG_ACTIVITY_CLEAR_TOP reuses a CategoryActivity already in the task, clearing
     * what sits above it, instead of stacking another one.
     */
    public void Alefba(View v){
        finish();
        // Called right after finish, so the slide animation applies to leaving this screen.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        Intent intent = new Intent(getApplicationContext(), CategoryActivity.class);
        intent.putExtra("alefba_id", ((TextView)v).getText().toString());
        intent.putExtra("cat_id","1"); //ha male Alefba
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private Toolbar toolbar;
    /**
     * Wraps the base context with ViewPump, so the interceptors registered in App, such as the
     * default font, apply to views inflated here.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        // An open side menu is closed first, so a back press never leaves the screen while the
        // menu is showing.
        if(slidingMenu.isMenuShowing()){ slidingMenu.toggle(); } else {
            finish();
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
            // CLEAR_TOP returns to an existing StartPage in the task rather than stacking a new
            // one on top.
            Intent intent = new Intent(getBaseContext(), StartPage.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppBrain.init(this);
        // Created before the layout is set; the lifecycle methods below call it without a null
        // check, except the delayed resume task.
        adController = new AdManager(this, getBaseContext());
        MagnetSDK.initialize(getApplicationContext());
        setContentView(R.layout.alefba);

        FlurryAgent.logEvent("Alefba Activity", true);

        getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        new AppUtils(this, getBaseContext());

        SideMenuManager menuManager = new SideMenuManager(this, getBaseContext());
        slidingMenu = menuManager.createSlidingMenu();
        // Gives this screen's own side menu entry the selected background, marking where the user
        // is.
        View mview = slidingMenu.findViewById(R.id.rel_alefba);
        mview.setBackgroundResource(R.drawable.menu_backg_isselected);

        AppUtils.getTypeface(getBaseContext(),"");

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ImageView backButton = findViewById(R.id.toolbar_btn1);
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        backButton.setImageResource(R.drawable.ic_arrow_back_black_right_24dp);
        toolbarTitle.setText("حروف الفبا");
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        Log.d("AAA", "density=" + displayMetrics.density);

        // Using the shorter side keeps cells the same size in portrait and landscape. For example,
        // 1080x1920 gives shorterSide 1080 and itemSize 180 px. Integer division drops the remainder, so
        // 1085 also gives 180.
        int w = displayMetrics.widthPixels;
        int h = displayMetrics.heightPixels;
        int shorterSide = 0;
        // Equal sides take the else branch, which gives the same value. A 1280x720 landscape
        // screen picks h, 720, and the cells become 120 px.
        if( w < h )
            shorterSide = w;
        else
            shorterSide = h;

        // each letter cell takes a sixth of the shorter screen side
        int itemSize = shorterSide/6;

        TextView alefCell = findViewById(R.id.Alef1);
        TextView hiddenCell = findViewById(R.id.AlefHide1);

        // Alef1's params object is changed in place and then passed to every Alef cell below, so
        // each gets itemSize as both width and height.
        ViewGroup.LayoutParams params = alefCell.getLayoutParams();
        params.width = itemSize;
        params.height = itemSize;

        // The hidden cells get the same square size, so they take up exactly one letter cell's
        // space in the layout.
        ViewGroup.LayoutParams hiddenCellParams = hiddenCell.getLayoutParams();
        hiddenCellParams.width = itemSize;
        hiddenCellParams.height = itemSize;

        ((TextView) findViewById(R.id.AlefHide1)).setLayoutParams(hiddenCellParams);
        ((TextView) findViewById(R.id.AlefHide2)).setLayoutParams(hiddenCellParams);

        ((TextView) findViewById(R.id.Alef0)).setLayoutParams(params);
        ((TextView) findViewById(R.id.Alef1)).setLayoutParams(params);
        ((TextView) findViewById(R.id.Alef2)).setLayoutParams(params);
        ((TextView) findViewById(R.id.Alef3)).setLayoutParams(params);
        ((TextView) findViewById(R.id.Alef4)).setLayoutParams(params);
        ((TextView) findViewById(R.id.Alef5)).setLayoutParams(params);
        ((TextView) findViewById(R.id.Alef6)).setLayoutParams(params);
        ((TextView) findViewById(R.id.Alef7)).setLayoutParams(params);
        ((TextView) findViewById(R.id.Alef8)).setLayoutParams(params);
        ((TextView) findViewById(R.id.Alef9)).setLayoutParams(params);
        ((TextView) findViewById(R.id.Alef10)).setLayoutParams(params);
        ((TextView) findViewById(R.id.Alef11)).setLayoutParams(params);
        ((TextView) findViewById(R.id.Alef12)).setLayoutParams(params);
        ((TextView) findViewById(R.id.Alef13)).setLayoutParams(params);
        ((TextView) findViewById(R.id.Alef14)).setLayoutParams(params);
        ((TextView) findViewById(R.id.Alef15)).setLayoutParams(params);
        ((TextView) findViewById(R.id.Alef16)).setLayoutParams(params);
        ((TextView) findViewById(R.id.Alef17)).setLayoutParams(params);
        ((TextView) findViewById(R.id.Alef18)).setLayoutParams(params);
        ((TextView) findViewById(R.id.Alef19)).setLayoutParams(params);
        ((TextView) findViewById(R.id.Alef20)).setLayoutParams(params);
        ((TextView) findViewById(R.id.Alef21)).setLayoutParams(params);
        ((TextView) findViewById(R.id.Alef22)).setLayoutParams(params);
        ((TextView) findViewById(R.id.Alef23)).setLayoutParams(params);
        ((TextView) findViewById(R.id.Alef24)).setLayoutParams(params);
        ((TextView) findViewById(R.id.Alef25)).setLayoutParams(params);
        ((TextView) findViewById(R.id.Alef26)).setLayoutParams(params);
        ((TextView) findViewById(R.id.Alef27)).setLayoutParams(params);
        ((TextView) findViewById(R.id.Alef28)).setLayoutParams(params);
        ((TextView) findViewById(R.id.Alef29)).setLayoutParams(params);
        ((TextView) findViewById(R.id.Alef30)).setLayoutParams(params);
        ((TextView) findViewById(R.id.Alef31)).setLayoutParams(params);
        ((TextView) findViewById(R.id.Alef32)).setLayoutParams(params);
    }

    /**
     * Returns true without inflating any items, so the options menu has nothing in it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    /**
     * Stops the ad manager and removes pending tasks, so a delayed resume cannot fire after the
     * activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        adController.onStop();
        handler.removeCallbacks(adRunnable);
        handler.removeCallbacks(pendingRunnable);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The hardware menu key opens or closes the side menu instead of the options menu.
            case KeyEvent.KEYCODE_MENU:
                slidingMenu.toggle();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the task before pausing the ad manager stops a resume posted less than 1.5 s
        // ago from firing while paused.
        handler.removeCallbacks(adRunnable);
        adController.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check guards the field read when the task runs, 1.5 s after being posted.
        adRunnable = new Runnable() {
            @Override
            public void run() {
                if(adController != null){
                    adController.onResume();
                }
            }
        };
        // With the 1.5 s delay, a pause that arrives sooner cancels the task and
        // adController.onResume is never called for that resume.
        handler.postDelayed(adRunnable, 1500);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop, so each period in which the activity is visible
        // becomes one Flurry session.
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
