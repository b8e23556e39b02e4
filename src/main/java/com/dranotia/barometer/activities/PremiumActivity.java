/*
 * Runs the upgrade screen, which offers a paid purchase and, where allowed, a free period earned
 * by watching an ad. onCreate builds the button texts and scroll arrows in initViews, then starts
 * loading a rewarded ad. If that load fails, an interstitial is loaded instead, and showFreeAd
 * uses whichever ad field is set. Load callbacks fill the ad fields, and dismissal or a failure to
 * show clears them. A completed rewarded view stores the temporary premium start time and closes
 * the screen, and the buy label gets its price once onPremiumProductReceived delivers product
 * details.
 */
package com.dranotia.barometer.activities;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.base.BaseActivity;
import support.ProductInfo;
import com.dranotia.barometer.views.ScrollViewExt;
import com.dranotia.barometersensor.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import app.barometer.AppPreferences;
import common.AnalyticsHelper;
import common.LocationUtils;

public class PremiumActivity extends BaseActivity implements View.OnClickListener, ScrollViewExt.ScrollViewListener {

    private TextView priceTextView;

    private Button buyButton;
    private RelativeLayout priceButtonLayout;
    private Button freeButton;
    private ProgressBar progressBar;
    private ScrollViewExt scrollView;
    private Button arrowUpButton;
    private Button arrowDownButton;
    /**
     * Set by the load callback and cleared after the ad is dismissed or fails to show; while it is
     * null, showFreeAd falls back to interstitialAd2.
     */
    private RewardedAd rewardedAd;
    private InterstitialAd interstitialAd2;
    /**
     * Time the rewarded ad appeared on screen, read on dismissal to apply the 3-second rule.
     */
    private long freeStartTime;
    /**
     * Read only in initViews. With its initial -1, diffTime there is 30 - (-1) = 31, so the free
     * button stays visible unless the location check hides it.
     */
    private long lastFreeTime=-1;

    private void onFreeClick(){
        showFreeAd();
    }

    private void initViews(){
        priceTextView=(TextView)findViewById(R.id.shop_upgrade_to_premium_tv);
        String upgradeTitle=getString(R.string.upgrade_to_premium_version_1);
        String upgradeDetails=getString(R.string.upgrade_to_premium_version_2);
        SpannableStringBuilder upgradeText=new SpannableStringBuilder(upgradeTitle+"\n"+upgradeDetails);
        // Bolding starts at upgradeTitle.length(), so it covers the newline and the whole second
        // line. With upgradeTitle "ab", it spans from index 2 to the end.
        upgradeText.setSpan(new StyleSpan(Typeface.BOLD),upgradeTitle.length(),
                (upgradeTitle+"\n"+upgradeDetails).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceTextView.setText(upgradeText);
        ((RelativeLayout)findViewById(R.id.close_container)).setOnClickListener(this);
        ((Button)findViewById(R.id.close_button)).setOnClickListener(this);
        buyButton=(Button)findViewById(R.id.shop_product_price_btn);
        buyButton.setOnClickListener(this);
        buyButton.setTransformationMethod(null);
        String buyLabel=getString(R.string.buy_premium);
        SpannableStringBuilder buyText = new SpannableStringBuilder();
        buyText.append(buyLabel);
        buyText.append("\n");
        // These parentheses are filled with the real price in onPremiumProductReceived.
        buyText.append("( )");
        StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
        buyText.setSpan(boldSpan, 0, buyLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        RelativeSizeSpan sizeSpan05 = new RelativeSizeSpan(0.5f);
        // Halves the size of everything from the end of the label onward, including the newline
        // and the bracketed line.
        buyText.setSpan(sizeSpan05, buyLabel.length(), buyText.length(), 0);
        buyButton.setTransformationMethod(null);
        buyButton.setText(buyText);
        priceButtonLayout=(RelativeLayout)findViewById(R.id.shop_product_price_btn_layout);
        freeButton=(Button)findViewById(R.id.shop_product_free_btn);
        freeButton.setOnClickListener(this);
        String freeStr=getString(R.string.free);
        String free60=getString(R.string.free_60_min);
        SpannableStringBuilder freeText = new SpannableStringBuilder();
        freeText.append(freeStr);
        freeText.append("\n");
        freeText.append("("+free60+")");
        StyleSpan boldSpan2 = new StyleSpan(android.graphics.Typeface.BOLD);
        freeText.setSpan(boldSpan2, 0, freeStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        RelativeSizeSpan sizeSpan052 = new RelativeSizeSpan(0.5f);
        freeText.setSpan(sizeSpan052, freeStr.length(), freeText.length(), 0);
        freeButton.setTransformationMethod(null);
        freeButton.setText(freeText);
        progressBar=(ProgressBar)findViewById(R.id.shop_progress_bar);
        // The spinner stays until onPremiumProductReceived hides it and shows the buy button.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.bringToFront();
        scrollView=(ScrollViewExt)findViewById(R.id.shop_scroll_view);
        scrollView.setScrollViewListener(this);
        arrowUpButton=(Button)findViewById(R.id.shop_arrow_up_btn);
        arrowDownButton=(Button)findViewById(R.id.shop_arrow_down_btn);
        arrowUpButton.setOnClickListener(this);
        arrowDownButton.setOnClickListener(this);
        // Heights are only known after layout, so the check runs in a global layout listener that
        // removes itself first and therefore runs once.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int viewH=findViewById(R.id.shop_scroll_content).getHeight();
                // Example: an 800 px scroll view with 700 px of content and 20 px of padding on
                // each side gives 800 < 740, which is false, so the down arrow is hidden because
                // nothing lies off screen.
                boolean visible=scrollView.getHeight()<(viewH + scrollView.getPaddingTop() + scrollView.getPaddingBottom());
                if(!visible) arrowDownButton.setVisibility(View.INVISIBLE);
            }
        });
        // Hiding the free button and setting the price layout's weight to 1.0 lets the buy button
        // take the space the free button used.
        if(LocationUtils.isFreeOptionBlocked(this)){
            freeButton.setVisibility(View.GONE);
            LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)priceButtonLayout.getLayoutParams();
            params.weight=1.0f;
            priceButtonLayout.setLayoutParams(params);
        }else{
            // The button is hidden here only when lastFreeTime is at least 30.
            long diffTime=30L-lastFreeTime;
            if(diffTime<=0){
                freeButton.setVisibility(View.GONE);
                LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)priceButtonLayout.getLayoutParams();
                params.weight=1.0f;
                priceButtonLayout.setLayoutParams(params);
            }
        }
    }

    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        // The loaded ad is only stored here; showFreeAd shows it later.
        InterstitialAd.load(this, getString(R.string.applib_interstitial_premium_id), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        PremiumActivity.this.interstitialAd2 = interstitialAd;
                        // The callback can only be attached once the ad has been loaded
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdClicked() {
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Clearing the field after use means a dismissed interstitial is
                                // not shown again.
                                PremiumActivity.this.interstitialAd2 = null;
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                                PremiumActivity.this.interstitialAd2 = null;
                            }

                            @Override
                            public void onAdImpression() {
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        PremiumActivity.this.interstitialAd2 = null;
                    }
                });
    }

    private void loadRewardedAd(){
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(this, getString(R.string.applib_rewarded_id), adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        PremiumActivity.this.rewardedAd=ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // The fallback interstitial is requested, and rewardedAd is cleared so
                        // that showFreeAd takes the interstitial branch.
                        loadInterstitialAd();
                        PremiumActivity.this.rewardedAd=null;
                    }
                }
        );
    }

    private void showFreeAd(){
        // Without a connection, no ad can play, so the user is sent to the connection settings
        // instead.
        if (!isOnline()){
            openConnectionSettings();
            return;
        }
        if(rewardedAd!=null){
            // The callback is set before show, so this ad's shown and dismissed events are caught.
            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                public void onAdClicked() {
                }
                public void onAdDismissedFullScreenContent() {
                    // Reward the user only if the ad was shown for at least 3 seconds
                    if(System.currentTimeMillis()-freeStartTime>=3000L) {
                        // Example: an ad shown at 10000 ms and dismissed at 12500 ms gives 2500,
                        // so this path grants nothing; dismissal at 13000 ms would store the start
                        // time and close the screen.
                        AppPreferences.setTemporaryPremiumStartTime(PremiumActivity.this,System.currentTimeMillis());
                        finish();
                    }
                    // The field is cleared either way, so each rewarded ad is shown at most once.
                    PremiumActivity.this.rewardedAd=null;
                }
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    PremiumActivity.this.rewardedAd=null;
                }
                public void onAdImpression() {
                }
                public void onAdShowedFullScreenContent() {
                    freeStartTime=System.currentTimeMillis();
                }
            });
            rewardedAd.show(this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    // Both this listener and the dismissal check can store the start time and call
                    // finish.
                    AppPreferences.setTemporaryPremiumStartTime(PremiumActivity.this,System.currentTimeMillis());
                    finish();
                }
            });
            showLoadingDialog();
            AnalyticsHelper.getInstance(this).sendEvent("PREMIUM_FREE_VIDEO_CLICK","CLICK","CLICK", 1L);
        }else{
            // The interstitial branch shows the ad without storing a premium start time or closing
            // the screen.
            if(interstitialAd2!=null){
                interstitialAd2.show(this);
            }
        }
    }

    private void scrollDown(){
        // Scrolls by half the visible height; a 1000 px view moves 500 px.
        scrollView.smoothScrollBy(0, scrollView.getHeight()/2);
    }
    private void scrollUp(){
        scrollView.smoothScrollBy(0, -scrollView.getHeight()/2);
    }

    @Override
    protected void onPremiumUnlocked() {
        super.onPremiumUnlocked();
        finish();
    }

    @Override
    public void onScrolled(ScrollViewExt scrollView, int l, int t, int oldl, int oldt) {
        // The last child is the scroll content, and diff is how far its bottom lies below the
        // visible area. Example: a bottom of 1500 with height 1000 and scrollY 500 gives 0, so the
        // down arrow is hidden.
        View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
        int diff = (view.getBottom() - (scrollView.getHeight() + scrollView
                .getScrollY()));
        // t is the new vertical offset; at 0 the top is showing, so the up arrow is hidden.
        if(t<=0) arrowUpButton.setVisibility(View.INVISIBLE);
        else arrowUpButton.setVisibility(View.VISIBLE);
        if(diff<=0) arrowDownButton.setVisibility(View.INVISIBLE);
        else arrowDownButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Both close views share the same handler.
            case R.id.close_container:
            case R.id.close_button:
                finish();
                break;
            case R.id.shop_arrow_down_btn:
                scrollDown();
                break;
            case R.id.shop_arrow_up_btn:
                scrollUp();
                break;
            case R.id.shop_product_free_btn:
                onFreeClick();
                break;
            case R.id.shop_product_price_btn:
                releasePurchaseHelperAndShow();
                break;
            default:
                break;
        }
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.initActivityWithFeatures(savedInstanceState, 0x804,0,0);
        // The full-screen flag is set before the content view is attached.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_premium);
        initViews();
        // Loading starts once the views exist. Until a load callback stores an ad, a free click
        // does nothing beyond the connection check.
        loadRewardedAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPremiumProductReceived(ProductInfo productDetails) {
        super.onPremiumProductReceived(productDetails);
        // Replaces the spinner that has been shown since initViews.
        progressBar.setVisibility(View.GONE);
        buyButton.setVisibility(View.VISIBLE);
        // Split the price at digit/non-digit boundaries and rejoin it with single spaces
        String[] splits =productDetails.getPrice().split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");
        for(int i=0;i<splits.length;i++){
            // Whitespace is removed from each piece, so spacing comes only from the join below.
            splits[i]=splits[i].replaceAll("\\s+","");
        }
        String finalPrice="";
        // Example: "4,99 €" splits into "4", ",", "99", "€" and joins to "4,99 €"; "US$4.99"
        // becomes "US$ 4.99". A space is added before a piece unless that piece is a comma or dot,
        // or the text built so far ends with its first dot, its first comma, or a space.
        for(int i=0;i<splits.length;i++){
            if(i==0) finalPrice+=splits[i];
            else{
                if(!splits[i].equalsIgnoreCase(",")&&!splits[i].equalsIgnoreCase(".")&&
                        finalPrice.indexOf(".")!=finalPrice.length()-1&&finalPrice.indexOf(",")!=finalPrice.length()-1&&
                        finalPrice.lastIndexOf(" ")!=finalPrice.length()-1)
                    finalPrice=finalPrice+" "+splits[i];
                else
                    finalPrice+=splits[i];
            }
        }
        String buyLabel=getString(R.string.buy_premium);
        SpannableStringBuilder buyText = new SpannableStringBuilder();
        buyText.append(buyLabel);
        buyText.append("\n");
        // Built the same way as in initViews, with the formatted price replacing the empty
        // parentheses.
        buyText.append("("+finalPrice+")");
        StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
        buyText.setSpan(boldSpan, 0, buyLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        RelativeSizeSpan sizeSpan05 = new RelativeSizeSpan(0.5f);
        buyText.setSpan(sizeSpan05, buyLabel.length(), buyText.length(), 0);
        buyButton.setTransformationMethod(null);
        buyButton.setText(buyText);
    }
}
