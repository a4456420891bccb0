/*
 * A RelativeLayout that fixes its layout direction and text direction to left-to-right in every
 * constructor, whatever the locale. Children that inherit their direction therefore also resolve
 * to left-to-right. The direction calls run after super, so they override any direction that XML
 * attributes or the theme set. The layout can also hold one Listener for soft-keyboard events.
 */
package com.tornevex.HouseOfFun;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class MainLayout extends RelativeLayout {


    /**
     * Provide a callback for keyboard size changes
     */
    public interface Listener {

        void onSoftKeyboardShowAction(int action, int visibleHeight);
    }


    /**
     * Stored by setListener; null means no listener is set.
     */
    private Listener listener;

    public MainLayout(Context context) {
        super(context);
        enforceLeftToRightLayout();
    }

    public MainLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        enforceLeftToRightLayout();
    }

    public MainLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        enforceLeftToRightLayout();

    }

    public MainLayout(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        enforceLeftToRightLayout();
    }

    /**
     * Forces left-to-right layout and text direction.
     */
    private void enforceLeftToRightLayout() {
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
        setTextDirection(TEXT_DIRECTION_LTR);
    }

    /**
     * Passing null removes the current listener.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Measuring is left to RelativeLayout: super.onMeasure runs with the unchanged specs whether
     * or not a listener is set.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        if (listener != null) {
            final int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
            Rect rect = new Rect();
            getWindowVisibleDisplayFrame(rect);

            final int visibleHeight = rect.height();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
