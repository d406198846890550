/*
 * Runs the app's settings screen, where each of five rows is backed by a key in the private
 * "UserInfo" SharedPreferences. Three rows (brightness control, keep screen on, night mode) flip
 * an int between 0 and 1 when tapped and mirror it in a checkbox. The other two open one shared
 * font dialog, parameterised by 1 for the title font ("Font") or 2 for the article font
 * ("ArticleFont"). showFontDialog builds the dialog and stores it in fontDialog, and its buttons
 * call saveFont, which writes the choice, refreshes the row text through updateFontDesc, closes
 * that dialog and, for the title font only, relaunches the screen through restartActivity. prefs
 * and helper are set in onCreate and must exist before any of these run.
 */
package com.bririlix.zarbolmasal;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.flurry.android.FlurryAgent;
import com.bririlix.zarbolmasal.common.UpdateFetcher;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class SettingActivity extends AppCompatActivity {

    private TableRow nightModeRow;
    private LinearLayout fontRow;
    private LinearLayout articleFontRow;
    private TableRow screenOnRow;
    private TableRow lightControlRow;
    private SharedPreferences prefs;
    /**
     * Stored font file name for the target the open dialog edits; an empty string means nothing
     * has been saved yet.
     */
    private String currentFont;
    /**
     * Replaced on every showFontDialog call and cancelled by saveFont, so saveFont relies on a
     * dialog having been shown first.
     */
    private Dialog fontDialog;
    private AppUtils helper;
    private Toolbar toolbar;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so views inflated by this activity pass through its
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        // Back does not return to the previous screen: it closes this one with a left-slide
        // transition and launches StartPage, where CLEAR_TOP brings forward an existing StartPage
        // in the task and drops the activities above it instead of stacking a new copy.
        finish();
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        Intent intent = new Intent(this, StartPage.class);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting);

        helper = new AppUtils(this, getApplicationContext());
        // All five settings on this screen are read from and written to this one private
        // preferences file.
        prefs = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);

        // On API 21 and later the separate toolbar shadow view is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            findViewById(R.id.toolbar_shadow).setVisibility(View.GONE);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ImageView toolbarBuyBtn = (ImageView) findViewById(R.id.toolbar_btn_buy);
        final ImageView backButton = (ImageView) findViewById(R.id.toolbar_btn1);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);

        backButton.setImageResource(R.drawable.ic_arrow_back_black_right_24dp);
        toolbarTitle.setText("تنظیمات");

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The buy button shows unless the stored purchase entry decodes to exactly "Purchase
        // done". The key is looked up in its UpdateFetcher.encrypt form, and an absent entry falls
        // back to the encoded "0", which is decrypted like a stored value.
        boolean IsPurchaseDone_Pref = UpdateFetcher.decrypt(prefs.getString(
                UpdateFetcher.encrypt("BUY_AND_SUPPORT"),
                UpdateFetcher.encrypt("0"))).equals("Purchase done");
        if (!IsPurchaseDone_Pref) {
            toolbarBuyBtn.setVisibility(View.VISIBLE);
            toolbarBuyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = AppUtils.getBuyActivityIntent(getApplicationContext());
                    startActivity(i);
                }
            });
        } else
            toolbarBuyBtn.setVisibility(View.GONE);

        // The second argument marks this as a timed Flurry event.
        FlurryAgent.logEvent("Setting_Activity", true);

        int firstRunOldVal = prefs.getInt("firstRun3", 0);

        nightModeRow = (TableRow) findViewById(R.id.action_night_mode);
        fontRow = (LinearLayout) findViewById(R.id.action_font);
        articleFontRow = (LinearLayout) findViewById(R.id.action_article_font);
        screenOnRow = (TableRow) findViewById(R.id.action_screen_on);
        lightControlRow = (TableRow) findViewById(R.id.action_light_control);

        // 1 = title font, 2 = article font
        updateFontDesc(1);
        updateFontDesc(2);
        // Row texts are filled from the stored values before any listener is attached, so the
        // screen opens showing the current settings.
        updateNightModeDesc();
        updateScreenOnDesc();

        final CheckBox brightnessBox = (CheckBox) findViewById(R.id.light_control_checkBox);

        // BrightnessControl defaults to 1, so it counts as enabled when the key has never been
        // written, unlike KeepScreenOn and NightMode, which default to 0.
        int lightControl = prefs.getInt("BrightnessControl", 1);
        if (lightControl == 1)
            brightnessBox.setChecked(true);
        else
            brightnessBox.setChecked(false);

        lightControlRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor;
                // The stored value, not the checkbox, decides the new state: 1 becomes 0 and any
                // other value becomes 1. Unlike the other two toggle rows, this one has no
                // description line to refresh.
                int val = prefs.getInt("BrightnessControl", 1);

                if (val == 1) {
                    brightnessBox.setChecked(false);
                    editor = prefs.edit().putInt("BrightnessControl", 0);
                } else {
                    brightnessBox.setChecked(true);
                    editor = prefs.edit().putInt("BrightnessControl", 1);
                }

                editor.apply();
                helper.showMessage("تنظیمات ذخیره شد", Toast.LENGTH_SHORT);
            }
        });

        // Any stored value other than 1 leaves the box unchecked.
        int screenOn = prefs.getInt("KeepScreenOn", 0);
        if (screenOn == 1)
            ((CheckBox) findViewById(R.id.screen_on_checkBox)).setChecked(true);
        else
            ((CheckBox) findViewById(R.id.screen_on_checkBox)).setChecked(false);

        screenOnRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor;
                int val = prefs.getInt("KeepScreenOn", 0);

                if (val == 1) {
                    ((CheckBox) findViewById(R.id.screen_on_checkBox)).setChecked(false);
                    editor = prefs.edit().putInt("KeepScreenOn", 0);
                } else {
                    ((CheckBox) findViewById(R.id.screen_on_checkBox)).setChecked(true);
                    editor = prefs.edit().putInt("KeepScreenOn", 1);
                }

                editor.apply();

                helper.showMessage("تنظیمات ذخیره شد", Toast.LENGTH_SHORT);
                // The refresh sees the new value because apply() updates the in-memory preferences
                // at once, even before the write reaches disk.
                updateScreenOnDesc();
            }
        });

        int nightMode = prefs.getInt("NightMode", 0);
        if (nightMode == 1)
            ((CheckBox) findViewById(R.id.night_mode_checkBox)).setChecked(true);
        else
            ((CheckBox) findViewById(R.id.night_mode_checkBox)).setChecked(false);

        nightModeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor;
                // Same read, flip, apply and refresh sequence as the screen-on row, on the
                // NightMode key.
                int val = prefs.getInt("NightMode", 0);

                if (val == 1) {
                    ((CheckBox) findViewById(R.id.night_mode_checkBox)).setChecked(false);
                    editor = prefs.edit().putInt("NightMode", 0);
                } else {
                    ((CheckBox) findViewById(R.id.night_mode_checkBox)).setChecked(true);
                    editor = prefs.edit().putInt("NightMode", 1);
                }

                editor.apply();

                helper.showMessage("تنظیمات ذخیره شد", Toast.LENGTH_SHORT);
                updateNightModeDesc();
            }
        });

        // Both font rows share one dialog; the int passed decides which key it reads and writes.
        fontRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFontDialog(1);
            }
        });

        articleFontRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFontDialog(2);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the true call in onResume, so AppUtils is told each time this screen leaves
        // or regains the foreground.
        AppUtils.sendActivityOpenBroadcast(this, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.sendActivityOpenBroadcast(this, true);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The Flurry session opened here is closed in onStop, bracketing the time the screen is
        // visible.
        FlurryAgent.onStartSession(this);
    }


    @Override
    protected void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

    /**
     * Builds a new dialog on every call, so no checkbox state carries over from an earlier opening
     * and only the box for the currently stored font ends up checked.
     */
    void showFontDialog(final int defOrArticle) {

        fontDialog = new Dialog(this);
        fontDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        fontDialog.setContentView(R.layout.set_as_font);
        fontDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        fontDialog.setCancelable(true);
        fontDialog.setCanceledOnTouchOutside(true);
        fontDialog.show();

        // Views are looked up on the dialog rather than the activity because they belong to the
        // dialog's own content layout.
        LinearLayout fontBtn1 = (LinearLayout) fontDialog.findViewById(R.id.LLbtn1);
        LinearLayout fontBtn2 = (LinearLayout) fontDialog.findViewById(R.id.LLbtn2);
        LinearLayout fontBtn3 = (LinearLayout) fontDialog.findViewById(R.id.LLbtn3);
        LinearLayout fontBtn4 = (LinearLayout) fontDialog.findViewById(R.id.LLbtn4);
        LinearLayout fontBtn5 = (LinearLayout) fontDialog.findViewById(R.id.LLbtn5);
        LinearLayout fontBtn6 = (LinearLayout) fontDialog.findViewById(R.id.LLbtn6);
        LinearLayout fontBtn7 = (LinearLayout) fontDialog.findViewById(R.id.LLbtn7);
        LinearLayout fontBtn8 = (LinearLayout) fontDialog.findViewById(R.id.LLbtn8);

        TextView tv1 = (TextView) fontDialog.findViewById(R.id.Font1);
        TextView tv2 = (TextView) fontDialog.findViewById(R.id.Font2);
        TextView tv3 = (TextView) fontDialog.findViewById(R.id.Font3);
        TextView tv4 = (TextView) fontDialog.findViewById(R.id.Font4);
        TextView tv5 = (TextView) fontDialog.findViewById(R.id.Font5);
        TextView tv6 = (TextView) fontDialog.findViewById(R.id.Font6);
        TextView tv7 = (TextView) fontDialog.findViewById(R.id.Font7);
        TextView tv8 = (TextView) fontDialog.findViewById(R.id.Font8);

        // Each option label is drawn in its own font as a preview; the first entry is requested as
        // "DEFAULT", while its button saves an empty string.
        tv1.setTypeface(AppUtils.getTypeface(getApplicationContext(), "DEFAULT"));
        tv2.setTypeface(AppUtils.getTypeface(getApplicationContext(), "PHoma.ttf"));
        tv3.setTypeface(AppUtils.getTypeface(getApplicationContext(), "PYekan.ttf"));
        tv4.setTypeface(AppUtils.getTypeface(getApplicationContext(), "PTahoma.ttf"));
        tv5.setTypeface(AppUtils.getTypeface(getApplicationContext(), "PNazanin.ttf"));
        tv6.setTypeface(AppUtils.getTypeface(getApplicationContext(), "PKoodakBold.ttf"));
        tv7.setTypeface(AppUtils.getTypeface(getApplicationContext(), "PMitra.ttf"));
        tv8.setTypeface(AppUtils.getTypeface(getApplicationContext(), "ANafis.ttf"));

        tv1.setText("فونت پیش فرض موبایل");
        tv2.setText("انتخاب فونت هما");
        tv3.setText("انتخاب فونت یکان");
        tv4.setText("انتخاب فونت تاهما");
        tv5.setText("انتخاب فونت نازنین");
        tv6.setText("انتخاب فونت کودک");
        tv7.setText("انتخاب فونت میترا");
        tv8.setText("انتخاب فونت نفیس");

        // defOrArticle 1 reads the title font key and any other value reads the article font key,
        // matching the split in saveFont and updateFontDesc.
        if (defOrArticle == 1)
            currentFont = prefs.getString("Font", "");
        else
            currentFont = prefs.getString("ArticleFont", "");

        // The default branch covers the empty string and any unrecognised name and checks the
        // first box; for example, a stored "PYekan.ttf" checks check3 instead.
        switch (currentFont) {
            default: {
                ((CheckBox) fontDialog.findViewById(R.id.check1)).setChecked(true);
                break;
            }
            case "PHoma.ttf": {
                ((CheckBox) fontDialog.findViewById(R.id.check2)).setChecked(true);
                break;
            }
            case "PYekan.ttf": {
                ((CheckBox) fontDialog.findViewById(R.id.check3)).setChecked(true);
                break;
            }
            case "PTahoma.ttf": {
                ((CheckBox) fontDialog.findViewById(R.id.check4)).setChecked(true);
                break;
            }
            case "PNazanin.ttf": {
                ((CheckBox) fontDialog.findViewById(R.id.check5)).setChecked(true);
                break;
            }
            case "PKoodakBold.ttf": {
                ((CheckBox) fontDialog.findViewById(R.id.check6)).setChecked(true);
                break;
            }
            case "PMitra.ttf": {
                ((CheckBox) fontDialog.findViewById(R.id.check7)).setChecked(true);
                break;
            }
            case "ANafis.ttf": {
                ((CheckBox) fontDialog.findViewById(R.id.check8)).setChecked(true);
                break;
            }
        }

        // Each button saves its file name (empty for the device default) with its own confirmation
        // text, and the captured defOrArticle sends the choice to the key the dialog was opened
        // for.
        fontBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFont("", "فونت پیش فرض انتخاب شد", defOrArticle);
            }
        });

        fontBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFont("PHoma.ttf", "فونت هما انتخاب شد", defOrArticle);
            }
        });

        fontBtn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFont("PYekan.ttf", "فونت یکان انتخاب شد", defOrArticle);
            }
        });

        fontBtn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFont("PTahoma.ttf", "فونت تاهما انتخاب شد", defOrArticle);
            }
        });

        fontBtn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFont("PNazanin.ttf", "فونت نازنین انتخاب شد", defOrArticle);
            }
        });

        fontBtn6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFont("PKoodakBold.ttf", "فونت کودک انتخاب شد", defOrArticle);
            }
        });

        fontBtn7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFont("PMitra.ttf", "فونت میترا انتخاب شد", defOrArticle);
            }
        });

        fontBtn8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFont("ANafis.ttf", "فونت نفیس انتخاب شد", defOrArticle);
            }
        });
    }

    /**
     * Picks the preference key and target text view from defOrArticle (1 for the title font,
     * otherwise the article font), draws the text in the stored font and sets its label; the
     * default branch labels an empty or unknown name as the phone's default font.
     */
    void updateFontDesc(int defOrArticle) {
        String font;
        TextView target;

        if (defOrArticle == 1) {
            font = prefs.getString("Font", "");
            target = (TextView) findViewById(R.id.text_select_font_desc);
        } else {
            font = prefs.getString("ArticleFont", "");
            target = (TextView) findViewById(R.id.text_article_font_desc);
        }
        // The stored name, possibly empty, is passed to AppUtils.getTypeface unchanged.
        target.setTypeface(AppUtils.getTypeface(getApplicationContext(), font));

        String result = "";
        switch (font) {
            case "PHoma.ttf":
                result = "فونت هما";
                break;
            case "PYekan.ttf":
                result = "فونت یکان";
                break;
            case "PTahoma.ttf":
                result = "فونت تاهما";
                break;
            case "PNazanin.ttf":
                result = "فونت نازنین";
                break;
            case "PKoodakBold.ttf":
                result = "فونت کودک";
                break;
            case "PMitra.ttf":
                result = "فونت میترا";
                break;
            case "ANafis.ttf":
                result = "فونت نفیس";
                break;
            default:
                result = "فونت پیشفرض موبایل";
                break;
        }
        target.setText(result);
    }

    void updateNightModeDesc() {
        int val = prefs.getInt("NightMode", 0);
        if (val == 1)
            ((TextView) findViewById(R.id.text_night_mode_desc)).setText("فعال");
        else
            ((TextView) findViewById(R.id.text_night_mode_desc)).setText("غیرفعال");
    }

    /**
     * Relaunches this screen with its original intent; NO_ANIMATION and the two zero transitions
     * make the finish and restart look like an in-place reload.
     */
    void restartActivity() {
        Intent intent = getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);

        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Writes the font under "Font" when defOrArticle is 1 and under "ArticleFont" otherwise, then
     * shows the message, refreshes the matching row and closes the dialog.
     */
    void saveFont(String font, String toastMsg, int defOrArticle) {
        SharedPreferences.Editor editor = prefs.edit().putString(
                defOrArticle == 1 ? "Font" : "ArticleFont", font);
        editor.apply();
        helper.showMessage(toastMsg, Toast.LENGTH_SHORT);
        // Reads back the value just applied; apply() has already updated the in-memory copy, so
        // the row shows the new font.
        updateFontDesc(defOrArticle);
        // fontDialog is the dialog whose button led here, and it is cancelled before any restart
        // below.
        fontDialog.cancel();

        // Only the title font relaunches the screen; an article font change only updates its row
        // text.
        if (defOrArticle == 1)
            restartActivity();
    }

    void updateScreenOnDesc() {
        // Any value other than 1 shows the disabled text.
        int val = prefs.getInt("KeepScreenOn", 0);
        if (val == 1)
            ((TextView) findViewById(R.id.text_screen_on_desc)).setText("روشن نگه داشتن صفحه هنگام مطالعه داستان ها");
        else
            ((TextView) findViewById(R.id.text_screen_on_desc)).setText("غیرفعال");
    }
}
