/*
 * A TextureView whose background setters all do nothing, so backgrounds set in code, from styles
 * or from XML are ignored. TextureView does not support background drawables. All four
 * constructors pass straight to TextureView.
 */
package com.ralnotia.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.TextureView;

public class SafeTextureView extends TextureView {

    public SafeTextureView(Context context) {
        super(context);
    }

    public SafeTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SafeTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SafeTextureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Ignored even for null, so an existing background cannot be cleared through these methods
     * either.
     */
    @Override
    public void setBackground(Drawable background) {
        // no-op
    }

    @Override
    public void setBackgroundColor(int color) {
        // no-op
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        // no-op
    }

    @Override
    public void setBackgroundResource(int resId) {
        // no-op
    }
}
