// Stand-in for Google Mobile Ads: a banner view that never fills (every load reports no fill).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public void loadAd(AdRequest request) {
        // Never requests an ad: the listener always hears no fill, posted on the main thread after
        // loadAd returns.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdFailedToLoad(LoadAdError.noFill());
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);   // no ad ever fills, so it takes no room
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        listener = null;   // a destroyed banner reports nothing more
    }
}
