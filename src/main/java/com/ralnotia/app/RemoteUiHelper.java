/*
 * Applies server-supplied UiElementConfig values to Android views, and resolves text, hints,
 * colors, gravity and dp sizes from the same config. apply sets visibility, enabled state and
 * alpha. It then sets layout params, padding, background and minimum size. Last it either styles a
 * TextView or loads a remote image into an ImageView that has an image url. Every config field is
 * optional, and a null or empty field leaves the view's current value in place. Color strings go
 * through AppConfigSanitizer, and a parse failure falls back rather than throwing.
 */
package com.ralnotia.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;
import java.util.Map;

public final class RemoteUiHelper {

    private RemoteUiHelper() {
    }

    public static AppConfig.UiElementConfig getElement(AppConfig config, String key) {
        return AppLocalization.resolveUiElement(config, key);
    }

    /**
     * An empty configured text counts as missing, so the fallback wins; a null fallback becomes
     * "".
     */
    public static String resolveText(AppConfig config, String key, String fallback) {
        AppConfig.UiElementConfig element = getElement(config, key);
        return element != null && !TextUtils.isEmpty(element.text) ? element.text : (fallback == null ? "" : fallback);
    }

    public static String resolveHint(AppConfig config, String key, String fallback) {
        AppConfig.UiElementConfig element = getElement(config, key);
        return element != null && !TextUtils.isEmpty(element.hint) ? element.hint : (fallback == null ? "" : fallback);
    }

    /**
     * Replaces each "{key}" with its value, e.g. "Hi {name}" with name=Ann gives "Hi Ann".
     * Placeholders with no entry stay as written, null values become empty, and null keys are
     * skipped. Entries are applied one at a time in map iteration order, so a value containing
     * "{other}" can be replaced again by a later entry.
     */
    public static String formatText(String template, Map<String, String> values) {
        if (template == null || values == null || values.isEmpty()) {
            return template;
        }
        String output = template;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            output = output.replace("{" + entry.getKey() + "}", entry.getValue() == null ? "" : entry.getValue());
        }
        return output;
    }

    /**
     * Uses the profile currently reported by AppTaskSchedulers.
     */
    public static void apply(View view, AppConfig.UiElementConfig config) {
        apply(view, config, AppTaskSchedulers.performanceProfile());
    }

    public static void apply(View view, AppConfig.UiElementConfig config, UiPerformanceProfile profile) {
        if (view == null || config == null) {
            return;
        }
        if (config.visible != null) {
            // Hiding uses GONE, so the view also gives up its layout space.
            view.setVisibility(config.visible ? View.VISIBLE : View.GONE);
        }
        if (config.enabled != null) {
            view.setEnabled(config.enabled);
        }
        if (config.alpha != null) {
            view.setAlpha(config.alpha);
        }
        applyLayout(view, config);
        applyPadding(view, config);
        applyBackground(view, config, profile);
        if (config.minWidthDp != null) {
            view.setMinimumWidth(dp(view.getContext(), config.minWidthDp));
        }
        if (config.minHeightDp != null) {
            view.setMinimumHeight(dp(view.getContext(), config.minHeightDp));
        }
        // The two branches are exclusive, and an ImageView without an image url is left alone. The
        // image load uses the "remote-ui" bucket spec.
        if (view instanceof TextView) {
            applyTextView((TextView) view, config);
        } else if (view instanceof ImageView && !TextUtils.isEmpty(config.imageUrl)) {
            ImageView imageView = (ImageView) view;
            RemoteImageLoader.loadInto(imageView, config.imageUrl, "YOUR_GITHUB_TOKEN",
                    ImageLoadSpec.defaultForView(imageView, "remote-ui"), null);
        }
    }

    /**
     * Any exception from parsing, not only a format error, returns the fallback.
     */
    public static int parseColor(String value, int fallback) {
        if (TextUtils.isEmpty(value)) {
            return fallback;
        }
        try {
            return AppConfigSanitizer.parseColorToArgb(value.trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Null means no usable color, and callers then skip the matching setter.
     */
    public static Integer parseColorOrNull(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return AppConfigSanitizer.parseColorToArgb(value.trim());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Without a context the value is returned as-is in pixels; otherwise it is rounded, e.g. 10 dp
     * at density 2.75 is 27.5, giving 28 px.
     */
    public static int dp(Context context, int value) {
        if (context == null) {
            return value;
        }
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static int resolveGravity(String gravity, int fallback) {
        if (TextUtils.isEmpty(gravity)) {
            return fallback;
        }
        // Lowercasing with Locale.US keeps matching independent of the device language. Names are
        // trimmed and case-insensitive, left and right map to the relative START and END, and
        // unknown names return the fallback.
        switch (gravity.trim().toLowerCase(Locale.US)) {
            case "start":
            case "left":
                return Gravity.START;
            case "end":
            case "right":
                return Gravity.END;
            case "center":
                return Gravity.CENTER;
            case "top":
                return Gravity.TOP;
            case "bottom":
                return Gravity.BOTTOM;
            case "center_vertical":
                return Gravity.CENTER_VERTICAL;
            case "center_horizontal":
                return Gravity.CENTER_HORIZONTAL;
            default:
                return fallback;
        }
    }

    private static void applyTextView(TextView textView, AppConfig.UiElementConfig config) {
        if (!TextUtils.isEmpty(config.text)) {
            textView.setText(config.text);
        }
        if (!TextUtils.isEmpty(config.hint)) {
            textView.setHint(config.hint);
        }
        Integer textColor = parseColorOrNull(config.textColor);
        if (textColor != null) {
            textView.setTextColor(textColor);
        }
        Integer hintColor = parseColorOrNull(config.hintColor);
        if (hintColor != null) {
            textView.setHintTextColor(hintColor);
        }
        if (config.textSizeSp != null) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.textSizeSp);
        }
        if (!TextUtils.isEmpty(config.gravity)) {
            // Passing the current gravity as fallback keeps it unchanged for an unknown name.
            textView.setGravity(resolveGravity(config.gravity, textView.getGravity()));
        }
    }

    private static void applyLayout(View view, AppConfig.UiElementConfig config) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view without layout params gets no size or margin changes at all.
        if (params == null) {
            return;
        }
        if (config.widthDp != null) {
            params.width = dp(view.getContext(), config.widthDp);
        }
        if (config.heightDp != null) {
            params.height = dp(view.getContext(), config.heightDp);
        }
        // Margins apply only with MarginLayoutParams; start and end use the relative setters, so
        // they follow layout direction.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
            if (config.marginStartDp != null) {
                marginParams.setMarginStart(dp(view.getContext(), config.marginStartDp));
            }
            if (config.marginTopDp != null) {
                marginParams.topMargin = dp(view.getContext(), config.marginTopDp);
            }
            if (config.marginEndDp != null) {
                marginParams.setMarginEnd(dp(view.getContext(), config.marginEndDp));
            }
            if (config.marginBottomDp != null) {
                marginParams.bottomMargin = dp(view.getContext(), config.marginBottomDp);
            }
        }
        // Setting the params again is what makes the view lay out with the changed values.
        view.setLayoutParams(params);
    }

    private static void applyPadding(View view, AppConfig.UiElementConfig config) {
        if (config.paddingStartDp == null
                && config.paddingTopDp == null
                && config.paddingEndDp == null
                && config.paddingBottomDp == null) {
            return;
        }
        // Unset sides keep the current padding, so configuring only the top leaves start, end and
        // bottom as they were.
        int start = config.paddingStartDp != null ? dp(view.getContext(), config.paddingStartDp) : view.getPaddingStart();
        int top = config.paddingTopDp != null ? dp(view.getContext(), config.paddingTopDp) : view.getPaddingTop();
        int end = config.paddingEndDp != null ? dp(view.getContext(), config.paddingEndDp) : view.getPaddingEnd();
        int bottom = config.paddingBottomDp != null ? dp(view.getContext(), config.paddingBottomDp) : view.getPaddingBottom();
        view.setPaddingRelative(start, top, end, bottom);
    }

    private static void applyBackground(View view, AppConfig.UiElementConfig config, UiPerformanceProfile profile) {
        Integer backgroundColor = parseColorOrNull(config.backgroundColor);
        Integer gradientStart = parseColorOrNull(config.gradientStartColor);
        Integer gradientEnd = parseColorOrNull(config.gradientEndColor);
        Integer borderColor = parseColorOrNull(config.borderColor);
        boolean useFlatWeakDrawables = profile != null && profile.getUseFlatWeakDrawables();
        // On flat profiles a gradient collapses to one solid color: an explicit background wins,
        // then the gradient start, then its end.
        if (useFlatWeakDrawables && (gradientStart != null || gradientEnd != null)) {
            if (backgroundColor == null) {
                backgroundColor = gradientStart != null ? gradientStart : gradientEnd;
            }
            gradientStart = null;
            gradientEnd = null;
        }
        boolean hasGradient = gradientStart != null || gradientEnd != null;
        // With nothing to draw, the existing background is left untouched.
        if (!hasGradient && backgroundColor == null && borderColor == null && config.cornerRadiusDp == null) {
            return;
        }
        GradientDrawable drawable = new GradientDrawable();
        if (hasGradient) {
            drawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
            // A one-sided gradient fills the missing end from the background color or transparent,
            // e.g. a red start with a white background runs from red to white.
            int start = gradientStart != null ? gradientStart : (backgroundColor != null ? backgroundColor : Color.TRANSPARENT);
            int end = gradientEnd != null ? gradientEnd : (backgroundColor != null ? backgroundColor : Color.TRANSPARENT);
            drawable.setColors(new int[]{start, end});
        } else if (backgroundColor != null) {
            drawable.setColor(backgroundColor);
        } else if (view.getBackground() instanceof ColorDrawable) {
            drawable.setColor(((ColorDrawable) view.getBackground()).getColor());
        }
        if (config.cornerRadiusDp != null) {
            drawable.setCornerRadius(dp(view.getContext(), config.cornerRadiusDp));
        }
        if (borderColor != null) {
            // Flat drawables use a fixed 1px stroke; otherwise the configured width in dp (default 1dp).
            int strokeWidth = useFlatWeakDrawables
                    ? 1
                    : dp(view.getContext(), config.strokeWidthDp != null ? config.strokeWidthDp : 1);
            drawable.setStroke(strokeWidth, borderColor);
        }
        // Replaces whatever background the view had.
        view.setBackground(drawable);
    }
}
