/*
 * Builds a right-side sliding drawer for the host activity and wires each menu row to an action:
 * moving to another screen, opening AppUtils dialogs or popups, sending share intents, or showing
 * an update badge. The host calls createSlidingMenu once. That call attaches the drawer and
 * inflates the menu layout, then runs every setup method, so the row views exist before listeners
 * are added. Each navigation row compares the host's simple class name with its target. On a match
 * it only toggles the drawer; otherwise it starts the target with FLAG_ACTIVITY_CLEAR_TOP. The
 * listeners read the slidingMenu field set by createSlidingMenu, and currentCategory, set by the
 * host, steers the favorites row.
 */
package com.bririlix.zarbolmasal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.flurry.android.FlurryAgent;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class SideMenuManager {
    private Activity activity;
    private SlidingMenu slidingMenu;
    private Context context;
    /**
     * Chooses the above-content touch mode in createSlidingMenu: true lets a swipe anywhere on the
     * content open the drawer, false allows it only from the screen-edge margin.
     */
    private boolean touchEnabled = true;
    /**
     * Category id of the host screen; setupFavorites treats "0", the default, differently from any
     * other id.
     */
    private String currentCategory="0";
    private AppUtils helper;

    /**
     * The AppUtils helper is built from the same activity and context pair and backs the about
     * dialog and the source, change-list and send-story popups.
     */
    public SideMenuManager(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
        helper =  new AppUtils(activity,context);
    }

    private void setupContactUs(){
        LinearLayout ll = (LinearLayout)activity.findViewById(R.id.rel_ContactUs);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.sendFeedbackEmail();
            }
        });
    }
    private void setupReferral(){
        LinearLayout ll = (LinearLayout)activity.findViewById(R.id.rel_Referred);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The subject is the app name plus a fixed version label, and the body is fixed
                // Persian text followed by the Play Store link. A plain-text ACTION_SEND goes
                // through a chooser so the user picks the target app.
                String subject = "معرفی برنامه " + context.getString(R.string.app_name)+" - نسخه 2.4";
        String text;
        text = "دانلود رایگان برنامه اندرویدی 'داستان ضرب المثل ها'\n" +
        "داستان و ریشه ضرب المثل های ایرانی" +"\n"+
        AppUtils.getPlayStoreUrl(context);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(share, "معرفی از طریق");
        activity.startActivity(chooser);
        // The true argument logs App_Referred as a Flurry timed event, as the other logEvent calls
        // in this class also do.
        FlurryAgent.logEvent("App_Referred",true);
            }
        });
    }
    private void setupSettings(){
        LinearLayout ll = (LinearLayout)activity.findViewById(R.id.rel_Settings);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the host is already the settings screen, the click only toggles the drawer
                // instead of stacking a second SettingActivity. Otherwise FLAG_ACTIVITY_CLEAR_TOP
                // brings an existing instance forward and finishes the activities above it.
                if (activity.getClass().getSimpleName().equals("SettingActivity")) {
                    slidingMenu.toggle();
                } else {
                    Intent i = new Intent(activity, SettingActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(i);
                }
            }
        });
    }

    private void setupAbout(){
        LinearLayout ll = (LinearLayout)activity.findViewById(R.id.rel_about);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The submenu is searched inside the clicked row, so menu_about must be a
                // descendant of rel_about. createSlidingMenu hides it first, so the first click
                // expands it and the next collapses it.
                LinearLayout menu = (LinearLayout)v.findViewById(R.id.menu_about);
                if(menu.getVisibility()==View.VISIBLE)
                    AppUtils.collapseView(menu);
                else
                    AppUtils.expandView(menu);
            }
        });

    }
    private void setupAboutItems(){
        LinearLayout ll = (LinearLayout)activity.findViewById(R.id.menu_about1);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.showAboutDialog();
            }
        });
        ll = (LinearLayout)activity.findViewById(R.id.menu_about2);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("About_Source",true);
                helper.showPopup("منابع",context.getString(R.string.source),R.drawable.source,true);
            }
        });
        ll = (LinearLayout)activity.findViewById(R.id.menu_about3);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("About_Change",true);
                helper.showPopup("لیست تغییرات",context.getString(R.string.change),R.drawable.change_list,true);
            }
        });

        ll = (LinearLayout)activity.findViewById(R.id.menu_about4);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("About_Eula",true);
                // The policy link is opened with ACTION_VIEW. If no app can handle it,
                // startActivity throws, the exception is only printed, and the click has no
                // visible effect.
                String url = AppUtils.getTermsUrl(activity, "policy");
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    activity.startActivity(viewIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void setupAlefba(){
        LinearLayout ll = (LinearLayout)activity.findViewById(R.id.rel_alefba);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.getClass().getSimpleName().equals("AlefbaActivity")) {
                    slidingMenu.toggle();
                }
                else {
                    Intent i = new Intent(activity, AlefbaActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(i);
                }
            }
        });

    }
    private void setupBuy(){
        LinearLayout ll = (LinearLayout)activity.findViewById(R.id.rel_buy);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String activityClassName = activity.getClass().getSimpleName();
                // Either of two class names counts as the purchase screen, so from either one the
                // click only toggles the drawer; elsewhere AppUtils chooses which purchase
                // activity intent to start.
                if (activityClassName.equals("BuyActivity") || activityClassName.equals("BuyActivityHamrahPay")){
                    slidingMenu.toggle();
                }
                else {
                    Intent i = AppUtils.getBuyActivityIntent(context);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(i);
                }
            }
        });
    }

    private void setupFavorites(){
        LinearLayout ll = (LinearLayout)activity.findViewById(R.id.rel_Fav);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: on CategoryActivity with currentCategory "5" the drawer just toggles.
                // With "0", or on any other activity, the host is finished and CategoryActivity
                // starts with ShowFav "1" and cat_id "0".
                if (activity.getClass().getSimpleName().equals("CategoryActivity") && !currentCategory.equals("0")) {
                    slidingMenu.toggle();
                }else{
                    // The host is finished first so it does not remain in the back stack beneath
                    // the new category screen.
                    activity.finish();
                    Intent i = new Intent(activity, CategoryActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("ShowFav", "1");
                    i.putExtra("cat_id", "0");
                    activity.startActivity(i);
                }
            }
        });

    }

    private void setupMyApps(){
        LinearLayout ll = (LinearLayout)activity.findViewById(R.id.rel_myapp);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openStore(activity);
            }
        });

    }

    private void setupSendStory(){
        LinearLayout ll = (LinearLayout)activity.findViewById(R.id.rel_send_story);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Send_Story_To_Developer",true);
                helper.showPopup("ارسال داستان",context.getString(R.string.send_story),R.drawable.mail_story,true);
            }
        });
    }
    private void setupShareApp(){
        LinearLayout ll = (LinearLayout)activity.findViewById(R.id.rel_share_app);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareApp();
            }
        });
    }
    private void setupStart(){
        LinearLayout ll = (LinearLayout) activity.findViewById(R.id.rel_Start);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.getClass().getSimpleName().equals("StartPage")) {
                    slidingMenu.toggle();
                }
                else{
                    Intent i = new Intent(activity, StartPage.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(i);
                }
            }
        });
    }

    private void setupStat(){
        LinearLayout ll = (LinearLayout)activity.findViewById(R.id.rel_stat);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.getClass().getSimpleName().equals("StatActivity")) {
                    slidingMenu.toggle();
                }
                else{
                    Intent i = new Intent(activity, StatActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(i);
                }
            }
        });
    }

    private void setupUpdate(){
        // The badge is computed once, when the menu is built. For example, a default version of
        // 2.4 and a new version of 2.5 show "2.5". Equal or lower values hide the badge with GONE,
        // so it takes no space.
        double defaultVersion = AppUtils.getDefaultVersion();
        double newVersion = helper.getNewVersion();
        TextView tv=(TextView)activity.findViewById(R.id.tv_NewVer);
        if(defaultVersion < newVersion){
            tv.setText(""+newVersion);
            tv=(TextView)activity.findViewById(R.id.tv_NewVer);
            tv.setVisibility(View.VISIBLE);
        }
        else
            tv.setVisibility(View.GONE);
        LinearLayout ll = (LinearLayout)activity.findViewById(R.id.rel_Update);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new MarketPopup is built on every click rather than reused.
                MarketPopup marketPopup = new MarketPopup(
                        activity,
                        context);
                marketPopup.show();
            }
        });

    }

    /**
     * Runs only from createSlidingMenu after setMenu, because each setup finds its row with
     * activity.findViewById, which sees menu views only once the layout is attached. A row id
     * absent from the layout would make the lookup return null and the listener assignment throw.
     */
    private void setupAll(){
        setupAbout();
        setupFavorites();
        setupUpdate();
        setupSettings();
        setupContactUs();
        setupMyApps();
        setupBuy();
        setupAlefba();
        setupStat();
        setupSendStory();
        setupShareApp();
        setupStart();
        setupAboutItems();
        setupReferral();
    }

    /**
     * Must be called before any row is clicked, since the listeners dereference slidingMenu. The
     * drawer opens from the right, leaves the slidingmenu_offset width of content visible, and
     * fades the content by a degree of 0.35 while sliding.
     */
    public SlidingMenu createSlidingMenu(){
        slidingMenu = new SlidingMenu(activity);
        slidingMenu.setMode(SlidingMenu.RIGHT);
        if (touchEnabled)
            slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        else
            slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.shadowright);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setFadeDegree(0.35f);
        // SLIDING_CONTENT slides only the content area, keeping the window decor in place. The
        // menu layout and view lookups that follow depend on the drawer being attached to the
        // activity.
        slidingMenu.attachToActivity(activity, SlidingMenu.SLIDING_CONTENT);
        slidingMenu.setMenu(R.layout.menu);
        slidingMenu.setSelectorDrawable(R.drawable.ic_drawer);
        slidingMenu.setSelectorEnabled(true);
        // The about submenu starts collapsed, which the expand-or-collapse toggle in setupAbout
        // relies on.
        activity.findViewById(R.id.menu_about).setVisibility(View.GONE);
        setupAll();
        slidingMenu.setSlidingEnabled(true);
        return slidingMenu;
    }

    /**
     * Changes how the favorites row reacts, but only for clicks made after this call.
     */
    public void setCurrentCategory(String currentCategory) {
        this.currentCategory = currentCategory;
    }

    // Shares the installed APK; on API 26+ it is copied to the external cache and shared through the FileProvider.
    void shareApp() {
        String subject = "برنامه " + context.getString(R.string.app_name)+" - نسخه 2.4";
        String text;
        text = "دانلود رایگان برنامه اندرویدی 'داستان ضرب المثل ها'\n" +
                "داستان و ریشه ضرب المثل های ایرانی" +"\n"+
                AppUtils.getPlayStoreUrl(context);
        try {
            // publicSourceDir from the package's ApplicationInfo is the path of the installed APK
            // file that gets shared.
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Uri uri=null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                File src = new File(ai.publicSourceDir);
                // If this cache folder cannot be created, or the destination file below cannot be
                // created, the method returns without showing a chooser.
                File dir = new File(context.getExternalCacheDir() + "/ExtractedApk");
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    return;
                }
                // The copy is named after the app name with spaces turned into underscores, e.g.
                // "My App" becomes My_App.apk. An existing copy is reused and truncated by the
                // output stream below.
                File dst = new File(dir.getPath() + "/" + context.getString(R.string.app_name).replace(" ", "_") + ".apk");
                if ((!dst.exists()) && (!dst.createNewFile())) {
                    return;
                }
                // Both streams are closed when the copy ends, a failed read or write included.
                try (InputStream fis = new FileInputStream(src); OutputStream fos = new FileOutputStream(dst)) {
                    byte[] buf = new byte[1024];
                    int i;
                    // read returns -1 at end of file, which ends the loop, and only the i bytes
                    // actually read into the 1024-byte buffer are written.
                    while ((i = fis.read(buf)) > 0) {
                        fos.write(buf, 0, i);
                    }
                }
                // The authority must match the FileProvider declared for this package; otherwise
                // getUriForFile throws and the catch below drops the share.
                uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", dst);
            }
            else
                uri = Uri.parse("file://"+ ai.publicSourceDir);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("application/zip");
            share.putExtra(Intent.EXTRA_SUBJECT, subject);
            share.putExtra(Intent.EXTRA_TEXT, text);
            if(uri != null)
                share.putExtra(Intent.EXTRA_STREAM,uri);
            Intent chooser = Intent.createChooser(share, "ارسال فایل برنامه با");
            activity.startActivity(chooser);
            FlurryAgent.logEvent("App_Shared",true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
