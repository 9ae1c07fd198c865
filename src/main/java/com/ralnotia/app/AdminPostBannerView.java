/*
 * Shows one line of bold white text that scrolls right to left without end, with an optional
 * button stacked below it. Text from setText is normalized, repeated until it is wide enough,
 * measured, and moved by an infinite linear ObjectAnimator on translationX from just past the
 * right edge to just past the left edge. Text changes, resume, remote config, width changes and
 * window visibility changes all lead into restartScrollIfNeeded. That method either stops the
 * ticker or rebuilds it, and stopScroll resets the translation and the cached geometry. After
 * onHostPause, nothing scrolls again until onHostResume clears hostPaused.
 */
package com.ralnotia.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Single-line admin post banner with optional inline action button.
 * Text is marquee/ticker styled and re-rendered deterministically on host resume and text/layout changes.
 */
public class AdminPostBannerView extends FrameLayout {
    private static final int DEFAULT_READABLE_TEXT_COLOR = Color.WHITE;
    private static final long DEFAULT_SCROLL_SPEED_DP_PER_SEC = 90L;
    private static final long DEFAULT_MIN_SCROLL_DURATION_MS = 12_000L;
    private static final int DEFAULT_SCROLL_GAP_DP = 80;

    /**
     * The ticker string must be at least this many times the container width, and also at least
     * the container width plus 240dp (see buildTickerText).
     */
    private static final float MIN_TEXT_TO_VIEW_RATIO = 2.2f;
    /**
     * Caps the total number of text copies, so a very wide container with very short text can stay
     * below the minimum width.
     */
    private static final int MAX_REPEAT_SEGMENTS = 24;
    private static final String SHORT_TEXT_SEPARATOR = "   •   ";

    private final LinearLayout container;
    private final TextView textView;
    private final Button actionButton;

    private ObjectAnimator scrollAnimator;
    private String currentText = "";
    private String renderedTickerText = "";
    private boolean hostPaused = false;

    /**
     * These four values cache the geometry of the animation last started; restartScrollIfNeeded
     * compares against them to keep an unchanged running animation, and -1 means nothing is
     * cached.
     */
    private int lastContainerWidth = -1;
    private int lastTextWidth = -1;
    private long lastDurationMs = -1L;
    private float lastStartX = 0f;
    /**
     * Read by the cancel listener: true snaps the text back to 0, false returns it to lastStartX.
     */
    private boolean cancelToZeroOnNextCancel = false;

    private int scrollGapDp = DEFAULT_SCROLL_GAP_DP;
    private long minScrollDurationMs = DEFAULT_MIN_SCROLL_DURATION_MS;
    private long scrollSpeedDpPerSec = DEFAULT_SCROLL_SPEED_DP_PER_SEC;

    public AdminPostBannerView(@NonNull Context context) {
        this(context, null);
    }

    public AdminPostBannerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdminPostBannerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClipChildren(true);
        setClipToPadding(true);

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(container);

        textView = new TextView(context);
        textView.setSingleLine(true);
        // Horizontal scrolling keeps the long ticker string on one unwrapped line, wider than the
        // view.
        textView.setHorizontallyScrolling(true);
        textView.setEllipsize(null);
        textView.setSelected(true);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextColor(DEFAULT_READABLE_TEXT_COLOR);
        textView.setIncludeFontPadding(false);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        textView.setLayoutParams(textParams);
        container.addView(textView);

        actionButton = new Button(context);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        buttonParams.topMargin = dpToPx(10);
        actionButton.setLayoutParams(buttonParams);
        actionButton.setAllCaps(false);
        actionButton.setFocusable(true);
        actionButton.setFocusableInTouchMode(true);
        actionButton.setTextColor(DEFAULT_READABLE_TEXT_COLOR);
        actionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        actionButton.setTypeface(Typeface.DEFAULT_BOLD);
        actionButton.setBackgroundResource(R.drawable.bg_action_button);
        actionButton.setPadding(dpToPx(16), dpToPx(10), dpToPx(16), dpToPx(10));
        actionButton.setGravity(Gravity.CENTER);
        actionButton.setVisibility(GONE);
        container.addView(actionButton);
    }

    public void setText(@Nullable String text) {
        // Collapses every run of whitespace into one space, so "  a \n b " becomes "a b"; null
        // becomes "", which makes restart stop the scroll.
        String normalized = text == null ? "" : text.trim().replaceAll("\\s+", " ");
        // Unchanged text still triggers a non-forced restart, which returns early if the running
        // animation already matches.
        if (TextUtils.equals(currentText, normalized)) {
            restartScrollIfNeeded();
            return;
        }
        currentText = normalized;
        // Clearing the rendered copy guarantees restart pushes freshly built ticker text into the
        // TextView.
        renderedTickerText = "";
        textView.setText("");
        restartScrollIfNeeded();
    }

    @NonNull
    public String getText() {
        return currentText;
    }

    public void setAction(@Nullable String label, @Nullable View.OnClickListener listener) {
        String normalizedLabel = label == null ? "" : label.trim();
        // The button is shown only when the label is non-blank and a listener is given; otherwise
        // it is hidden, disabled and its listener is removed.
        boolean visible = !TextUtils.isEmpty(normalizedLabel) && listener != null;
        actionButton.setVisibility(visible ? VISIBLE : GONE);
        actionButton.setEnabled(visible);
        actionButton.setFocusable(visible);
        actionButton.setClickable(visible);
        actionButton.setText(normalizedLabel);
        actionButton.setOnClickListener(visible ? listener : null);
    }

    public boolean hasAction() {
        return actionButton.getVisibility() == VISIBLE && actionButton.isEnabled();
    }

    public void requestActionFocus() {
        if (hasAction()) {
            // Posting queues the focus request on the button's message queue, so it runs after the
            // current call returns instead of immediately.
            actionButton.post(actionButton::requestFocus);
        }
    }

    public boolean isActionFocused() {
        return hasAction() && actionButton.isFocused();
    }

    public boolean performActionClick() {
        return hasAction() && actionButton.performClick();
    }

    /**
     * Forced, so the ticker is rebuilt and starts again from the right edge.
     */
    public void onHostResume() {
        hostPaused = false;
        restartScrollIfNeeded(true);
    }

    public void onHostPause() {
        hostPaused = true;
        stopScroll();
    }

    public void applyRemoteConfig(
            @Nullable AppConfig config,
            @Nullable String containerKey,
            @Nullable String textKey,
            @Nullable String actionKey
    ) {
        if (config == null) {
            return;
        }

        // Remote element styles are applied first; enforceReadableBannerStyle below then overrides
        // alpha, text colors and the banner background.
        RemoteUiHelper.apply(this, RemoteUiHelper.getElement(config, containerKey));
        RemoteUiHelper.apply(textView, RemoteUiHelper.getElement(config, textKey));
        RemoteUiHelper.apply(actionButton, RemoteUiHelper.getElement(config, actionKey));

        // Null, zero or negative values fall back to the defaults (see the sanitize helpers).
        if (config.adminBanner != null) {
            scrollGapDp = sanitizePositiveInt(config.adminBanner.scrollGapDp, DEFAULT_SCROLL_GAP_DP);
            minScrollDurationMs = sanitizePositiveLong(
                    config.adminBanner.minScrollDurationMs,
                    DEFAULT_MIN_SCROLL_DURATION_MS
            );
            scrollSpeedDpPerSec = sanitizePositiveLong(
                    config.adminBanner.scrollSpeedDpPerSec,
                    DEFAULT_SCROLL_SPEED_DP_PER_SEC
            );
        }

        enforceReadableBannerStyle();
        restartScrollIfNeeded(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only width feeds the ticker geometry, so changes in height alone do not restart it.
        if (w != oldw) {
            restartScrollIfNeeded(true);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            restartScrollIfNeeded(true);
        } else {
            stopScroll();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling before detaching stops the infinite animator from outliving the window.
        stopScroll();
        super.onDetachedFromWindow();
    }

    private void stopScroll() {
        if (scrollAnimator != null) {
            // With this flag set, the cancel listener snaps the text to 0; the flag is reset
            // afterwards so later cancels inside restart go back to the start position instead.
            cancelToZeroOnNextCancel = true;
            scrollAnimator.cancel();
            scrollAnimator = null;
        }
        textView.setTranslationX(0f);
        // Invalidating the cache means the next non-forced restart cannot skip rebuilding.
        lastContainerWidth = -1;
        lastTextWidth = -1;
        lastDurationMs = -1L;
        lastStartX = 0f;
        cancelToZeroOnNextCancel = false;
    }

    private void restartScrollIfNeeded() {
        restartScrollIfNeeded(false);
    }

    private void restartScrollIfNeeded(boolean force) {
        // isShown is false unless this view and all its ancestors are visible and attached to a
        // window.
        if (hostPaused || !isShown()) {
            stopScroll();
            return;
        }
        if (TextUtils.isEmpty(currentText)) {
            stopScroll();
            return;
        }

        enforceReadableBannerStyle();

        // Usable width inside horizontal padding; the ticker starts just beyond this edge.
        int containerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        if (containerWidth <= 0) {
            stopScroll();
            return;
        }

        // Rebuilt on every call because the number of repeats depends on the current container
        // width.
        String preparedText = buildTickerText(currentText, containerWidth);
        if (!TextUtils.equals(renderedTickerText, preparedText)) {
            renderedTickerText = preparedText;
            textView.setText(preparedText);
        }

        // An UNSPECIFIED width lets the TextView report its full single-line width instead of
        // being capped at the container.
        int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST);
        textView.measure(widthSpec, heightSpec);
        int textWidth = Math.max(textView.getMeasuredWidth(), 0);
        if (textWidth <= 0) {
            stopScroll();
            return;
        }
        // The layout gets the full width too; a wrap_content view would be capped at the container
        // width and clip the scrolling text.
        if (textView.getLayoutParams().width != textWidth) {
            textView.getLayoutParams().width = textWidth;
            textView.requestLayout();
        }

        int scrollGapPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                scrollGapDp,
                getResources().getDisplayMetrics()
        );
        // Example at density 2 with a 1000px container, the default 80dp gap (160px) and 3000px of
        // text: startX 1160, endX -3160, distance 4320px.
        float startX = containerWidth + scrollGapPx;
        float endX = -textWidth - scrollGapPx;
        float distancePx = startX - endX;
        float speedPxPerSec = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                scrollSpeedDpPerSec,
                getResources().getDisplayMetrics()
        );
        // Continuing the example: 90dp/s is 180px/s, so 4320/180 gives 24000ms, which is above the
        // 12000ms floor. The speed is clamped to at least 1 to avoid dividing by a near-zero
        // value.
        long baseDurationMs = Math.max((long) ((distancePx / Math.max(speedPxPerSec, 1f)) * 1000f), minScrollDurationMs);

        // A non-forced call leaves a running animation alone when width, text width, duration and
        // start are all unchanged, so the text does not jump.
        if (!force && scrollAnimator != null && scrollAnimator.isRunning()
                && lastContainerWidth == containerWidth
                && lastTextWidth == textWidth
                && lastDurationMs == baseDurationMs
                && lastStartX == startX) {
            return;
        }

        // Cancelling fires the listener, which moves the text to the previous lastStartX; it is
        // then set to the new start just below.
        if (scrollAnimator != null) {
            // Re-sync from current transform start point, do not reset to zero.
            cancelToZeroOnNextCancel = false;
            scrollAnimator.cancel();
        }

        textView.setTranslationX(startX);
        // Stored before the new animator exists, so its cancel listener returns the text to this
        // start.
        lastStartX = startX;

        scrollAnimator = ObjectAnimator.ofFloat(textView, "translationX", startX, endX);
        scrollAnimator.setDuration(baseDurationMs);
        scrollAnimator.setInterpolator(new LinearInterpolator());
        // With INFINITE and RESTART, each cycle jumps back to startX off the right edge after
        // leaving the left edge.
        scrollAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        scrollAnimator.setRepeatMode(ObjectAnimator.RESTART);
        scrollAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                if (cancelToZeroOnNextCancel) {
                    textView.setTranslationX(0f);
                    return;
                }
                textView.setTranslationX(lastStartX);
            }
        });
        scrollAnimator.start();
        // The cache is recorded only after a successful start; every early return above goes
        // through stopScroll, which clears it.
        lastContainerWidth = containerWidth;
        lastTextWidth = textWidth;
        lastDurationMs = baseDurationMs;
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private int sanitizePositiveInt(@Nullable Integer value, int fallback) {
        // Maps null, zero and negative values to the fallback.
        return value == null || value <= 0 ? fallback : value;
    }

    private long sanitizePositiveLong(@Nullable Long value, long fallback) {
        return value == null || value <= 0L ? fallback : value;
    }

    @NonNull
    private String buildTickerText(@NonNull String rawText, int containerWidth) {
        // Normalizes again, so any raw string passed here collapses whitespace the same way
        // setText does.
        String baseText = rawText.trim().replaceAll("\\s+", " ");
        if (TextUtils.isEmpty(baseText)) {
            return "";
        }

        float baseWidth = measureTextWidth(baseText);
        // For a 1000px container at density 2: max(2200, 1000+480) = 2200px. For a 200px
        // container: max(440, 680) = 680px.
        float minWidth = Math.max(containerWidth * MIN_TEXT_TO_VIEW_RATIO, containerWidth + dpToPx(240));
        if (baseWidth >= minWidth) {
            return baseText;
        }

        StringBuilder builder = new StringBuilder(baseText.length() * 4);
        builder.append(baseText);
        // Each pass adds a separator and another copy, then measures the whole string; it stops
        // once the string is wide enough or after 24 copies in total.
        for (int i = 1; i < MAX_REPEAT_SEGMENTS; i++) {
            builder.append(SHORT_TEXT_SEPARATOR).append(baseText);
            if (measureTextWidth(builder.toString()) >= minWidth) {
                break;
            }
        }
        return builder.toString();
    }

    private float measureTextWidth(@NonNull String value) {
        // Uses the TextView's current Paint, so widths reflect whatever text size and typeface are
        // set at call time, including remote styling.
        return Math.max(textView.getPaint().measureText(value), 0f);
    }

    /**
     * Runs on every restart and config change, so any outside change to these views' alpha, text
     * colors or background is reverted.
     */
    private void enforceReadableBannerStyle() {
        setAlpha(1f);
        textView.setAlpha(1f);
        textView.setTextColor(DEFAULT_READABLE_TEXT_COLOR);
        actionButton.setAlpha(1f);
        actionButton.setTextColor(DEFAULT_READABLE_TEXT_COLOR);
        setBackgroundResource(R.drawable.bg_admin_post_banner);
    }
}
