// Plain stand-in for the SlideMenu library's SlideMenu view, written for this app (not the library's code).
// Its layout children are marked android:tag="content" and android:tag="menu"; the menu child stays GONE
// until open() and is hidden again by close(). Nothing slides: it shows and hides at once.
package me.tangke.slidemenu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SlideMenu extends FrameLayout {
    public static final int MODE_SLIDE_WINDOW = 1;
    public static final int MODE_SLIDE_CONTENT = 2;

    private int slideMode = MODE_SLIDE_CONTENT;
    private Drawable primaryShadowDrawable;

    public SlideMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View menu = menu();
        if (menu != null) menu.setVisibility(GONE);
    }

    public void setSlideMode(int slideMode) {
        this.slideMode = slideMode;
    }

    public void setPrimaryShadowDrawable(Drawable drawable) {
        primaryShadowDrawable = drawable;
    }

    public void open(boolean isSlideLeft, boolean isAnimated) {
        View menu = menu();
        if (menu != null) {
            menu.setVisibility(VISIBLE);
            menu.bringToFront();
        }
    }

    public void close(boolean isAnimated) {
        View menu = menu();
        if (menu != null) menu.setVisibility(GONE);
    }

    private View menu() {
        for (int i = 0; i < getChildCount(); i++) {
            if ("menu".equals(getChildAt(i).getTag())) return getChildAt(i);
        }
        return null;
    }
}
