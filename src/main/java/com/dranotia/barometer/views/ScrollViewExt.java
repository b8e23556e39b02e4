/*
 * Extends ScrollView to forward each scroll offset change to one optional listener, passing itself
 * with the new and previous offsets after the base class has handled the change.
 */
package com.dranotia.barometer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ScrollViewExt extends ScrollView {
    
    public interface ScrollViewListener {

        public void onScrolled(ScrollViewExt scrollView, int x, int y, int oldx, int oldy);

    }

    private ScrollViewListener listener = null;

    public ScrollViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Without a listener nothing is forwarded; setting null stops notifications.
        if(this.listener != null){
            this.listener.onScrolled(this, l, t, oldl, oldt);
        }
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        this.listener = listener;
    }

}
