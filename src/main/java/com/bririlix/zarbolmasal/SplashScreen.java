/*
 * Shows a portrait-locked splash screen with every label in one typeface, a logo sized to the
 * screen width, and two entrance animations. When the root layout's fade-in ends, it waits 1.5
 * seconds and then, if "ShowPolicy" is 0 or unset, shows the policy dialog through AppUtils;
 * otherwise it moves on to StartPage through openStartPage. Settings come from SettingsDatabase
 * rather than SharedPreferences.
 */
package com.bririlix.zarbolmasal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririlix.zarbolmasal.util.SettingsDatabase;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class SplashScreen extends Activity {

    private AppUtils helper;
    private Typeface typeface;
    private SettingsDatabase prefs;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Starts StartPage with the FromSplash extra set to 1, finishes the splash so Back cannot
     * return to it, and overrides the transition with the fade pair.
     */
    public void openStartPage() {
        Intent intent = new Intent(SplashScreen.this, StartPage.class);
        intent.putExtra("FromSplash", 1);
        startActivity(intent);
        SplashScreen.this.finish();
        overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.splash);

        typeface = AppUtils.getTypeface(getApplicationContext(), "Far_Aref.ttf");
        helper = new AppUtils(this, getApplicationContext());
        prefs = SettingsDatabase.getInstance(getApplicationContext());

        TextView textViewTitle = (TextView) findViewById(R.id.textView1);
        TextView textViewVersion = (TextView) findViewById(R.id.textView2);
        TextView textViewFooter = (TextView) findViewById(R.id.textView3);
        TextView textViewMarket = (TextView) findViewById(R.id.market_name);

        textViewVersion.setText("نسخه " + "2.4");
        textViewMarket.setText(AppUtils.getMarketName());

        textViewTitle.setTypeface(typeface);
        textViewVersion.setTypeface(typeface);
        textViewFooter.setTypeface(typeface);
        textViewMarket.setTypeface(typeface);

        ImageView logo = (ImageView) findViewById(R.id.app_logo);

        // The logo becomes a square two-fifths of the screen width; for example, a 1080 px wide
        // screen gives (int) (1080 / 2.5f) = 432 px per side.
        int width = AppUtils.getScreenSize(getApplicationContext())[0];
        int iconSize = (int) (width / 2.5f);
        ViewGroup.LayoutParams params = logo.getLayoutParams();
        params.width = iconSize;
        params.height = iconSize;
        logo.setLayoutParams(params);

        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.splash_icon);
        // The logo animation begins 150 ms after startAnimation is called.
        anim.setStartOffset(150);
        logo.startAnimation(anim);

        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        RelativeLayout rl = (RelativeLayout) findViewById(R.id.RelativeLayout1);
        Animation animfadein = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.startfadein);
        rl.startAnimation(animfadein);

        animfadein.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                // Handler() binds to the current thread's looper, and animation callbacks run on
                // the UI thread, so the delayed task runs there too.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Back during the wait has closed the splash: nothing more to show
                        if (isFinishing())
                            return;

                        // ShowPolicy defaults to 0, so the policy dialog is shown until a nonzero
                        // value is stored; on that path this code does not call openStartPage.
                        int value = prefs.getInt("ShowPolicy", 0);
                        if (value == 0)
                            helper.showPolicyDialog();
                        else
                            openStartPage();
                    }
                }, 1500L);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reports false here and true in onResume, the same foreground reporting the settings
        // screen uses.
        AppUtils.sendActivityOpenBroadcast(this, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.sendActivityOpenBroadcast(this, true);
    }
}
