/*
 * Stand-in for Google's native ad templates (com.google.android.ads.nativetemplates, a source
 * module of googleads-mobile-android-native-templates): the view that shows a NativeAd. No native
 * ad is ever loaded by the stand-in SDK, so it only keeps what it is given.
 */
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.nativead.NativeAd;

public class TemplateView extends FrameLayout {
    private NativeAd nativeAd;
    private NativeTemplateStyle styles;

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public void setStyles(NativeTemplateStyle styles) {
        this.styles = styles;
        setBackground(styles.getMainBackgroundColor());
    }
}
