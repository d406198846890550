/*
 * Builds the reader's right-side sliding settings menu and ties each control in it (night mode,
 * rotation, brightness, auto-scroll period, text size, line spacing, article font, fullscreen and
 * theme) to values in the private "UserInfo" preferences. createSlidingMenu is the entry point: it
 * creates and styles the menu, sets the menu's label typeface and then runs every binder through
 * bindAllControls. Each binder first shows the saved value and then installs a listener that
 * writes changes back and, for most settings, hands the new value to the hosting activity. Those
 * listeners cast the activity to ArticleActivity, so the class only works inside that host. The
 * font picker is a separate dialog kept in a field so that selectFont can close it.
 */
package com.bririlix.zarbolmasal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.bririlix.zarbolmasal.view.AutoResizeTextView;

/**
 * One instance serves one activity: the preferences, the menu and the last font dialog are held in
 * fields and shared by every listener the binders install, so those listeners keep reading and
 * writing the same preference file for as long as they live.
 */
public class ReaderSettings
{
    private Activity activity;
    private Context context;
    private SharedPreferences sharedPreferences;
    private Typeface fontTypeface;
    /**
     * Null until createSlidingMenu assigns it; bindRotateControls and its click listener call
     * setBehindOffsetRes on it, so rotation binding only works after that assignment.
     */
    SlidingMenu slidingMenu;
    /**
     * Replaced on each showFontDialog call; selectFont cancels whichever dialog was opened last.
     */
    private Dialog fontDialog;
    /**
     * Read only while createSlidingMenu runs (fullscreen swipe when true, margin swipe when
     * false), so it must be set before that call to have any effect.
     */
    public boolean touchModeAbove = true;

    public ReaderSettings(Activity activity, Context context)
    {
        this.activity = activity;
        this.context = context;
        // Every key this class reads or writes ("NightMode", "Theme", "ArticleFont" and the rest)
        // lives in this one private preferences file.
        this.sharedPreferences = activity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
    }

    /**
     * Any stored value other than 0 shows the toggle as checked; a click stores 0 or 1 to match
     * the new state and asks the activity to restyle itself.
     */
    void bindNightModeToggle()
    {
        final ToggleButton nightToggle = (ToggleButton) activity.findViewById(R.id.toggle_night_mode);
        int nightMode = sharedPreferences.getInt("NightMode", 0);

        if (nightMode == 0) {
            nightToggle.setChecked(false);
        } else {
            nightToggle.setChecked(true);
        }

        nightToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int mode;
                // A ToggleButton flips its checked state before the click listener runs, so
                // isChecked already reports the state the user just chose.
                if (!nightToggle.isChecked()) {
                    mode = 0;
                    // SharedPreferences.apply updates the in-memory values at once, so the
                    // applyTheme call below already sees the new mode even though the disk write
                    // is still pending.
                    sharedPreferences.edit().putInt("NightMode", mode).apply();
                } else {
                    mode = 1;
                    sharedPreferences.edit().putInt("NightMode", mode).apply();
                }

                ((ArticleActivity) activity).applyTheme();
            }
        });
    }

    /**
     * Brightness is a 1..255 raw value under "Brightness", plus a 0/1 flag under
     * "BrightnessControl" saying whether the app drives the window brightness at all.
     */
    private void bindBrightnessControls() 
    {
        final ToggleButton lightToggle = (ToggleButton) activity.findViewById(R.id.toggle_light);
        final SeekBar lightSeek = (SeekBar) activity.findViewById(R.id.seekBarLight);
        final TextView lightStatus = (TextView) activity.findViewById(R.id.tv_LightStatus);
        // With the flag at 0 the seek bar is disabled and the window brightness is left as the
        // platform sets it; 1 enables both.
        int brightControl = sharedPreferences.getInt("BrightnessControl", 0);
        
        if (brightControl == 0) {
            lightToggle.setChecked(false);
            lightSeek.setEnabled(false);
        } else {
            lightToggle.setChecked(true);
            lightSeek.setEnabled(true);
        }
        
        lightToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int control;
                if (lightToggle.isChecked()) {
                    control = 1;
                    lightSeek.setEnabled(true);
                } else {
                    control = 0;
                    lightSeek.setEnabled(false);
                }
                // Only the flag and the bar's enabled state change here; window brightness is
                // applied by the seek bar listener and at the next binding.
                sharedPreferences.edit().putInt("BrightnessControl", control).apply();
            }
        });
        
        try {
            // Brightness is stored on the system 0..255 scale and shown as a percent
            float sysBright = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            // The system value is used only when no brightness has been saved yet.
            float savedBright = sharedPreferences.getFloat("Brightness", sysBright);
            // Example: a saved 128 gives 12800 / 255 = 50.19, truncated to 50, so the window gets
            // 0.50 and the label shows 50.
            int percent = (int) ((savedBright * 100.0f) / 255.0f);
            // A saved value of 1 gives 0.39 percent, truncated to 0; this floor raises it to 1 so
            // the window gets 0.01.
            if (percent <= 0) percent = 1;
            
            if (brightControl == 1) {
                WindowManager.LayoutParams windowParams = activity.getWindow().getAttributes();
                windowParams.screenBrightness = percent / 100.0f;
                activity.getWindow().setAttributes(windowParams);
            }
            
            lightStatus.setText("" + percent);
            // The bar works in raw 0..255 units, not percent, so its progress is the saved value
            // truncated to an int.
            lightSeek.setProgress((int) savedBright);
            lightSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Progress is clamped to 1..255 before conversion. Example: 200 gives 20000 / 255
                // = 78.4, so the label shows 78 and the window gets 0.784.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (progress > 255) progress = 255;
                    else if (progress < 1) progress = 1;
                    
                    float val = progress;
                    float bright = ((val * 100.0f) / 255.0f);
                    if (bright <= 0.0f) bright = 1.0f;
                    
                    lightStatus.setText("" + (int) bright);
                    
                    // The flag is re-read on every move, so the toggle's later writes take effect
                    // without rebinding.
                    int brightnessControl = sharedPreferences.getInt("BrightnessControl", 1);
                    if (brightnessControl == 1) {
                        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                        lp.screenBrightness = bright / 100.0f;
                        activity.getWindow().setAttributes(lp);
                    }
                    
                    // The raw progress is stored, not the percent, because that is what the
                    // binding reads back for both the percent and the bar position.
                    sharedPreferences.edit().putFloat("Brightness", val).apply();
                }
                public void onStartTrackingTouch(SeekBar seekBar) {}
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        } catch (Exception e) {
            // Errors are only logged; the toggle stays bound, but the bar may be left without a
            // listener.
            e.printStackTrace();
        }
    }

    /**
     * "RotateMode" holds ActivityInfo orientation codes (0 landscape, 1 portrait), which are
     * passed straight to setRequestedOrientation.
     */
    private void bindRotateControls() 
    {
        LinearLayout container = (LinearLayout) activity.findViewById(R.id.rel_rotate);
        // When nothing is saved the fallback is a Configuration orientation (1 portrait, 2
        // landscape): a portrait device requests portrait (code 1), while a landscape value of 2
        // matches neither branch, so nothing is requested.
        int orientation = sharedPreferences.getInt("RotateMode", context.getResources().getConfiguration().orientation);
        
        if (orientation == 0) {
            activity.setRequestedOrientation(orientation);
            slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_landscape_offset);
        } else if (orientation == 1) {
            activity.setRequestedOrientation(orientation);
            slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        }
        
        container.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The click flips the orientation the screen has now, not the saved one, and saves
                // the code it requested; any other configuration value, such as undefined, changes
                // nothing.
                int currentOrient = context.getResources().getConfiguration().orientation;
                
                switch(currentOrient) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        sharedPreferences.edit().putInt("RotateMode", 0).apply();
                        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
                        break;
                    case Configuration.ORIENTATION_LANDSCAPE:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        sharedPreferences.edit().putInt("RotateMode", 1).apply();
                        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_landscape_offset);
                        break;
                }
            }
        });
    }

    /**
     * Called only from createSlidingMenu, after the menu layout is set; each binder looks up its
     * own controls by id through the activity.
     */
    private void bindAllControls() {
        bindNightModeToggle();
        bindRotateControls();
        bindBrightnessControls();
        bindReadingScrollControls();
        bindTextSizeControls();
        bindLineSpaceControls();
        bindFontControls();
        bindFullscreenToggle();
        bindThemeSelectors();
    }

    /**
     * The auto-scroll period is an int from 1 to 6 under "ReadingScrollPeriodPercent", default 3;
     * the seek bar shows it shifted down by one.
     */
    private void bindReadingScrollControls() 
    {
        final ToggleButton scrollToggle = (ToggleButton) activity.findViewById(R.id.toggle_ReadingScroll);
        final SeekBar scrollSeek = (SeekBar) activity.findViewById(R.id.seekBarReadingScroll);
        final TextView scrollStatus = (TextView) activity.findViewById(R.id.tv_statusReadingScroll);
        
        boolean enabled = sharedPreferences.getBoolean("ReadingScrollControl", false);
        if (enabled) {
            scrollToggle.setChecked(true);
            scrollSeek.setEnabled(true);
        } else {
            scrollToggle.setChecked(false);
            scrollSeek.setEnabled(false);
        }
        
        scrollToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The bar follows the toggle, and the stored period is handed to the activity on
                // every toggle, whichever way it goes.
                scrollSeek.setEnabled(scrollToggle.isChecked());
                sharedPreferences.edit().putBoolean("ReadingScrollControl", scrollToggle.isChecked()).apply();
                
                int period = sharedPreferences.getInt("ReadingScrollPeriodPercent", 3);
                ((ArticleActivity) activity).setScrollPeriod(period);
            }
        });
        
        try {
            int period = sharedPreferences.getInt("ReadingScrollPeriodPercent", 3);
            scrollStatus.setText("" + period);
            // Progress is the period minus one, so the default 3 puts the thumb at 2.
            scrollSeek.setProgress(period - 1);
            
            scrollSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress 0..5 maps to periods 1..6; anything larger is clamped to 6.
                    int value = progress + 1;
                    if (value > 6) value = 6;
                    else if (value < 1) value = 1;
                    
                    scrollStatus.setText("" + value);
                    sharedPreferences.edit().putInt("ReadingScrollPeriodPercent", value).apply();
                    ((ArticleActivity) activity).setScrollPeriod(value);
                }
                public void onStartTrackingTouch(SeekBar seekBar) {}
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The current font is shown and applied first; tapping the row opens a fresh picker dialog.
     */
    private void bindFontControls() 
    {
        updateFontName();
        LinearLayout fontSelector = (LinearLayout) activity.findViewById(R.id.rel_font);
        fontSelector.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFontDialog();
            }
        });
    }

    /**
     * The menu labels all get one typeface from AppUtils.getTypeface, not the article font saved
     * under "ArticleFont", so picking an article font leaves the menu unchanged.
     */
    private void applyTypefaces() 
    {
        fontTypeface = AppUtils.getTypeface(context, "");
        AppUtils.loadFont(context, "", Typeface.DEFAULT_BOLD);
        
        ((TextView) activity.findViewById(R.id.textSeparator1)).setTypeface(fontTypeface);
        ((AutoResizeTextView) activity.findViewById(R.id.tv_Tv0)).setTypeface(fontTypeface);
        ((TextView) activity.findViewById(R.id.tv_Tv1)).setTypeface(fontTypeface);
        ((TextView) activity.findViewById(R.id.tv_Tv2)).setTypeface(fontTypeface);
        ((TextView) activity.findViewById(R.id.tv_Tv3)).setTypeface(fontTypeface);
        ((TextView) activity.findViewById(R.id.tv_Tv4)).setTypeface(fontTypeface);
        ((TextView) activity.findViewById(R.id.tv_ReadingScroll)).setTypeface(fontTypeface);
        ((AutoResizeTextView) activity.findViewById(R.id.tv_fullscreen)).setTypeface(fontTypeface);
        ((TextView) activity.findViewById(R.id.tv_theme)).setTypeface(fontTypeface);
        ((TextView) activity.findViewById(R.id.tv_font)).setTypeface(fontTypeface);
        ((TextView) activity.findViewById(R.id.tv_font_name)).setTypeface(fontTypeface);
    }

    /**
     * Line spacing runs 0..10 under "LineSpace", default 3, and progress equals the value with no
     * offset; the saved value is pushed to the activity at bind time, so the article matches
     * before the bar is touched.
     */
    void bindLineSpaceControls() 
    {
        try {
            final SeekBar lineSpaceSeek = (SeekBar) activity.findViewById(R.id.SeekLineSpace);
            final TextView lineSpaceStatus = (TextView) activity.findViewById(R.id.tv_LineSpace);
            
            int current = sharedPreferences.getInt("LineSpace", 3);
            ((ArticleActivity) activity).setLineSpacing(current);
            lineSpaceStatus.setText("" + current);
            // The listener is attached only after setProgress, so setting the starting position
            // causes no write-back.
            lineSpaceSeek.setProgress(current);
            
            lineSpaceSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int value = progress;
                    if (value > 10) value = 10;
                    else if (value < 0) value = 0;
                    
                    lineSpaceStatus.setText("" + value);
                    sharedPreferences.edit().putInt("LineSpace", value).apply();
                    ((ArticleActivity) activity).setLineSpacing(value);
                }
                public void onStartTrackingTouch(SeekBar seekBar) {}
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Text size runs 8..30 under "TextSize", default 22; the saved size is pushed to the activity
     * at bind time as well.
     */
    void bindTextSizeControls() 
    {
        try {
            final SeekBar sizeSeek = (SeekBar) activity.findViewById(R.id.SeekBarTextSize);
            final TextView sizeStatus = (TextView) activity.findViewById(R.id.tv_TextSize);
            
            int current = sharedPreferences.getInt("TextSize", 22);
            ((ArticleActivity) activity).setTextSize(current);
            sizeStatus.setText("" + current);
            // Progress is the size minus 8, so the default 22 puts the thumb at 14.
            sizeSeek.setProgress(current - 8);
            
            sizeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Example: progress 10 gives size 18; a result above 30 is clamped to 30.
                    int value = progress + 8;
                    if (value > 30) value = 30;
                    else if (value < 8) value = 8;
                    
                    sizeStatus.setText("" + value);
                    sharedPreferences.edit().putInt("TextSize", value).apply();
                    ((ArticleActivity) activity).setTextSize(value);
                }
                public void onStartTrackingTouch(SeekBar seekBar) {}
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new dialog with eight rows is built on each call: row 0 is the device default and rows
     * 1..7 are named font files, each preview text drawn in its own font.
     */
    void showFontDialog() 
    {
        fontDialog = new Dialog(activity);
        // The feature has to be requested before setContentView, or the platform throws.
        fontDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        fontDialog.setContentView(R.layout.set_as_font);
        
        // getWindow can return null, so the background is only replaced when a window exists.
        if (fontDialog.getWindow() != null) {
            // A transparent window background leaves only the layout's own background showing.
            fontDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        
        fontDialog.setCancelable(true);
        fontDialog.setCanceledOnTouchOutside(true);
        fontDialog.show();

        LinearLayout[] fontButtons = new LinearLayout[8];
        fontButtons[0] = (LinearLayout) fontDialog.findViewById(R.id.LLbtn1);
        fontButtons[1] = (LinearLayout) fontDialog.findViewById(R.id.LLbtn2);
        fontButtons[2] = (LinearLayout) fontDialog.findViewById(R.id.LLbtn3);
        fontButtons[3] = (LinearLayout) fontDialog.findViewById(R.id.LLbtn4);
        fontButtons[4] = (LinearLayout) fontDialog.findViewById(R.id.LLbtn5);
        fontButtons[5] = (LinearLayout) fontDialog.findViewById(R.id.LLbtn6);
        fontButtons[6] = (LinearLayout) fontDialog.findViewById(R.id.LLbtn7);
        fontButtons[7] = (LinearLayout) fontDialog.findViewById(R.id.LLbtn8);
        
        TextView[] fontTexts = new TextView[8];
        fontTexts[0] = (TextView) fontDialog.findViewById(R.id.Font1);
        fontTexts[1] = (TextView) fontDialog.findViewById(R.id.Font2);
        fontTexts[2] = (TextView) fontDialog.findViewById(R.id.Font3);
        fontTexts[3] = (TextView) fontDialog.findViewById(R.id.Font4);
        fontTexts[4] = (TextView) fontDialog.findViewById(R.id.Font5);
        fontTexts[5] = (TextView) fontDialog.findViewById(R.id.Font6);
        fontTexts[6] = (TextView) fontDialog.findViewById(R.id.Font7);
        fontTexts[7] = (TextView) fontDialog.findViewById(R.id.Font8);
        
        fontTexts[0].setTypeface(AppUtils.getTypeface(context, "DEFAULT"));
        fontTexts[1].setTypeface(AppUtils.getTypeface(context, "PHoma.ttf"));
        fontTexts[2].setTypeface(AppUtils.getTypeface(context, "PYekan.ttf"));
        fontTexts[3].setTypeface(AppUtils.getTypeface(context, "PTahoma.ttf"));
        fontTexts[4].setTypeface(AppUtils.getTypeface(context, "PNazanin.ttf"));
        fontTexts[5].setTypeface(AppUtils.getTypeface(context, "PKoodakBold.ttf"));
        fontTexts[6].setTypeface(AppUtils.getTypeface(context, "PMitra.ttf"));
        fontTexts[7].setTypeface(AppUtils.getTypeface(context, "ANafis.ttf"));
        
        fontTexts[0].setText("\u0641\u0648\u0646\u062a \u067e\u06cc\u0634 \u0641\u0631\u0636 \u0645\u0648\u0628\u0627\u06cc\u0644");
        fontTexts[1].setText("\u0627\u0646\u062a\u062e\u0627\u0628 \u0641\u0648\u0646\u062a \u0647\u0645\u0627");
        fontTexts[2].setText("\u0627\u0646\u062a\u062e\u0627\u0628 \u0641\u0648\u0646\u062a \u06cc\u06a9\u0627\u0646");
        fontTexts[3].setText("\u0627\u0646\u062a\u062e\u0627\u0628 \u0641\u0648\u0646\u062a \u062a\u0627\u0647\u0645\u0627");
        fontTexts[4].setText("\u0627\u0646\u062a\u062e\u0627\u0628 \u0641\u0648\u0646\u062a \u0646\u0627\u0632\u0646\u06cc\u0646");
        fontTexts[5].setText("\u0627\u0646\u062a\u062e\u0627\u0628 \u0641\u0648\u0646\u062a \u06a9\u0648\u062f\u06a9");
        fontTexts[6].setText("\u0627\u0646\u062a\u062e\u0627\u0628 \u0641\u0648\u0646\u062a \u0645\u06cc\u062a\u0631\u0627");
        fontTexts[7].setText("\u0627\u0646\u062a\u062e\u0627\u0628 \u0641\u0648\u0646\u062a \u0646\u0641\u06cc\u0633");
        
        // "ANafis.ttf" is the default when nothing is saved, the same default updateFontName uses.
        String currentFont = sharedPreferences.getString("ArticleFont", "ANafis.ttf");
        CheckBox[] checkboxes = new CheckBox[8];
        checkboxes[0] = (CheckBox) fontDialog.findViewById(R.id.check1);
        checkboxes[1] = (CheckBox) fontDialog.findViewById(R.id.check2);
        checkboxes[2] = (CheckBox) fontDialog.findViewById(R.id.check3);
        checkboxes[3] = (CheckBox) fontDialog.findViewById(R.id.check4);
        checkboxes[4] = (CheckBox) fontDialog.findViewById(R.id.check5);
        checkboxes[5] = (CheckBox) fontDialog.findViewById(R.id.check6);
        checkboxes[6] = (CheckBox) fontDialog.findViewById(R.id.check7);
        checkboxes[7] = (CheckBox) fontDialog.findViewById(R.id.check8);
        
        // The switch gives the font's index among the seven named files. Example: "ANafis.ttf"
        // gives 6, which checks checkboxes[7] (check8); any other stored string, including the one
        // the first row writes, checks check1.
        int selectedIndex = -1;
        switch (currentFont) {
            case "PHoma.ttf": selectedIndex = 0; break;
            case "PYekan.ttf": selectedIndex = 1; break;
            case "PTahoma.ttf": selectedIndex = 2; break;
            case "PNazanin.ttf": selectedIndex = 3; break;
            case "PKoodakBold.ttf": selectedIndex = 4; break;
            case "PMitra.ttf": selectedIndex = 5; break;
            case "ANafis.ttf": selectedIndex = 6; break;
            default: selectedIndex = -1;
        }
        
        // check1 belongs to the default font; the named fonts follow from check2 on
        if (selectedIndex >= 0) {
            checkboxes[selectedIndex + 1].setChecked(true);
        } else {
            checkboxes[0].setChecked(true);
        }
        
        // fontFiles and fontNames are parallel to the rows: tapping row i saves fontFiles[i] and
        // shows fontNames[i] as a toast. fontFiles[0] matches none of the named cases, so after
        // picking it updateFontName uses its default label and the next dialog checks check1.
        String[] fontFiles = {"", "PHoma.ttf", "PYekan.ttf", "PTahoma.ttf", "PNazanin.ttf", "PKoodakBold.ttf", "PMitra.ttf", "ANafis.ttf"};
        String[] fontNames = {
            "\u0641\u0648\u0646\u062a \u067e\u06cc\u0634 \u0641\u0631\u0636 \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u062f",
            "\u0641\u0648\u0646\u062a \u0647\u0645\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u062f",
            "\u0641\u0648\u0646\u062a \u06cc\u06a9\u0627\u0646 \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u062f",
            "\u0641\u0648\u0646\u062a \u062a\u0627\u0647\u0645\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u062f",
            "\u0641\u0648\u0646\u062a \u0646\u0627\u0632\u0646\u06cc\u0646 \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u062f",
            "\u0641\u0648\u0646\u062a \u06a9\u0648\u062f\u06a9 \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u062f",
            "\u0641\u0648\u0646\u062a \u0645\u06cc\u062a\u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u062f",
            "\u0641\u0648\u0646\u062a \u0646\u0641\u06cc\u0633 \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u062f"
        };
        
        // The checkboxes only mirror the saved font and get no listeners here; picks come from
        // these row layouts.
        for (int i = 0; i < fontButtons.length; ++i) {
            // The anonymous listener needs a final copy of the loop index to capture.
            final int index = i;
            fontButtons[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    selectFont(fontFiles[index], fontNames[index]);
                }
            });
        }
    }

    /**
     * Applies the saved font to the article text and title and sets the menu's font label; runs at
     * bind time and again after every pick.
     */
    void updateFontName() 
    {
        String currentFont = sharedPreferences.getString("ArticleFont", "ANafis.ttf");
        TextView fontNameText = (TextView) activity.findViewById(R.id.tv_font_name);
        Typeface currentTypeface = AppUtils.getTypeface(context, currentFont);
        
        ((TextView) activity.findViewById(R.id.main_text)).setTypeface(currentTypeface);
        ((TextView) activity.findViewById(R.id.main_title)).setTypeface(currentTypeface);
        
        String displayName;
        // Any file name not listed here falls through to the default label.
        switch (currentFont) {
            case "PYekan.ttf":
                displayName = "\u06cc\u06a9\u0627\u0646";
                break;
            case "PTahoma.ttf":
                displayName = "\u062a\u0627\u0647\u0645\u0627";
                break;
            case "PNazanin.ttf":
                displayName = "\u0646\u0627\u0632\u0646\u06cc\u0646";
                break;
            case "PKoodakBold.ttf":
                displayName = "\u06a9\u0648\u062f\u06a9";
                break;
            case "PHoma.ttf":
                displayName = "\u0647\u0645\u0627";
                break;
            case "PMitra.ttf":
                displayName = "\u0645\u06cc\u062a\u0631\u0627";
                break;
            case "ANafis.ttf":
                displayName = "\u0646\u0641\u06cc\u0633";
                break;
            default:
                displayName = "\u067e\u06cc\u0634\u0641\u0631\u0636";
        }
        
        fontNameText.setText(displayName);
    }

    /**
     * Order matters here: slidingMenu is assigned first because bindRotateControls uses the field,
     * and the menu layout is set before applyTypefaces and bindAllControls look up controls by id.
     */
    public SlidingMenu createSlidingMenu() 
    {
        slidingMenu = new SlidingMenu(activity);
        // The menu opens from the right, matching the shadowright drawable.
        slidingMenu.setMode(SlidingMenu.RIGHT);
        
        // Full-screen mode lets a swipe anywhere on the content open the menu; margin mode limits
        // it to the edge.
        if (touchModeAbove) {
            slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        } else {
            slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        }
        
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.shadowright);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setFadeDegree(0.35f);
        // SLIDING_CONTENT slides the content view instead of the whole window.
        slidingMenu.attachToActivity(activity, SlidingMenu.SLIDING_CONTENT, true);
        slidingMenu.setMenu(R.layout.menu_group);
        slidingMenu.setSelectorDrawable(R.drawable.ic_drawer);
        slidingMenu.setSelectorEnabled(true);
        applyTypefaces();
        bindAllControls();
        // Sliding is enabled only once every control has been bound.
        slidingMenu.setSlidingEnabled(true);
        
        return slidingMenu;
    }

    /**
     * Fullscreen defaults to 1 (on), unlike night mode, which defaults to 0 (off).
     */
    void bindFullscreenToggle() 
    {
        final ToggleButton fsToggle = (ToggleButton) activity.findViewById(R.id.toggle_fullscreen);
        int fsMode = sharedPreferences.getInt("FullScreen", 1);
        
        if (fsMode == 0) {
            fsToggle.setChecked(false);
        } else {
            fsToggle.setChecked(true);
        }
        
        fsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int mode;
                // isChecked already holds the new state here; the value is written before
                // applyFullScreen is called.
                if (!fsToggle.isChecked()) {
                    mode = 0;
                    sharedPreferences.edit().putInt("FullScreen", mode).apply();
                } else {
                    mode = 1;
                    sharedPreferences.edit().putInt("FullScreen", mode).apply();
                }
                
                ((ArticleActivity) activity).applyFullScreen();
            }
        });
    }

    /**
     * Eight theme icons, indexes 0..7, map one-to-one to the int stored under "Theme".
     */
    void bindThemeSelectors() 
    {
        final ImageView[] themeViews = new ImageView[8];
        themeViews[0] = (ImageView) activity.findViewById(R.id.select_theme0);
        themeViews[1] = (ImageView) activity.findViewById(R.id.select_theme1);
        themeViews[2] = (ImageView) activity.findViewById(R.id.select_theme2);
        themeViews[3] = (ImageView) activity.findViewById(R.id.select_theme3);
        themeViews[4] = (ImageView) activity.findViewById(R.id.select_theme4);
        themeViews[5] = (ImageView) activity.findViewById(R.id.select_theme5);
        themeViews[6] = (ImageView) activity.findViewById(R.id.select_theme6);
        themeViews[7] = (ImageView) activity.findViewById(R.id.select_theme7);
        
        LinearLayout themeContainer = (LinearLayout) activity.findViewById(R.id.rel_theme);
        // Posting defers sizing until after the current work on the UI thread; the size comes from
        // the screen width, not from the container.
        themeContainer.post(new Runnable() {
            public void run() {
                for (ImageView view : themeViews) {
                    sizeThemeIcon(view);
                }
            }
        });
        
        // The highlight is set from the saved theme before any click can change it.
        updateThemeSelection();
        
        // Each listener writes its own index before calling updateThemeSelection, because that
        // method reads the preference to pick the highlight.
        themeViews[0].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sharedPreferences.edit().putInt("Theme", 0).apply();
                updateThemeSelection();
                ((ArticleActivity) activity).applyTheme();
            }
        });
        
        themeViews[1].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sharedPreferences.edit().putInt("Theme", 1).apply();
                updateThemeSelection();
                ((ArticleActivity) activity).applyTheme();
            }
        });
        
        themeViews[2].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sharedPreferences.edit().putInt("Theme", 2).apply();
                updateThemeSelection();
                ((ArticleActivity) activity).applyTheme();
            }
        });
        
        themeViews[3].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sharedPreferences.edit().putInt("Theme", 3).apply();
                updateThemeSelection();
                ((ArticleActivity) activity).applyTheme();
            }
        });
        
        themeViews[4].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sharedPreferences.edit().putInt("Theme", 4).apply();
                updateThemeSelection();
                ((ArticleActivity) activity).applyTheme();
            }
        });
        
        themeViews[5].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sharedPreferences.edit().putInt("Theme", 5).apply();
                updateThemeSelection();
                ((ArticleActivity) activity).applyTheme();
            }
        });
        
        themeViews[6].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sharedPreferences.edit().putInt("Theme", 6).apply();
                updateThemeSelection();
                ((ArticleActivity) activity).applyTheme();
            }
        });
        
        themeViews[7].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sharedPreferences.edit().putInt("Theme", 7).apply();
                updateThemeSelection();
                ((ArticleActivity) activity).applyTheme();
            }
        });
    }

    /**
     * Saves the file name, shows the message, refreshes the label and article font, then closes
     * the dialog; it is reached only from the dialog rows, so fontDialog is already set.
     */
    void selectFont(String fontFile, String message) 
    {
        sharedPreferences.edit().putString("ArticleFont", fontFile).apply();
        AppUtils.showToast(context, message, Toast.LENGTH_SHORT);
        updateFontName();
        fontDialog.cancel();
    }

    /**
     * Each icon is a square of 17 percent of the screen width, scaled by 0.85, with a margin of
     * one tenth of that size.
     */
    void sizeThemeIcon(ImageView imageView) 
    {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageView.getLayoutParams());
        // The first element of AppUtils.getScreenSize is used as the width.
        int screenWidth = AppUtils.getScreenSize(context)[0];
        // Example: a width of 1080 gives 1080 * 0.17 = 183.6, then 183.6 * 0.85 = 156.06,
        // truncated to 156, so the margin is 15.
        int size = (int) ((screenWidth * 0.17) * 0.85f);
        params.height = size;
        params.width = size;
        int margin = (int) (size * 0.1);
        params.setMargins(margin, margin, margin, margin);
        imageView.setLayoutParams(params);
    }

    void updateThemeSelection() 
    {
        ImageView theme0 = (ImageView) activity.findViewById(R.id.select_theme0);
        ImageView theme1 = (ImageView) activity.findViewById(R.id.select_theme1);
        ImageView theme2 = (ImageView) activity.findViewById(R.id.select_theme2);
        ImageView theme3 = (ImageView) activity.findViewById(R.id.select_theme3);
        ImageView theme4 = (ImageView) activity.findViewById(R.id.select_theme4);
        ImageView theme5 = (ImageView) activity.findViewById(R.id.select_theme5);
        ImageView theme6 = (ImageView) activity.findViewById(R.id.select_theme6);
        ImageView theme7 = (ImageView) activity.findViewById(R.id.select_theme7);
        
        // The default theme is 3 when nothing is saved.
        int currentTheme = sharedPreferences.getInt("Theme", 3);
        // Every icon is cleared first so exactly one keeps the highlight; a stored value outside
        // 0..7 leaves none highlighted.
        theme0.setBackgroundResource(R.color.transparent);
        theme1.setBackgroundResource(R.color.transparent);
        theme2.setBackgroundResource(R.color.transparent);
        theme3.setBackgroundResource(R.color.transparent);
        theme4.setBackgroundResource(R.color.transparent);
        theme5.setBackgroundResource(R.color.transparent);
        theme6.setBackgroundResource(R.color.transparent);
        theme7.setBackgroundResource(R.color.transparent);
        
        // Theme 0 gets one label for tv_Tv0 and every other theme gets a second one, so the label
        // changes on each switch into or out of theme 0.
        String themeText = (currentTheme == 0) ? "حالت شب" : "متن به رنگ سفید";
        ((AutoResizeTextView) activity.findViewById(R.id.tv_Tv0)).setText(themeText);
        
        switch (currentTheme) {
            case 0: theme0.setBackgroundResource(R.color.theme_background_select); break;
            case 1: theme1.setBackgroundResource(R.color.theme_background_select); break;
            case 2: theme2.setBackgroundResource(R.color.theme_background_select); break;
            case 3: theme3.setBackgroundResource(R.color.theme_background_select); break;
            case 4: theme4.setBackgroundResource(R.color.theme_background_select); break;
            case 5: theme5.setBackgroundResource(R.color.theme_background_select); break;
            case 6: theme6.setBackgroundResource(R.color.theme_background_select); break;
            case 7: theme7.setBackgroundResource(R.color.theme_background_select); break;
        }
    }
}
