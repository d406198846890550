// Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu, not served here): a small working
// view. attachToActivity moves the activity's content into it, setMenu inflates the menu into it
// (so activity.findViewById reaches the menu rows), and toggle/showMenu/showContent show and hide
// the menu over the content from the side setMode names, leaving the behind offset of the content
// uncovered; a tap there closes the menu. Dragging, the shadow and the selector are not drawn:
// their setters keep the values.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    public static final int SLIDING_CONTENT = 1;

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;

    private final FrameLayout content;
    private final View shade;
    private final FrameLayout menu;

    private int mode = LEFT;
    private int behindOffset = 0;
    private float fadeDegree = 0f;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int shadowWidth;
    private int shadowDrawableRes;
    private int selectorDrawableRes;
    private boolean selectorEnabled;
    private boolean slidingEnabled = true;

    public SlidingMenu(Activity context) {
        super(context);
        content = new FrameLayout(context);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Covers the content while the menu shows; a tap on it closes the menu.
        shade = new View(context);
        shade.setVisibility(View.GONE);
        shade.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showContent();
            }
        });
        addView(shade, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        menu = new FrameLayout(context);
        menu.setVisibility(View.GONE);
        // Taps on the menu's background stay in the menu.
        menu.setClickable(true);
        addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        layoutMenu();
    }

    private void layoutMenu() {
        LayoutParams lp = (LayoutParams) menu.getLayoutParams();
        if (mode == RIGHT) {
            lp.gravity = Gravity.RIGHT;
            lp.leftMargin = behindOffset;
            lp.rightMargin = 0;
        } else {
            lp.gravity = Gravity.LEFT;
            lp.leftMargin = 0;
            lp.rightMargin = behindOffset;
        }
        menu.setLayoutParams(lp);
    }

    public void setMode(int mode) {
        this.mode = mode;
        layoutMenu();
    }

    public void setTouchModeAbove(int touchMode) {
        this.touchModeAbove = touchMode;
    }

    public void setShadowWidthRes(int resId) {
        this.shadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        this.shadowDrawableRes = resId;
    }

    public void setBehindOffsetRes(int resId) {
        this.behindOffset = getResources().getDimensionPixelSize(resId);
        layoutMenu();
    }

    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
        // The shade darkens the content under the open menu with alpha fadeDegree * 255 (0.35
        // gives 89), while the library fades the menu as it slides in.
        shade.setBackgroundColor(Color.argb((int) (fadeDegree * 255), 0, 0, 0));
    }

    public void setSelectorDrawable(int resId) {
        this.selectorDrawableRes = resId;
    }

    public void setSelectorEnabled(boolean enabled) {
        this.selectorEnabled = enabled;
    }

    public void setSlidingEnabled(boolean enabled) {
        this.slidingEnabled = enabled;
    }

    public void attachToActivity(Activity activity, int slideStyle) {
        attachToActivity(activity, slideStyle, false);
    }

    /**
     * Moves the activity's content views into this menu's content and puts this menu in their
     * place, as SLIDING_CONTENT does (the only style the app attaches with).
     */
    public void attachToActivity(Activity activity, int slideStyle, boolean actionbarOverlay) {
        // slideStyle and actionbarOverlay are ignored and the content views are always moved,
        // while the library with SLIDING_WINDOW wraps the window's decor view instead.
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        while (contentParent.getChildCount() > 0) {
            View child = contentParent.getChildAt(0);
            contentParent.removeViewAt(0);
            content.addView(child);
        }
        contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        menu.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, menu, true);
    }

    public boolean isMenuShowing() {
        return menu.getVisibility() == View.VISIBLE;
    }

    /**
     * The menu appears at once, whereas the library animates the content sliding aside.
     */
    public void showMenu() {
        shade.setVisibility(View.VISIBLE);
        menu.setVisibility(View.VISIBLE);
    }

    public void showContent() {
        menu.setVisibility(View.GONE);
        shade.setVisibility(View.GONE);
    }

    public void toggle() {
        if (isMenuShowing())
            showContent();
        else
            showMenu();
    }
}
