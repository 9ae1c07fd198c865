package com.ralnotia.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;
import androidx.leanback.widget.VerticalGridView;
import androidx.lifecycle.ViewModelProvider;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts playback together with a browser overlay whose two panels list countries and their
 * channels. On TV the overlay is driven by key focus; on touch devices it goes through browse
 * steps.
 *
 * Start-up, live-window drift and decoder-freeze recovery all reload the channel through the same
 * playCurrentChannel path.
 */
public class PlayerActivity extends AppCompatActivity {

    private static final String TAG = "RalnoTia.PlayerActivity";
    private static final String STATE_OVERLAY_VISIBLE = "player.overlayVisible";
    private static final String STATE_OVERLAY_STEP = "player.overlayStep";
    private static final String STATE_BROWSER_COUNTRY_INDEX = "player.browserCountryIndex";
    private static final String STATE_BROWSER_CHANNEL_INDEX = "player.browserChannelIndex";
    private static final String STATE_BROWSER_SEARCH_QUERY = "player.browserSearchQuery";
    private static final String STATE_BROWSER_SEARCH_DRAFT = "player.browserSearchDraft";
    private static final long LOADING_OVERLAY_DELAY_MS = 800L;
    /**
     * Weights are relative, so 4 and 6 split the shared space 40% / 60%.
     */
    private static final float DUAL_PANE_COUNTRY_WEIGHT = 4f;
    private static final float DUAL_PANE_CHANNEL_WEIGHT = 6f;
    /**
     * 18 ms is slightly more than one frame at 60 Hz, which is about 16.7 ms.
     */
    private static final long BROWSER_COUNTRY_FOCUS_DEBOUNCE_MS = 18L;
    private static final long CHANNEL_SWITCH_DEBOUNCE_MS = 200L;
    private static final long ADJACENT_PREWARM_DELAY_MS = 250L;
    private static final long LEGACY_WEAK_ADJACENT_PREWARM_DELAY_MS = 900L;
    /**
     * On legacy weak devices analytics sync half as often: every 120 s instead of every 60 s.
     */
    private static final long ANALYTICS_SYNC_MS = 60_000L;
    private static final long LEGACY_WEAK_ANALYTICS_SYNC_MS = 120_000L;
    private static final long ANALYTICS_SWITCH_SYNC_DELAY_MS = 1_500L;
    /**
     * The default and legacy weak poll intervals are both 30 s.
     */
    private static final long ACCESS_POLL_MS = 30_000L;
    private static final long LEGACY_WEAK_ACCESS_POLL_MS = 30_000L;
    private static final long FIRST_FRAME_WATCHDOG_TIMEOUT_MS = 8_000L;
    private static final long REBUFFER_RECOVERY_TIMEOUT_MS = 12_000L;
    private static final long REBUFFER_OVERLAY_DELAY_MS = 1_200L;
    private static final int MAX_FIRST_FRAME_RECOVERY_ATTEMPTS = 2;
    /**
     * Keys are formed by appending a suffix to these prefixes, so changing a prefix leaves values
     * stored under the old one unreachable.
     */
    private static final String STREAM_PROFILE_PREF_PREFIX = "player.stream_profile.";
    private static final int STREAM_PROFILE_PREFER_SOFTWARE = 1;
    private static final String HOST_PROFILE_PREF_PREFIX = "player.host_profile.";
    /**
     * This is the name of Android's built-in software H.264 MediaCodec decoder.
     */
    private static final String GOOGLE_H264_DECODER = "OMX.google.h264.decoder";
    /**
     * Media3's DefaultLoadControl rejects a buffer set where max is below min or either start
     * threshold exceeds min. Every set here meets that rule: 15/35 s with 2/3 s, live HLS 10/18 s
     * with 2/5 s, legacy weak 18/25 s with 3/6 s, and legacy weak live HLS 12/20 s with 3/6 s.
     */
    private static final int MIN_BUFFER_MS = 15_000;
    private static final int MAX_BUFFER_MS = 35_000;
    private static final int BUFFER_FOR_PLAYBACK_MS = 2_000;
    private static final int BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 3_000;
    /**
     * These values are bits per second: 400_000 is 400 kbit/s and 1_000_000 is 1 Mbit/s.
     */
    private static final long INITIAL_BITRATE_ESTIMATE = 400_000L;
    private static final int INITIAL_MAX_VIDEO_BITRATE = 1_000_000;
    private static final long LEGACY_WEAK_INITIAL_BITRATE_ESTIMATE = 350_000L;
    private static final int STARTUP_BALANCED_STAGE1_MAX_VIDEO_BITRATE = 3_500_000;
    private static final int STARTUP_BALANCED_STAGE2_MAX_VIDEO_BITRATE = 5_500_000;
    /**
     * For each profile the slow threshold stays below the fast one: 500 k / 2 M by default, 550 k
     * / 1.1 M for ultra-low, and 550 k / 1.2 M for legacy weak.
     */
    private static final long NETWORK_SLOW_THRESHOLD_BPS = 500_000L;
    private static final long NETWORK_FAST_THRESHOLD_BPS = 2_000_000L;
    private static final long ULTRA_LOW_NETWORK_SLOW_THRESHOLD_BPS = 550_000L;
    private static final long ULTRA_LOW_NETWORK_FAST_THRESHOLD_BPS = 1_100_000L;
    private static final long LEGACY_WEAK_NETWORK_SLOW_THRESHOLD_BPS = 550_000L;
    private static final long LEGACY_WEAK_NETWORK_FAST_THRESHOLD_BPS = 1_200_000L;
    /**
     * 256 * 1024 = 262,144 bytes.
     */
    private static final long LEGACY_WEAK_NETWORK_PROFILE_MIN_BYTES = 256L * 1024L;
    private static final long LEGACY_WEAK_NETWORK_PROFILE_WARMUP_MS = 4_000L;
    /**
     * The ultra-low caps rise in order: slow 350 k < medium 550 k < fast 750 k < initial 900 k.
     */
    private static final int ULTRA_LOW_INITIAL_MAX_VIDEO_BITRATE = 900_000;
    private static final int ULTRA_LOW_MEDIUM_MAX_VIDEO_BITRATE = 550_000;
    private static final int ULTRA_LOW_SLOW_MAX_VIDEO_BITRATE = 350_000;
    private static final int ULTRA_LOW_FAST_MAX_VIDEO_BITRATE = 750_000;
    /**
     * A 640x360 frame has a 16:9 aspect ratio.
     */
    private static final int ULTRA_LOW_MAX_VIDEO_WIDTH = 640;
    private static final int ULTRA_LOW_MAX_VIDEO_HEIGHT = 360;
    /**
     * The legacy weak caps run slow 450 k < medium 700 k < initial 850 k < fast 900 k, so here the
     * fast cap sits above the initial one.
     */
    private static final int LEGACY_WEAK_INITIAL_MAX_VIDEO_BITRATE = 850_000;
    private static final int LEGACY_WEAK_MEDIUM_MAX_VIDEO_BITRATE = 700_000;
    private static final int LEGACY_WEAK_SLOW_MAX_VIDEO_BITRATE = 450_000;
    private static final int LEGACY_WEAK_FAST_MAX_VIDEO_BITRATE = 900_000;
    private static final long NETWORK_PROFILE_COOLDOWN_MS = 2_500L;
    private static final long LEGACY_WEAK_POST_FIRST_FRAME_START_DELAY_MS = 1_500L;
    private static final long LEGACY_WEAK_NON_CRITICAL_START_DELAY_MS = 12_000L;
    /**
     * The 6 s stall timeout spans three 2 s check intervals.
     */
    private static final long PLAYBACK_STALL_CHECK_INTERVAL_MS = 2_000L;
    private static final long PLAYBACK_STALL_TIMEOUT_MS = 6_000L;
    private static final long LEGACY_WEAK_PLAYBACK_STALL_TIMEOUT_MS = 5_000L;
    private static final int MAX_STALL_RECOVERY_ATTEMPTS = 3;
    private static final int MAX_POST_FRAME_ERROR_RECOVERY_ATTEMPTS = 3;
    /**
     * 6 MiB = 6,291,456 bytes.
     */
    private static final int MBOX_LIVE_TARGET_BUFFER_BYTES = 6 * 1024 * 1024;
    private static final long POST_FRAME_ERROR_RECOVERY_DELAY_MS = 800L;
    private static final long LEGACY_WEAK_FIRST_FRAME_WATCHDOG_TIMEOUT_MS = 18_000L;
    private static final long LEGACY_WEAK_REBUFFER_RECOVERY_TIMEOUT_MS = 8_000L;
    private static final long LEGACY_WEAK_REBUFFER_OVERLAY_DELAY_MS = 600L;
    private static final long STARTUP_HTTP_RECOVERY_WINDOW_MS = 12_000L;
    private static final long STARTUP_HTTP_RECOVERY_DELAY_MS = 750L;
    /**
     * At most 2 startup HTTP recovery attempts, with a 750 ms delay, inside a 12 s window.
     */
    private static final int MAX_STARTUP_HTTP_RECOVERY_ATTEMPTS = 2;
    private static final long AUDIO_SINK_RECOVERY_COOLDOWN_MS = 5_000L;
    private static final long TRACK_QUALITY_RELAX_DELAY_MS = 8_000L;
    private static final long PLAYER_CONFIG_HOT_SWAP_DEBOUNCE_MS = 500L;
    private static final String PLAYER_PREFS_NAME = "ralnotia";
    private static final String HTTP_CACHE_LAST_PRUNE_AT_PREF_KEY = "player.http_cache.last_prune_at";
    private static final long MANIFEST_PREWARM_TTL_MS = 3_000L;
    /**
     * 64 MiB = 67,108,864 bytes. The ultra-low prune limit below is 96 MiB = 100,663,296 bytes.
     */
    private static final long HTTP_CACHE_BYTES = 64L * 1024L * 1024L;
    private static final long ULTRA_LOW_HTTP_CACHE_PRUNE_MAX_BYTES = 96L * 1024L * 1024L;
    /**
     * 6 h = 21,600,000 ms.
     */
    private static final long ULTRA_LOW_HTTP_CACHE_PRUNE_TTL_MS = 6L * 60L * 60L * 1000L;
    private static final long LIVE_HLS_TARGET_OFFSET_MS = 6_000L;
    private static final long LEGACY_WEAK_LIVE_HLS_TARGET_OFFSET_MS = 6_000L;
    private static final int LIVE_HLS_MIN_BUFFER_MS = 10_000;
    private static final int LIVE_HLS_MAX_BUFFER_MS = 18_000;
    private static final int LEGACY_WEAK_LIVE_HLS_MIN_BUFFER_MS = 12_000;
    private static final int LEGACY_WEAK_LIVE_HLS_MAX_BUFFER_MS = 20_000;
    private static final int LIVE_HLS_BUFFER_FOR_PLAYBACK_MS = 2_000;
    private static final int LIVE_HLS_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5_000;
    private static final int LEGACY_WEAK_LIVE_HLS_BUFFER_FOR_PLAYBACK_MS = 3_000;
    private static final int LEGACY_WEAK_LIVE_HLS_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 6_000;
    /**
     * This range allows live HLS speed to vary at most 3% either side of normal speed.
     */
    private static final float LIVE_HLS_MIN_PLAYBACK_SPEED = 0.97f;
    private static final float LIVE_HLS_MAX_PLAYBACK_SPEED = 1.03f;
    private static final int LEGACY_WEAK_MIN_BUFFER_MS = 18_000;
    private static final int LEGACY_WEAK_MAX_BUFFER_MS = 25_000;
    private static final int LEGACY_WEAK_BUFFER_FOR_PLAYBACK_MS = 3_000;
    private static final int LEGACY_WEAK_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 6_000;
    /**
     * At 300 frames per 5 s window, this averages 60 dropped frames per second. The legacy weak
     * value of 90 averages 18 per second.
     */
    private static final int DROPPED_FRAMES_RECOVERY_THRESHOLD = 300;
    private static final int LEGACY_WEAK_DROPPED_FRAMES_RECOVERY_THRESHOLD = 90;
    private static final long DROPPED_FRAMES_WINDOW_MS = 5_000L;
    private static final long CHANNEL_SEARCH_DEBOUNCE_MS = 160L;
    private static final long ULTRA_LOW_INITIAL_BITRATE_ESTIMATE = 350_000L;

    /**
     * Splits on LF or CRLF, so lines from CRLF manifests carry no trailing \r. A lone CR is not
     * treated as a separator.
     */
    private static final Pattern MANIFEST_NEWLINE_PATTERN = Pattern.compile("\\r?\\n");

    /**
     * Placeholders in braces use names that PAYWALL_TOKEN_PATTERN matches. The \n in the contact
     * text splits it into three lines.
     */
    private static final String DEFAULT_PAYWALL_TITLE = "Հավելվածը վճարովի է";
    private static final String DEFAULT_PAYWALL_TITLE_STOPPED = "Ծառայությունն անջատված է";
    private static final String DEFAULT_PAYWALL_STATE_PENDING = "Սպասում է Telegram ակտիվացմանը։";
    private static final String DEFAULT_PAYWALL_SUBTITLE = "Անվճար րոպեներն ավարտվել են։ Սքանավորեք QR-ը և ուղարկեք ձեր ID-ն։";
    private static final String DEFAULT_PAYWALL_IDENTIFIER_LABEL = "Ձեր ID";
    private static final String DEFAULT_PAYWALL_IDENTIFIER_TEXT = "ID • {installationId}";
    private static final String DEFAULT_PAYWALL_CONTACT_LABEL = "Կապ";
    private static final String DEFAULT_PAYWALL_CONTACT_TEXT = "Գին՝ {priceText}\nTelegram՝ {supportContact}\nՀեռ․ {supportPhone}";
    private static final String DEFAULT_PAYWALL_COPY_BUTTON = "Պատճենել ID";
    private static final String DEFAULT_PAYWALL_TELEGRAM_BUTTON = "Բացել Telegram";
    private static final String DEFAULT_PAYWALL_POST_BUTTON = "Открыть ссылку";
    private static final String DEFAULT_PAYWALL_COPY_TOAST = "ID-ն պատճենված է";
    private static final String DEFAULT_PAYWALL_TELEGRAM_ERROR = "Չհաջողվեց բացել Telegram-ը";
    private static final String DEFAULT_PAYWALL_POST_ERROR = "Չհաջողվեց բացել հղումը";
    private static final String DEFAULT_PAYWALL_SUBTITLE_STOPPED = "Վերականգնելու համար կապվեք Telegram բոտի կամ հեռախոսի միջոցով։";
    private static final String DEFAULT_PAYWALL_STATE_STOPPED = "Telegram-ից stop հրաման է ստացվել։";
    private static final String DEFAULT_PAYWALL_STATE_ACTIVE = "Մուտքը ակտիվացվել է Telegram-ից։";
    private static final String DEFAULT_PAYWALL_STATE_BOT_MISSING = "Telegram բոտի կարգավորումները բացակայում են։";
    /**
     * Only these five brace-wrapped names match, and any other {name} in a text stays as written.
     * The default texts use installationId, priceText, supportContact and supportPhone.
     */
    private static final Pattern PAYWALL_TOKEN_PATTERN = Pattern.compile("\\{(installationId|priceText|supportContact|supportPhone|telegramLink)\\}");
    /**
     * A held key steps 5 channels, or 10 once the repeat threshold of 8 applies.
     */
    private static final int TV_CHANNEL_HOLD_STEP = 5;
    private static final int TV_CHANNEL_LONG_HOLD_STEP = 10;
    private static final int TV_CHANNEL_LONG_HOLD_REPEAT_THRESHOLD = 8;
    /**
     * YOUTUBE_EMBED_ORIGIN is this URL's scheme and host, so change both together or the embed URL
     * and the origin will stop matching.
     */
    private static final String YOUTUBE_EMBED_BASE_URL = "https://com.ralnotia.app/youtube/";
    private static final String YOUTUBE_WATCH_BASE_URL = "https://www.youtube.com/watch?v=";
    private static final String YOUTUBE_EMBED_ORIGIN = "https://com.ralnotia.app";
    private static final String YOUTUBE_BRIDGE_NAME = "RalnoTiaAndroid";
    private static final String YOUTUBE_RESOLVER_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/134.0.0.0 Safari/537.36";
    private static final String YOUTUBE_STREAM_URL_PREF_PREFIX = "player.youtube_stream_url.";
    private static final String YOUTUBE_STREAM_MODE_PREF_PREFIX = "player.youtube_stream_mode.";
    private static final String YOUTUBE_STREAM_EXPIRY_PREF_PREFIX = "player.youtube_stream_expiry.";
    private static final String YOUTUBE_STREAM_AUDIO_URL_PREF_PREFIX = "player.youtube_stream_audio_url.";
    /**
     * A 60 s margin applied to stream expiry times.
     */
    private static final long YOUTUBE_STREAM_EXPIRY_SAFETY_MS = 60_000L;
    /**
     * 15 min = 900,000 ms.
     */
    private static final long YOUTUBE_STREAM_FALLBACK_TTL_MS = 15L * 60L * 1000L;
    private static final String YOUTUBE_WEBVIEW_PREF_PREFIX = "player.youtube_webview_pref_v2.";
    private static final long YOUTUBE_WEBVIEW_PREFERENCE_TTL_MS = 6L * 60L * 60L * 1000L; // 6 hours
    // Script for the YouTube WebView: adds queueMicrotask where missing and reports VP9/WebM as unsupported.
    private static final String YOUTUBE_WEBVIEW_POLYFILLS = "(function(){if(!window.queueMicrotask){window.queueMicrotask=function(cb){Promise.resolve().then(cb);};}function evaBlocksCodec(type){if(!type){return false;}var value=(type+'').toLowerCase();return value.indexOf('vp9')>=0|| value.indexOf('vp09')>=0|| value.indexOf('video/webm')>=0|| value.indexOf('audio/webm')>=0;}if(window.MediaSource&&MediaSource.isTypeSupported){var evaOriginalMediaSourceCheck=MediaSource.isTypeSupported.bind(MediaSource);MediaSource.isTypeSupported=function(type){if(evaBlocksCodec(type)){return false;}return evaOriginalMediaSourceCheck(type);};}if(window.SourceBuffer&&SourceBuffer.isTypeSupported){var evaOriginalSourceBufferCheck=SourceBuffer.isTypeSupported.bind(SourceBuffer);SourceBuffer.isTypeSupported=function(type){if(evaBlocksCodec(type)){return false;}return evaOriginalSourceBufferCheck(type);};}if(window.HTMLMediaElement&&HTMLMediaElement.prototype&&HTMLMediaElement.prototype.canPlayType){var evaOriginalCanPlayType=HTMLMediaElement.prototype.canPlayType;HTMLMediaElement.prototype.canPlayType=function(type){if(evaBlocksCodec(type)){return '';}return evaOriginalCanPlayType.call(this,type);};}})();\n";

    /**
     * The rebuffer overlay waits this long so short stalls don't flash it.
     */
    private static final long DEFAULT_REBUFFER_OVERLAY_DELAY_MS = 1200L;
    private static final long FIRST_FRAME_WATCHDOG_MS = 8000L;
    private static final long RELAX_TRACK_QUALITY_DELAY_MS = 8000L;
    /**
     * Thresholds are frame counts summed within DROPPED_FRAMES_WINDOW_MS. Weak devices use the
     * lower value.
     */
    private static final int DROPPED_FRAMES_THRESHOLD = 300;
    private static final int WEAK_DROPPED_FRAMES_THRESHOLD = 90;
    /**
     * The bitrate caps are in bits per second and are applied with Math.min over configured
     * values.
     */
    private static final int WEAK_STARTUP_MAX_VIDEO_BITRATE = 850000;
    private static final int WEAK_SLOW_MAX_VIDEO_BITRATE = 450000;
    private static final int WEAK_MEDIUM_MAX_VIDEO_BITRATE = 700000;
    private static final int WEAK_FAST_MAX_VIDEO_BITRATE = 900000;
    private static final int ULTRA_STARTUP_MAX_VIDEO_BITRATE = 900000;
    private static final int ULTRA_SLOW_MAX_VIDEO_BITRATE = 350000;
    private static final int ULTRA_MEDIUM_MAX_VIDEO_BITRATE = 550000;
    private static final int ULTRA_FAST_MAX_VIDEO_BITRATE = 750000;
    private static final String DEFAULT_BROWSER_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/134.0.0.0 Safari/537.36";
    private static final String DEFAULT_BROWSER_REFERER = "https://hlsplayer.net/";
    private static final String DEFAULT_BROWSER_ORIGIN = "https://hlsplayer.net";

    /**
     * 6 hours = 21,600,000 ms between time-based cache prunes.
     */
    private static final long HTTP_CACHE_MIN_PRUNE_INTERVAL_MS = 6L * 60L * 60L * 1000L;
    /**
     * 96 MiB = 100,663,296 bytes; a larger cache directory is cleared regardless of age.
     */
    private static final long HTTP_CACHE_MAX_SIZE_BYTES = 96L * 1024L * 1024L;
    private static final String PLAYER_CHANNELS_URL_SUFFIX = "/api/v1/content/channels";
    private static final long INITIAL_STREAM_RECOVERY_DELAY_MS = 800L;

    private static final String LOG_TAG = "RalnoTia.PlayerActivity";

    private static final int MIN_TARGET_BUFFER_BYTES = 4 * 1024 * 1024;
    private static final int MAX_TARGET_BUFFER_BYTES = 64 * 1024 * 1024;
    private static final int DEFAULT_WEAK_LIVE_TARGET_BUFFER_BYTES = 6 * 1024 * 1024;
    private static final int REBUFFER_LOOP_WINDOW_MS = 60_000;
    private static final int REBUFFER_LOOP_THRESHOLD = 3;
    private static final int REBUFFER_LOOP_CLAMP_MS = 90_000;
    private static final long INITIAL_PROFILE_DEFER_MIN_ELAPSED_MS = 4_000L;
    private static final long INITIAL_PROFILE_DEFER_MIN_BYTES = 256L * 1024L;

    private String channelId;
    private String streamUrl;
    private String youtubeEmbed;
    private String channelName;
    private String countryCode;
    private String listCode;
    private GestureDetectorCompat gestureDetector;
    private UiJankTracker uiJankTracker;
    private SurfaceView playerSurfaceView;
    private SafeTextureView playerSurface;
    private FrameLayout youtubeWebViewHost;
    private View playerChannelOverlay;
    private View playerChannelPanel;
    private View playerCountryPanel;
    private View playerMobileOverlayActions;
    private LinearLayout playerBrowserShell;
    private View playerChannelHeaderBlock;
    private TextView playerChannelOverlayTitle;
    private TextView playerChannelOverlayHint;
    private View playerCountryOverlayAccent;
    private TextView playerCountryOverlayTitle;
    private TextView playerCountryOverlayHint;
    private EditText playerChannelSearchInput;
    private TextView playerChannelSearchStatus;
    private VerticalGridView playerCountryListView;
    private VerticalGridView playerChannelListView;
    private Button playerMobileCloseOverlayButton;
    private Button playerMobileOpenChannelsButton;
    private Button playerMobileBackToCategoriesButton;
    private View loadingOverlay;
    private ImageView loadingSpinner;
    private TextView loadingText;
    private TextView loadingTitle;
    private Button loadingCancelButton;
    private Animation loadingSpinnerAnimation;
    private boolean loadingSpinnerRunning = false;
    private TextView channelToast;
    private float channelToastAnimOffsetPx;
    private View errorOverlay;
    private TextView errorTitleView;
    private TextView errorMessageView;
    private TextView errorHintView;
    private View paywallOverlay;
    @Nullable
    private ImageView paywallLogoView;
    private TextView paywallTitle;
    private TextView paywallSubtitle;
    private TextView paywallIdentifierLabel;
    private TextView paywallIdentifier;
    private TextView paywallContactLabel;
    private TextView paywallContact;
    private TextView paywallState;
    private ImageView paywallQr;
    private Button paywallCopyButton;
    private Button paywallTelegramButton;
    private Button paywallPostButton;
    private View adOverlayRoot;
    private FrameLayout adWebViewHost;
    private TextView adTitleView;
    private TextView adTimerView;
    private TextView trialChip;
    private AdminPostBannerView adminPostBannerView;
    @Nullable
    private ImageView playerBrandLogoView;
    private TextView playerOverlayInstallationIdView;
    private ExoPlayer exoPlayer;
    private DefaultBandwidthMeter bandwidthMeter;
    private DefaultTrackSelector trackSelector;
    private OkHttpDataSource.Factory playbackDataSourceFactory;
    private OkHttpClient sharedHttpClient;
    private volatile OkHttpClient youtubeHttpClient;
    private OkHttpDataSource.Factory youtubePlaybackDataSourceFactory;
    private OkHttpClient youtubePlaybackHttpClient;
    /**
     * A dedicated final lock object, so every thread synchronizes on the same instance when
     * handling youtubePlaybackAdapter.
     */
    private final Object youtubePlaybackAdapterLock = new Object();
    /**
     * Volatile so that a thread reading the adapter without holding youtubePlaybackAdapterLock
     * still sees an instance whose fields were set before it was written.
     */
    private volatile YoutubePlaybackAdapter youtubePlaybackAdapter;

    private AppConfigRepository appConfigRepository;
    private ChannelRepository channelRepository;
    private AnalyticsManager analyticsManager;
    @Nullable
    private SubscriptionManager subscriptionManager;
    private DeviceCommandSocket deviceCommandSocket;
    private ContentUpdatesSocket contentUpdatesSocket;
    private YoutubeWebViewController youtubeWebViewController;
    @Nullable
    private AdOverlayController adOverlayController;
    private FavoritesManager favoritesManager;
    @Nullable
    private PlayerScreenViewModel screenViewModel;
    private UiPerformanceProfile performanceProfile;
    private ChannelListAdapter browserChannelAdapter;
    private CountryListAdapter browserCountryAdapter;
    private GridFocusController browserGridFocusController;
    private SharedPreferences playerPrefs;
    private String lastAdminPostText = null;
    private String lastAdminPostUrl = null;
    private String lastAdminPostButtonLabel = null;
    @Nullable
    private String lastPlayerLogoUrl = null;
    @Nullable
    private String lastPaywallLogoUrl = null;
    @Nullable
    private String pendingPlayerLogoUrl = null;
    /**
     * Collections.emptyList() is immutable and adding to it throws UnsupportedOperationException,
     * so assign a new list instead of mutating this one.
     */
    private List<ChannelRowModel> countryChannels = Collections.emptyList();
    private List<CountryRowModel> availableCountries = Collections.emptyList();
    private SubscriptionManager.AccessStatus accessStatus;

    // ---- Channel data ----------------------------------------------------------
    private List<ChannelRowModel> browserChannels = Collections.emptyList();
    private PlayerBrowseUiState latestBrowseUiState = PlayerBrowseUiState.loading();
    private boolean lastScreenRenderKeyInitialized = false;
    @Nullable
    private String lastScreenConfigHash = "";
    @Nullable
    private String lastScreenAccessStatus = "";
    @Nullable
    private String lastScreenAccessReason = "";
    @Nullable
    private String lastScreenAdminPostText = "";
    @Nullable
    private String lastScreenAdminPostUrl = "";
    @Nullable
    private String lastScreenAdminPostButtonLabel = "";

    // ---- Browser state ----------------------------------------------------------
    private boolean overlaySearchImeVisible = false;
    private boolean overlaySearchNavigationActive = false;
    private boolean initialOverlayFocusPending = true;
    /**
     * -1 means no channel has been resolved yet. pendingChannelIndex uses the same value for no
     * pending switch.
     */
    private int currentChannelIndex = -1;
    private int browserCountryIndex = 0;
    private int browserChannelIndex = 0;
    private boolean browserCountriesFocused = false;
    private boolean compactChannelOverlay = false;
    private BrowseStep overlayBrowseStep = BrowseStep.CATEGORIES;
    private BrowseDensityMode overlayDensityMode = BrowseDensityMode.TV;
    @Nullable
    private BrowseDensityMode lastAppliedCompactOverlayDensityMode;
    private boolean compactOverlayDensityDirty = true;

    // ---- Display / gesture info ------------------------------------------------
    private float displayDensity = 1f;
    private int displayWidthPx = 0;
    private int displayHeightPx = 0;
    private float swipeMinDistancePx = 72f;

    @Nullable
    private BrowserOverlayLayoutCache browserOverlayLayoutCache = null;

    // ---- Playback state --------------------------------------------------------
    private final PlaybackSessionController playbackSessionController = new PlaybackSessionController();
    /**
     * Main-looper handler, so every runnable posted here runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable browserCountryFocusSelectionRunnable =
            this::dispatchFocusedCountrySelection;
    /**
     * These two collections are safe for concurrent access, unlike the other fields of this
     * activity.
     */
    private final ConcurrentHashMap<String, Long> manifestWarmTimes = new ConcurrentHashMap<>();
    private final Set<String> sessionHttpFallbackHosts =
            Collections.synchronizedSet(new HashSet<>());
    private boolean firstFrameRenderedForCurrentItem = false;
    private long lastNetworkProfileAppliedAt = 0L;
    /**
     * MIN_VALUE marks that no network profile bucket has been applied yet.
     */
    private int lastAppliedNetworkProfileBucket = Integer.MIN_VALUE;
    private boolean pendingLoadingVisible = false;
    private String pendingLoadingMessage = "";
    private long pendingLoadingDelayMs = -1L;
    @Nullable
    private OperationStage activeLoadingOperationStage;
    private int pendingChannelIndex = -1;
    private boolean browserOverlayStateDirty = true;
    private String appliedPlayerConfigFingerprint = "";
    private String latestPlayerConfigFingerprint = "";
    private String pendingPlayerConfigFingerprint = "";
    private boolean playerConfigHotSwapInProgress = false;
    @Nullable
    private Runnable playerConfigHotSwapRunnable = null;
    private int youtubeResolveGeneration = 0;
    private boolean softwareDecoderForced = false;
    private boolean surfaceViewFallbackActive = false;
    private boolean avoidSurfaceViewOutput = false;
    private boolean constrainedMemoryDevice = false;
    private boolean weakStreamingDevice = false;
    private boolean ultraLowCacheMode = false;
    private boolean legacyRemoteInputDevice = false;
    private long lastPlaybackStartAtMs = 0L;
    private VideoSize currentVideoSize = VideoSize.UNKNOWN;
    private long qualityClampUntilMs = 0L;
    private long rebufferWindowStartedAtMs = 0L;
    private int rebufferEventsInWindow = 0;
    private int droppedFramesInWindow = 0;
    private long droppedFramesWindowStartMs = 0L;
    @Nullable
    private String startupRecoveryStreamUrl = null;
    private int startupRecoveryAttemptCount = 0;
    private boolean startupRecoveryPending = false;
    @Nullable
    private Runnable startupHttpRecoveryRunnable = null;
    @Nullable
    private String firstFrameWatchdogStreamUrl = null;
    private int firstFrameWatchdogAttemptCount = 0;
    @Nullable
    private String startupBitrateOverrideStreamUrl = null;
    @Nullable
    private Integer startupBitrateOverrideValue = null;
    private int startupBitrateOverrideStage = 0;
    @Nullable
    private Runnable firstFrameWatchdogRunnable = null;
    @Nullable
    private Runnable rebufferLoadingRunnable = null;
    @Nullable
    private Runnable playbackStallCheckRunnable = null;
    private long lastStallCheckPositionMs = -1L;
    private long lastStallCheckAtMs = 0L;
    private int stallRecoveryAttemptCount = 0;
    private int postFrameErrorRecoveryCount = 0;
    private int rebufferRecoveryCount = 0;
    @Nullable
    private Runnable rebufferRecoveryRunnable = null;
    private long lastAudioSinkRecoveryAtMs = 0L;

    /**
     * Re-posts itself every second on the main-thread handler, so the trial UI keeps updating
     * until the callback is removed.
     */
    private final Runnable trialTicker = new Runnable() {
        @Override
        public void run() {
            updateTrialUi();
            handler.postDelayed(this, 1000L);
        }
    };

    /**
     * Re-posts itself using the interval returned at each run. In onCreate its first run is
     * delayed by one interval rather than posted at once.
     */
    private final Runnable accessTicker = new Runnable() {
        @Override
        public void run() {
            if (screenViewModel != null) {
                screenViewModel.refreshAccess(buildPlaybackContext());
            }
            handler.postDelayed(this, getAccessPollIntervalMs());
        }
    };

    /**
     * Each cycle re-reads the interval, which is 60 s, or 120 s on weak devices.
     */
    private final Runnable analyticsSnapshotTicker = new Runnable() {
        @Override
        public void run() {
            syncBackendAnalyticsSnapshot();
            handler.postDelayed(this, getAnalyticsSyncIntervalMs());
        }
    };
    private final Runnable delayedAnalyticsSnapshotRunnable = this::syncBackendAnalyticsSnapshot;

    private final Runnable hideToastRunnable = this::hideChannelToast;
    private final Runnable commitPendingChannelSwitchRunnable = this::commitPendingChannelSwitch;
    /**
     * Does nothing until the player, track selector and bandwidth meter all exist. The
     * last-applied timestamp is reset before re-applying the profile from the current bandwidth
     * estimate.
     */
    private final Runnable relaxTrackQualityRunnable = () -> {
        if (trackSelector == null || exoPlayer == null || bandwidthMeter == null) {
            return;
        }
        lastNetworkProfileAppliedAt = 0L;
        applyNetworkProfile(bandwidthMeter.getBitrateEstimate());
    };
    /**
     * Runs after the loading delay. If pendingLoadingVisible was cleared in the meantime, the
     * overlay is never shown.
     */
    private final Runnable delayedLoadingRunnable = () -> {
        if (!pendingLoadingVisible) {
            return;
        }
        // Without an active operation stage, the title and cancel button stay hidden and the
        // cancel button is disabled.
        if (activeLoadingOperationStage == null) {
            if (loadingTitle != null) {
                loadingTitle.setText(getString(R.string.loading_title));
                loadingTitle.setVisibility(View.GONE);
            }
            if (loadingCancelButton != null) {
                loadingCancelButton.setVisibility(View.GONE);
                loadingCancelButton.setEnabled(false);
            }
        }
        if (loadingText != null) {
            // An empty message hides the text view instead of showing a blank line.
            if (TextUtils.isEmpty(pendingLoadingMessage)) {
                loadingText.setText("");
                loadingText.setVisibility(View.GONE);
            } else {
                loadingText.setText(pendingLoadingMessage);
                loadingText.setVisibility(View.VISIBLE);
            }
        }
        startLoadingSpinner();
        loadingOverlay.setVisibility(View.VISIBLE);
        updatePlayerJankStateLabel();
    };

    // ---- Adjacent channel prewarm ----------------------------------------------
    private final Runnable prewarmAdjacentChannelsRunnable = this::prewarmAdjacentChannels;

    /**
     * Remote key events closer together than 140 ms are debounced.
     */
    private final RemoteKeyDebouncer remoteKeyDebouncer =
            new RemoteKeyDebouncer(140L);
    private final Object youtubeHttpClientLock = new Object();
    private boolean overlayOkLongPressHandled = false;
    private boolean suppressOverlayOkOnKeyUp = false;

    private boolean tvUi = true;
    private boolean mobileTouchUi = false;
    private DeviceProfile.DeviceClass deviceClass = DeviceProfile.DeviceClass.PHONE;
    private long lastSwipeAtMs = 0L;
    private boolean cleartextWarningShown = false;
    private float swipeDownX = 0f;
    private float swipeDownY = 0f;
    private long swipeDownAtMs = 0L;
    private boolean swipeTracking = false;

    private boolean analyticsChannelClosed = false;
    private boolean pruningFavorites = false;
    private boolean hasMeasuredBandwidth = false;
    private long initialBitrateEstimate = INITIAL_BITRATE_ESTIMATE;
    private int initialMaxVideoBitrate = INITIAL_MAX_VIDEO_BITRATE;
    private long networkSlowThresholdBps = NETWORK_SLOW_THRESHOLD_BPS;
    private long networkFastThresholdBps = NETWORK_FAST_THRESHOLD_BPS;
    private long activeRebufferOverlayDelayMs = REBUFFER_OVERLAY_DELAY_MS;
    private long activeAdjacentPrewarmDelayMs = ADJACENT_PREWARM_DELAY_MS;
    /**
     * Starts at the 8 s default and is kept separately so it can differ from the constant.
     */
    private long activeFirstFrameWatchdogTimeoutMs = FIRST_FRAME_WATCHDOG_TIMEOUT_MS;
    private boolean disableSoftwareFallbackWithoutDecoderError = true;
    private long activeBufferingStartedAtMs = 0L;
    private int slowMaxVideoBitrate = 800_000;
    private int mediumMaxVideoBitrate = 1_500_000;
    private int fastMaxVideoBitrate = 3_000_000;
    @Nullable
    private AppConfig lastAppliedUiConfigRef = null;
    private boolean nonCriticalStartupUnlocked = false;

    private boolean startupAfterConfigCompleted = false;

    private boolean playbackBootstrapCompleted = false;

    private boolean restoreOverlayStatePending = false;
    private boolean restoreOverlayVisible = false;

    private final Runnable unlockNonCriticalStartupRunnable = this::unlockNonCriticalStartupWork;

    /**
     * Immutable buffer durations in milliseconds, as produced by resolvePlayerLoadControlSettings.
     * minBufferMs is at least both start thresholds, and maxBufferMs is at least minBufferMs.
     */
    static final class PlayerLoadControlSettings {
        final int minBufferMs;
        final int maxBufferMs;
        final int bufferForPlaybackMs;
        final int bufferForPlaybackAfterRebufferMs;
        final int backBufferDurationMs;

        PlayerLoadControlSettings(
                int minBufferMs,
                int maxBufferMs,
                int bufferForPlaybackMs,
                int bufferForPlaybackAfterRebufferMs,
                int backBufferDurationMs) {
            this.minBufferMs = minBufferMs;
            this.maxBufferMs = maxBufferMs;
            this.bufferForPlaybackMs = bufferForPlaybackMs;
            this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
            this.backBufferDurationMs = backBufferDurationMs;
        }
    }

    /**
     * One resolved YouTube stream. audioPlaybackUrl is needed only for MERGED_AV, and an
     * expiresAtMs of 0 is treated as never expiring when read from the cache.
     */
    private static final class YoutubePlaybackResolution {
        final YoutubePlaybackAdapter.Mode mode;
        final String playbackUrl;
        final String audioPlaybackUrl;
        final long expiresAtMs;
        final String detail;

        YoutubePlaybackResolution(YoutubePlaybackAdapter.Mode mode,
                                  String playbackUrl,
                                  String audioPlaybackUrl,
                                  long expiresAtMs,
                                  String detail) {
            this.mode = mode;
            this.playbackUrl = playbackUrl;
            this.audioPlaybackUrl = audioPlaybackUrl;
            this.expiresAtMs = expiresAtMs;
            this.detail = detail;
        }
    }

    /**
     * Holds the overlay margins and panel widths worked out for one density mode, window size and
     * screen density. They are reused until any of those four change.
     */
    private static final class BrowserOverlayLayoutCache {
        final BrowseDensityMode densityMode;
        final int widthPx;
        final int heightPx;
        final float density;
        final int sideMarginPx;
        final int topMarginPx;
        final int bottomMarginPx;
        final int panelGapPx;
        final int countryPanelWidthPx;
        final int mobileDesiredCompactWidthPx;
        final int mobileAvailableCompactWidthPx;
        final int mobileShellVerticalMarginPx;

        BrowserOverlayLayoutCache(
                BrowseDensityMode densityMode,
                int widthPx,
                int heightPx,
                float density,
                int sideMarginPx,
                int topMarginPx,
                int bottomMarginPx,
                int panelGapPx,
                int countryPanelWidthPx,
                int mobileDesiredCompactWidthPx,
                int mobileAvailableCompactWidthPx,
                int mobileShellVerticalMarginPx) {
            // A null density mode is stored as TV, and matches() normalizes the same way, so null
            // and TV share one cache entry.
            this.densityMode = densityMode == null ? BrowseDensityMode.TV : densityMode;
            this.widthPx = widthPx;
            this.heightPx = heightPx;
            this.density = density;
            this.sideMarginPx = sideMarginPx;
            this.topMarginPx = topMarginPx;
            this.bottomMarginPx = bottomMarginPx;
            this.panelGapPx = panelGapPx;
            this.countryPanelWidthPx = countryPanelWidthPx;
            this.mobileDesiredCompactWidthPx = mobileDesiredCompactWidthPx;
            this.mobileAvailableCompactWidthPx = mobileAvailableCompactWidthPx;
            this.mobileShellVerticalMarginPx = mobileShellVerticalMarginPx;
        }

        boolean matches(BrowseDensityMode densityMode, int widthPx, int heightPx, float density) {
            BrowseDensityMode normalizedBrowseMode = densityMode == null ? BrowseDensityMode.TV : densityMode;
            return this.densityMode == normalizedBrowseMode
                    && this.widthPx == widthPx
                    && this.heightPx == heightPx
                    && this.density == density;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceClass = DeviceProfile.resolveDeviceClass(this);
        tvUi = deviceClass == DeviceProfile.DeviceClass.TV;
        mobileTouchUi = DeviceProfile.shouldUseTouchMobileUi(this);
        int smallestScreenWidthDp = getResources().getConfiguration().smallestScreenWidthDp;
        Log.i(TAG,
                "Device class=" + deviceClass + " tvUi=" + tvUi + " mobileTouchUi=" + mobileTouchUi
                        + " touchPrimary=" + DeviceProfile.isTouchPrimary(this)
                        + " swDp=" + smallestScreenWidthDp);
        performanceProfile = DeviceProfile.resolvePerformanceProfile(this);
        constrainedMemoryDevice = DeviceProfile.isConstrainedMemoryDevice(this);
        avoidSurfaceViewOutput = DeviceCompatibility.shouldAvoidSurfaceViewOutput();
        // TV builds are locked to landscape. Other devices follow the sensor or the user setting.
        if (tvUi) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        setContentView(R.layout.activity_player);
        refreshDisplayMetricsCache();
        screenViewModel = new ViewModelProvider(this,
                AppGraph.get(this).playerScreenViewModelFactory(this, savedInstanceState, performanceProfile))
                .get(PlayerScreenViewModel.class);
        contentUpdatesSocket = new ContentUpdatesSocket();
        // Socket updates are moved to the UI thread and skipped if the view model is gone.
        contentUpdatesSocket.start(updatedSections -> runOnUiThread(() -> {
            if (screenViewModel != null) {
                screenViewModel.onContentUpdated(updatedSections);
            }
        }));
        browserGridFocusController = new GridFocusController(this);
        // Keeps the display awake while this activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        applyWindowMode();
        channelRepository = ChannelRepository.getInstance(getApplicationContext());
        subscriptionManager = SubscriptionManager.getInstance(getApplicationContext());
        analyticsManager = AnalyticsManager.getInstance(getApplicationContext());
        accessStatus = subscriptionManager.getLocalAccessOverride();
        deviceCommandSocket = new DeviceCommandSocket(subscriptionManager);
        // Device commands trigger an access refresh on the UI thread.
        deviceCommandSocket.start(() -> runOnUiThread(() -> {
            if (screenViewModel != null) {
                screenViewModel.refreshAccess(buildPlaybackContext());
            }
        }));
        // A device counts as weak if any one of these holds: a weak performance tier, constrained
        // memory, or hardware flagged by DeviceCompatibility.
        weakStreamingDevice = (performanceProfile != null && performanceProfile.isWeakTier())
                || constrainedMemoryDevice
                || DeviceCompatibility.isWeakStreamingHardwareDevice();
        legacyRemoteInputDevice = DeviceCompatibility.isLegacyRemoteInputDevice();
        bindViews();
        FlowCollectors.collectState(this, screenViewModel.getUiState(), this::renderScreenState);
        FlowCollectors.collectEvents(this, screenViewModel.getEffects(), this::handleScreenEffect);
        restoreUiState(savedInstanceState);
        applyPlayerMobileChromeLayout();
        setupTouchGestures();
        // Weak devices defer non-critical work until playback has settled.
        nonCriticalStartupUnlocked = !weakStreamingDevice;
        showLoading("Loading app configuration...");
        appConfigRepository = AppConfigRepository.getInstance(getApplicationContext());
        favoritesManager = FavoritesManager.getInstance(getApplicationContext());
        favoritesManager.initialize(null);
        playerPrefs = getSharedPreferences(PLAYER_PREFS_NAME, MODE_PRIVATE);
        // Runs on the warmup executor so the main thread is not blocked during onCreate.
        getWarmupExecutor().execute(this::sanitizeLegacyStartupProfiles);
        adOverlayController = new AdOverlayController(this, adOverlayRoot, adTitleView, adTimerView, adWebViewHost);
        handler.post(trialTicker);
        // Delayed by one poll interval. onScreenStarted at the end of onCreate covers the initial
        // access check.
        handler.postDelayed(accessTicker, getAccessPollIntervalMs());
        scheduleNonCriticalStartupWork(false);
        syncBackendFavoritesSnapshot();
        handler.post(analyticsSnapshotTicker);
        readIntent();
        maybeWarnCleartextStream();
        screenViewModel.onScreenStarted(buildPlaybackContext());
    }

    /**
     * Runs at most once per startup attempt. The Retry button in the config-failure dialog clears
     * startupAfterConfigCompleted so this can run again.
     */
    private void continueStartupAfterAppConfig() {
        if (startupAfterConfigCompleted) {
            return;
        }
        startupAfterConfigCompleted = true;
        // Cleared so that continueAfterPlayerEntryAdReady, which is guarded by this flag, can
        // bootstrap playback again after a retried startup.
        playbackBootstrapCompleted = false;
        channelRepository.setCredentials(resolveChannelsUrl(), "");
        readIntent();
        maybeWarnCleartextStream();
        pollAccessState(() -> {
            // The access result can arrive after the activity is closing, so nothing continues
            // then. When tryShowPlayerEntryAd returns true, this callback does not continue the
            // startup.
            if (!isDestroyed() && !isFinishing() && !tryShowPlayerEntryAd()) {
                continueAfterPlayerEntryAd();
            }
        });
    }

    private void showAppConfigUnavailableDialog(Exception error) {
        // Falls back to a fixed reason when the error or its message is null.
        String reason = error != null && error.getMessage() != null
                ? error.getMessage()
                : "Remote app config unavailable";
        new AlertDialog.Builder(this)
                .setTitle("Config Load Failed")
                .setMessage("Failed to load app configuration from backend.\n\n" + reason)
                .setCancelable(false)
                .setPositiveButton("Retry", (dialog, which) -> {
                    // Clears the once-only guard so the next successful config load can restart
                    // the startup sequence.
                    startupAfterConfigCompleted = false;
                    if (screenViewModel != null) {
                        screenViewModel.onRetryStartup();
                    }
                })
                .setNegativeButton("Exit", (dialog, which) -> finish())
                .show();
    }

    private void continueAfterPlayerEntryAd() {
        if (!channelRepository.hasData()) {
            showLoading(resolveRemoteText("loading_text", "Loading channels..."));
            // The result may arrive on a worker thread, so handling is moved to the UI thread. It
            // is then dropped if the activity is closing.
            channelRepository.initialize((success, error) -> runOnUiThread(() -> {
                if (isDestroyed() || isFinishing()) {
                    return;
                }
                // A reported success is only trusted when the repository actually holds data.
                // Otherwise the catalog error is shown.
                if (success && channelRepository.hasData()) {
                    continueAfterPlayerEntryAdReady();
                    return;
                }
                showError(resolveRemoteText("dialog.channelCatalogUnavailable.message",
                        "\u041f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u043d\u0435 \u0441\u043c\u043e\u0433\u043b\u043e \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0441\u043f\u0438\u0441\u043e\u043a \u043a\u0430\u043d\u0430\u043b\u043e\u0432 \u0438\u0437 GitHub."));
            }));
            return;
        }
        continueAfterPlayerEntryAdReady();
    }

    /**
     * Guarded so playback initialization happens once per startup, even if more than one path
     * reaches here. The current channel is resolved before the player is created.
     */
    private void continueAfterPlayerEntryAdReady() {
        if (playbackBootstrapCompleted) {
            return;
        }
        playbackBootstrapCompleted = true;
        resolveCurrentChannel();
        initializePlayer();
        updatePaywallUi();
        updateTrialUi();
        restoreOverlayStateIfNeeded();
        applyPlayerMobileChromeLayout();
    }

    private long getAnalyticsSyncIntervalMs() {
        if (weakStreamingDevice) {
            return LEGACY_WEAK_ANALYTICS_SYNC_MS;
        }
        return ANALYTICS_SYNC_MS;
    }

    private boolean isNonCriticalStartupLocked() {
        return weakStreamingDevice && !nonCriticalStartupUnlocked;
    }

    /**
     * This only has an effect on weak devices that are still locked. Removing the callback before
     * posting keeps a single pending unlock, so a later call replaces the delay: 1.5 s when soon,
     * otherwise 12 s.
     */
    private void scheduleNonCriticalStartupWork(boolean soon) {
        if (weakStreamingDevice && !nonCriticalStartupUnlocked) {
            long delayMs = soon ? LEGACY_WEAK_POST_FIRST_FRAME_START_DELAY_MS : LEGACY_WEAK_NON_CRITICAL_START_DELAY_MS;
            handler.removeCallbacks(unlockNonCriticalStartupRunnable);
            handler.postDelayed(unlockNonCriticalStartupRunnable, delayMs);
        }
    }

    /**
     * Repeated or late calls are ignored: after the first unlock, on non-weak devices, or once the
     * activity is finishing.
     */
    private void unlockNonCriticalStartupWork() {
        if (!weakStreamingDevice || nonCriticalStartupUnlocked || isFinishing() || isDestroyed()) {
            return;
        }
        nonCriticalStartupUnlocked = true;
        // The deferred logo is loaded once and then cleared, so a later unlock cannot reload it.
        if (!TextUtils.isEmpty(pendingPlayerLogoUrl)) {
            loadPlayerBrandLogo(pendingPlayerLogoUrl);
            pendingPlayerLogoUrl = null;
        }
        if (appConfigRepository != null) {
            appConfigRepository.refreshIfStale();
        }
        syncBackendFavoritesSnapshot();
        syncBackendAnalyticsSnapshot();
    }

    /**
     * Minimum gap between network profile re-applications. Weak devices get a longer gap, 5 s
     * instead of 2.5 s.
     */
    private long getNetworkProfileCooldownMs() {
        if (weakStreamingDevice) {
            return 5_000L;
        }
        return NETWORK_PROFILE_COOLDOWN_MS;
    }

    /**
     * Resolves buffer sizes from the remote player config, then lets the stability and live HLS
     * profiles override them. A null player or null field falls back to the defaults
     * 15000/35000/2000/3000 ms, and to 0 ms for the back buffer. Example: a null player with no
     * profiles gives min 15000, max 35000. Live HLS alone gives min 10000, max 18000. Stability
     * alone gives min 18000, max 25000. Both give min 12000, max 20000.
     */
    static PlayerLoadControlSettings resolvePlayerLoadControlSettings(
            AppConfig.Player player, boolean stabilityProfile, boolean liveHlsProfile) {
        Integer configuredMinBufferMs = player != null ? player.minBufferMs : null;
        Integer configuredMaxBufferMs = player != null ? player.maxBufferMs : null;
        Integer configuredBufferForPlaybackMs = player != null ? player.bufferForPlaybackMs : null;
        Integer configuredAfterRebufferMs = player != null ? player.bufferForPlaybackAfterRebufferMs : null;

        int minBufferMs = configuredMinBufferMs != null ? configuredMinBufferMs : MIN_BUFFER_MS;
        int maxBufferMs = configuredMaxBufferMs != null ? configuredMaxBufferMs : MAX_BUFFER_MS;
        int bufferForPlaybackMs = configuredBufferForPlaybackMs != null ? configuredBufferForPlaybackMs : BUFFER_FOR_PLAYBACK_MS;
        int bufferAfterRebufferMs = configuredAfterRebufferMs != null ? configuredAfterRebufferMs : BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS;
        int backBufferMs = player != null && player.backBufferDurationMs != null
                ? player.backBufferDurationMs
                : 0;
        // 18000 ms is the cap used when only the live HLS profile applies. The stability plus
        // live HLS branch replaces it with 20000. Every other case replaces it with maxBufferMs.
        int cappedMaxBufferMs = LIVE_HLS_MAX_BUFFER_MS;

        // The stability profile replaces the configured values as well as the defaults. Only the
        // back buffer keeps its configured value.
        if (stabilityProfile) {
            maxBufferMs = LEGACY_WEAK_MAX_BUFFER_MS;
            bufferAfterRebufferMs = LEGACY_WEAK_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS;
            minBufferMs = LEGACY_WEAK_MIN_BUFFER_MS;
            bufferForPlaybackMs = LEGACY_WEAK_BUFFER_FOR_PLAYBACK_MS;
        }
        // Live HLS profiles cap the maximum buffer; otherwise the configured maximum is used.
        if (stabilityProfile && liveHlsProfile) {
            minBufferMs = LEGACY_WEAK_LIVE_HLS_MIN_BUFFER_MS;
            cappedMaxBufferMs = LEGACY_WEAK_LIVE_HLS_MAX_BUFFER_MS;
            bufferForPlaybackMs = LEGACY_WEAK_LIVE_HLS_BUFFER_FOR_PLAYBACK_MS;
            bufferAfterRebufferMs = LEGACY_WEAK_LIVE_HLS_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS;
        } else if (liveHlsProfile) {
            minBufferMs = LIVE_HLS_MIN_BUFFER_MS;
            bufferForPlaybackMs = LIVE_HLS_BUFFER_FOR_PLAYBACK_MS;
            bufferAfterRebufferMs = LIVE_HLS_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS;
        } else {
            cappedMaxBufferMs = maxBufferMs;
        }

        // Raising the minimum to at least both start thresholds, and then the maximum to at least
        // that minimum, keeps the settings ordered even for odd config values. For example, a
        // configured max of 5000 with the default min of 15000 yields max 15000.
        int resolvedMinBufferMs = Math.max(minBufferMs, Math.max(bufferForPlaybackMs, bufferAfterRebufferMs));
        int resolvedMaxBufferMs = Math.max(cappedMaxBufferMs, resolvedMinBufferMs);
        return new PlayerLoadControlSettings(
                resolvedMinBufferMs,
                resolvedMaxBufferMs,
                bufferForPlaybackMs,
                bufferAfterRebufferMs,
                backBufferMs);
    }

        /**
         * Shows the player-entry ad only when every gate passes and returns true only when the
         * overlay was handed the ad. A null config, or a config without features, does not block
         * ads. Once features exist, a showAds of null counts as off, because only Boolean.TRUE
         * passes.
         */
        private boolean tryShowPlayerEntryAd() {
                AppConfig cfg = appConfigRepository != null ? appConfigRepository.getConfig() : null;
                // For example, features present with showAds null skips the ad, while cfg null
                // shows it.
                if (cfg != null && cfg.features != null && !Boolean.TRUE.equals(cfg.features.showAds)) {
                        Log.d(TAG, "Ads: skip (features.showAds=false)");
                        return false;
                }
                // A blank or whitespace-only embed counts as no YouTube content.
                if (youtubeEmbed != null && !youtubeEmbed.trim().isEmpty()) {
                        Log.d(TAG, "Ads: skip (YouTube)");
                        return false;
                }
                if (adOverlayController == null) {
                        Log.d(TAG, "Ads: skip (no controller)");
                        return false;
                }
                if (paywallOverlay != null && paywallOverlay.getVisibility() == View.VISIBLE) {
                        Log.d(TAG, "Ads: skip (paywall visible)");
                        return false;
                }
                if (errorOverlay != null && errorOverlay.getVisibility() == View.VISIBLE) {
                        Log.d(TAG, "Ads: skip (error visible)");
                        return false;
                }
                // An entry ad is never shown once playback has really begun.
                if (hasPlaybackActuallyStarted()) {
                        Log.d(TAG, "Ads: skip (playback already started)");
                        return false;
                }
                AdManager adManager = AdManager.getInstance(getApplicationContext());
                AdManager.ResolvedAd resolved = adManager.resolve(this, "player_entry");
                // A null result and a disabled result are both treated as no fill.
                if (resolved == null || !resolved.enabled) {
                        Log.d(TAG, "Ads: no fill (player_entry)");
                        return false;
                }

                // The ad is recorded as shown before the overlay is asked to show it.
                adManager.markShown(this, "player_entry");
                Log.d(TAG, "Ads: showing player_entry"
                        + " hasHtml=" + (!TextUtils.isEmpty(resolved.html))
                        + " hasUrl=" + (!TextUtils.isEmpty(resolved.url))
                        + " timeoutMs=" + resolved.timeoutMs);
                // The close callback may arrive off the main thread, so the view model update is
                // posted to the UI thread. The callback is dropped if the activity is already
                // finishing or destroyed when it fires.
                adOverlayController.show(resolved, reason -> {
                        if (isDestroyed() || isFinishing()) return;
                        runOnUiThread(() -> {
                                Log.d(TAG, "Ads: player_entry closed reason=" + reason);
                                if (screenViewModel != null) {
                                        screenViewModel.onPlayerEntryAdFinished();
                                }
                        });
                });
                return true;
        }

    /**
     * Reads constrainedMemoryDevice, performanceProfile, mobileTouchUi, subscriptionManager and
     * screenViewModel, so those must be set before this runs. The two list views, the Telegram and
     * copy buttons and the installation ID view are used without null checks, so the layout must
     * contain them.
     */
    private void bindViews() {
        playerSurface = findViewById(R.id.player_surface);
        playerSurfaceView = findViewById(R.id.player_surface_view);
        playerBrandLogoView = findViewById(R.id.player_brand_logo);
        trialChip = findViewById(R.id.trial_chip);
        adminPostBannerView = findViewById(R.id.admin_post_banner);
        channelToast = findViewById(R.id.channel_toast);
        playerChannelOverlay = findViewById(R.id.player_channel_overlay);
        playerBrowserShell = findViewById(R.id.player_browser_shell);
        playerCountryPanel = findViewById(R.id.player_country_panel);
        playerChannelPanel = findViewById(R.id.player_channel_panel);
        playerCountryListView = findViewById(R.id.player_country_list);
        playerCountryOverlayTitle = findViewById(R.id.player_country_overlay_title);
        playerCountryOverlayHint = findViewById(R.id.player_country_overlay_hint);
        playerCountryOverlayAccent = findViewById(R.id.player_country_overlay_accent);
        playerChannelOverlayTitle = findViewById(R.id.player_channel_overlay_title);
        playerChannelOverlayHint = findViewById(R.id.player_channel_overlay_hint);
        playerChannelHeaderBlock = findViewById(R.id.player_channel_header_block);
        playerMobileOverlayActions = findViewById(R.id.player_mobile_overlay_actions);
        playerOverlayInstallationIdView = findViewById(R.id.player_overlay_installation_id);
        playerChannelSearchInput = findViewById(R.id.player_channel_search_input);
        playerChannelSearchStatus = findViewById(R.id.player_channel_search_status);
        playerChannelListView = findViewById(R.id.player_channel_list);
        playerMobileOpenChannelsButton = findViewById(R.id.player_mobile_open_channels_button);
        playerMobileBackToCategoriesButton = findViewById(R.id.player_mobile_back_to_categories_button);
        playerMobileCloseOverlayButton = findViewById(R.id.player_mobile_close_overlay_button);
        loadingOverlay = findViewById(R.id.player_loading_overlay);
        loadingSpinner = findViewById(R.id.player_loading_spinner);
        loadingTitle = findViewById(R.id.player_loading_title);
        loadingText = findViewById(R.id.player_loading_text);
        loadingCancelButton = findViewById(R.id.player_loading_cancel_button);
        if (loadingCancelButton != null) {
            loadingCancelButton.setOnClickListener(v -> {
                if (screenViewModel != null) {
                    screenViewModel.onCancelBlockingOperation();
                }
            });
        }
        errorOverlay = findViewById(R.id.player_error_overlay);
        errorTitleView = findViewById(R.id.player_error_title);
        errorMessageView = findViewById(R.id.player_error_message);
        errorHintView = findViewById(R.id.player_error_hint);
        paywallOverlay = findViewById(R.id.paywall_overlay);
        paywallLogoView = findViewById(R.id.paywall_logo);
        paywallTitle = findViewById(R.id.paywall_title);
        paywallSubtitle = findViewById(R.id.paywall_subtitle);
        paywallIdentifierLabel = findViewById(R.id.paywall_identifier_label);
        paywallIdentifier = findViewById(R.id.paywall_identifier);
        adOverlayRoot = findViewById(R.id.ad_overlay_root);
        adTitleView = findViewById(R.id.ad_title);
        adTimerView = findViewById(R.id.ad_timer);
        adWebViewHost = findViewById(R.id.ad_webview_host);
        paywallContactLabel = findViewById(R.id.paywall_contact_label);
        paywallContact = findViewById(R.id.paywall_contact);
        paywallState = findViewById(R.id.paywall_state);
        paywallQr = findViewById(R.id.paywall_qr);
        paywallPostButton = findViewById(R.id.paywall_post_button);
        paywallTelegramButton = findViewById(R.id.paywall_telegram_button);
        paywallCopyButton = findViewById(R.id.paywall_copy_button);
        // The toast starts hidden and fully transparent, so its first show begins from alpha 0.
        channelToastAnimOffsetPx = getResources().getDimension(R.dimen.player_channel_toast_anim_offset);
        if (channelToast != null) {
            channelToast.setVisibility(View.GONE);
            channelToast.setAlpha(0f);
        }

        if (playerSurface != null) {
            playerSurface.setOpaque(true);

            // Re-apply scaling only when the surface size actually changes.
            playerSurface.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                int w = right - left;
                int h = bottom - top;
                int oldW = oldRight - oldLeft;
                int oldH = oldBottom - oldTop;
                // A layout pass that keeps the same width and height does not rescale. For
                // example, 1920x1080 to 1920x1080 is skipped.
                if (w == oldW && h == oldH) return;
                applyVideoScale(currentVideoSize);
            });
        }

        if (playerSurfaceView != null) {
            // The SurfaceView starts hidden. Its listener uses the same size-change rule, so
            // whichever surface is visible rescales with currentVideoSize.
            playerSurfaceView.setVisibility(View.GONE);

            playerSurfaceView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                int w = right - left;
                int h = bottom - top;
                int oldW = oldRight - oldLeft;
                int oldH = oldBottom - oldTop;
                if (w == oldW && h == oldH) return;
                applyVideoScale(currentVideoSize);
            });
        }

        // On weak drawable profiles the content becomes solid black and the panels switch to their
        // weak background variants.
        if (shouldUseFlatWeakDrawables()) {
            View content = findViewById(android.R.id.content);
            if (content != null) {
                content.setBackgroundColor(0xFF000000);
            }
            if (playerBrowserShell != null) {
                playerBrowserShell.setBackgroundResource(R.drawable.bg_overlay_card_weak);
            }
            if (playerCountryPanel != null) {
                playerCountryPanel.setBackgroundResource(R.drawable.bg_panel_weak);
            }
            if (playerChannelPanel != null) {
                playerChannelPanel.setBackgroundResource(R.drawable.bg_panel_weak);
            }
            if (playerChannelHeaderBlock != null) {
                playerChannelHeaderBlock.setBackgroundResource(R.drawable.bg_header_block_weak);
            }
            if (playerCountryListView != null) {
                playerCountryListView.setBackgroundResource(R.drawable.bg_list_frame_weak);
            }
            if (playerChannelListView != null) {
                playerChannelListView.setBackgroundResource(R.drawable.bg_list_frame_weak);
            }
        }

        int itemSpacing = getResources().getDimensionPixelOffset(R.dimen.browse_list_item_spacing);
        // The lists count as constrained on a low-memory device or a weak performance tier. This
        // selects the smaller cache and recycled-pool sizes.
        boolean constrainedList = constrainedMemoryDevice
                || (performanceProfile != null && performanceProfile.isWeakTier());
        BrowseListViewConfigurer.configure(
                playerCountryListView,
                itemSpacing,
                BrowseListViewConfigurer.countryCacheSize(constrainedList),
                BrowseListViewConfigurer.countryRecycledSize(constrainedList));
        BrowseListViewConfigurer.configure(
                playerChannelListView,
                itemSpacing,
                BrowseListViewConfigurer.channelCacheSize(constrainedList),
                BrowseListViewConfigurer.channelRecycledSize(constrainedList));

        browserCountryAdapter = new CountryListAdapter(new CountryListAdapter.Listener() {
            @Override
            public void onCountryFocused(int position) {
                // A focus change that fails shouldDispatchBrowserSelectionChange leaves both
                // indices untouched. An accepted change resets the channel index to 0 for the new
                // country and defers the country selection through the handler instead of applying
                // it on every focus step. A row focused while the channel panel is active (the
                // grid's first layout on a remote focuses its first row) selects nothing.
                if (!browserCountriesFocused || !shouldDispatchBrowserSelectionChange(browserCountryIndex, position)) {
                    return;
                }
                browserCountryIndex = position;
                browserChannelIndex = 0;
                scheduleFocusedCountrySelection();
            }

            @Override
            public void onCountryPressed(int position) {
                // A press applies the selection immediately, so any deferred focus selection is
                // cancelled first. Otherwise it could fire afterwards with a stale index.
                handler.removeCallbacks(browserCountryFocusSelectionRunnable);
                browserCountryIndex = position;
                browserChannelIndex = 0;
                if (screenViewModel != null) {
                    screenViewModel.onCountrySelected(position);
                }
                setOverlayBrowseStep(BrowseStep.CHANNELS);
                overlaySearchNavigationActive = false;
                clearSearchFocusAndHideKeyboard();
                refreshBrowserOverlay();
            }

            @Override
            public void onCountryWrapRequest(int delta) {
                moveBrowserCountry(delta);
            }
        });

            browserChannelAdapter = new ChannelListAdapter(new ChannelListAdapter.Listener() {
            @Override
            public void onChannelFocused(int position) {
                // Unlike countries, channel focus selects immediately rather than through a
                // deferred runnable.
                if (shouldDispatchBrowserSelectionChange(browserChannelIndex, position)) {
                    browserChannelIndex = position;
                    if (screenViewModel != null) {
                        screenViewModel.onChannelSelected(position);
                    }
                }
            }

            @Override
            public void onChannelPressed(int position) {
                // A press always updates the index and re-selects, even for the current position,
                // before starting playback.
                browserChannelIndex = position;
                if (screenViewModel != null) {
                    screenViewModel.onChannelSelected(position);
                }
                playBrowserSelectedChannel();
            }

            @Override
            public void onChannelWrapRequest(int delta) {
                moveBrowserChannel(delta);
            }
        });

        playerCountryListView.setAdapter(browserCountryAdapter);
        playerChannelListView.setAdapter(browserChannelAdapter);
        // While either list scrolls, jank is labelled "player_overlay". On idle the label returns
        // to the player's current state.
        playerCountryListView.addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(androidx.recyclerview.widget.RecyclerView recyclerView, int newState) {
                if (uiJankTracker == null) return;
                if (newState == androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_IDLE) {
                    updatePlayerJankStateLabel();
                } else {
                    uiJankTracker.setStateLabel("player_overlay");
                }
            }
        });
        playerChannelListView.addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(androidx.recyclerview.widget.RecyclerView recyclerView, int newState) {
                if (uiJankTracker == null) return;
                if (newState == androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_IDLE) {
                    updatePlayerJankStateLabel();
                } else {
                    uiJankTracker.setStateLabel("player_overlay");
                }
            }
        });
                // Both adapters share one density mode, derived from touch UI and orientation.
                browserCountryAdapter.setDensityMode(resolveOverlayDensityMode());
                browserChannelAdapter.setDensityMode(resolveOverlayDensityMode());
        if (playerChannelSearchInput != null) {
            // The draft is seeded before the TextWatcher is attached, so this initial setText does
            // not echo back into onSearchDraftChanged.
            playerChannelSearchInput.setText(screenViewModel != null ? screenViewModel.getDraftQuery() : "");
            playerChannelSearchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // A null Editable is passed on as an empty query.
                    String query = s != null ? s.toString() : "";
                    if (screenViewModel != null) {
                        screenViewModel.onSearchDraftChanged(query);
                    }
                }
            });
            playerChannelSearchInput.setOnFocusChangeListener((v, hasFocus) -> {
                // Losing focus always clears the IME-visible flag, whatever hid the keyboard.
                if (!hasFocus) {
                    overlaySearchImeVisible = false;
                }
            });
            playerChannelSearchInput.setOnClickListener(v -> {
                // A tap on the field switches navigation into the search box before the keyboard
                // is requested.
                overlaySearchNavigationActive = true;
                playerChannelSearchInput.requestFocus();
                showSearchKeyboard();
            });
        }
        if (playerMobileOpenChannelsButton != null) {
            playerMobileOpenChannelsButton.setOnClickListener(v -> showChannelOverlay(true));
        }
        if (playerMobileBackToCategoriesButton != null) {
            playerMobileBackToCategoriesButton.setOnClickListener(v -> returnToCompactCategories());
        }
        if (playerMobileCloseOverlayButton != null) {
            playerMobileCloseOverlayButton.setOnClickListener(v -> hideChannelOverlay());
        }
        if (playerChannelOverlay != null) {
            playerChannelOverlay.setOnClickListener(v -> {
                // Tapping the backdrop dismisses the overlay only on the touch UI and only while
                // it is visible.
                if (mobileTouchUi && isChannelOverlayVisible()) {
                    hideChannelOverlay();
                }
            });
        }
        if (playerBrowserShell != null) {
            // Consume taps on the shell so they don't reach the overlay's dismiss handler.
            playerBrowserShell.setOnClickListener(v -> {
            });
        }

        if (paywallPostButton != null) {
            paywallPostButton.setOnClickListener(v -> openAdminPostUrl());
        }
        paywallTelegramButton.setOnClickListener(v -> openTelegramBot());
        paywallCopyButton.setOnClickListener(v -> copyInstallationId());
        // subscriptionManager and its config must be non-null here, because both are dereferenced
        // without a check.
        playerOverlayInstallationIdView.setText("ID • " + subscriptionManager.getConfig().installationId);

        youtubeWebViewHost = findViewById(R.id.youtube_webview_host);
    }

    private void restoreUiState(Bundle savedInstanceState) {
        if (savedInstanceState == null) return;
        // Saved indices are clamped to at least 0, and a missing key keeps the current value. No
        // upper bound is applied here.
        browserCountryIndex = Math.max(0, savedInstanceState.getInt(STATE_BROWSER_COUNTRY_INDEX, browserCountryIndex));
        browserChannelIndex = Math.max(0, savedInstanceState.getInt(STATE_BROWSER_CHANNEL_INDEX, browserChannelIndex));
        if (playerChannelSearchInput != null) {
            CharSequence currentText = playerChannelSearchInput.getText();
            // The text is only replaced when it differs from the draft. This avoids a redundant
            // watcher callback and keeps the cursor where it is. When the text is replaced, the
            // cursor moves to the end.
            if (!android.text.TextUtils.equals(currentText, screenViewModel != null ? screenViewModel.getDraftQuery() : "")) {
                playerChannelSearchInput.setText(screenViewModel != null ? screenViewModel.getDraftQuery() : "");
                playerChannelSearchInput.setSelection(playerChannelSearchInput.getText().length());
            }
        }
        // The overlay step and visibility are restored only for the touch UI. On TV the current
        // step is kept.
        if (!mobileTouchUi) return;
        String stepName = savedInstanceState.getString(STATE_OVERLAY_STEP, BrowseStep.CATEGORIES.name());
        // An unknown or renamed step name falls back to CATEGORIES instead of throwing.
        try {
            overlayBrowseStep = BrowseStep.valueOf(stepName);
        } catch (IllegalArgumentException ignored) {
            overlayBrowseStep = BrowseStep.CATEGORIES;
        }
        restoreOverlayVisible = savedInstanceState.getBoolean(STATE_OVERLAY_VISIBLE, false);
        // The restored visibility is not applied here. The flag marks it for a later step.
        restoreOverlayStatePending = true;
    }

    /**
     * Non-touch UI always gets TV density. On touch, only landscape maps to MOBILE_LANDSCAPE, and
     * portrait or undefined orientation maps to MOBILE.
     */
    private BrowseDensityMode resolveOverlayDensityMode() {
        if (!mobileTouchUi) {
            return BrowseDensityMode.TV;
        }
        android.content.res.Configuration configuration = getResources().getConfiguration();
        return configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
                ? BrowseDensityMode.MOBILE_LANDSCAPE
                : BrowseDensityMode.MOBILE;
    }

    /**
     * True on the mobile touch UI in every density mode except MOBILE_LANDSCAPE, including a null
     * mode. This is the two-step overlay where categories and channels are shown one at a time.
     */
    private boolean shouldUseCompactMobileOverlay(@Nullable BrowseDensityMode mode) {
        return mobileTouchUi
                && mode != BrowseDensityMode.MOBILE_LANDSCAPE;
    }

    private void applyPlayerMobileChromeLayout() {
        BrowseDensityMode currentMode = resolveOverlayDensityMode();
        overlayDensityMode = currentMode;
        if (browserCountryAdapter != null) {
            browserCountryAdapter.setDensityMode(currentMode);
        }
        if (browserChannelAdapter != null) {
            browserChannelAdapter.setDensityMode(overlayDensityMode);
        }
        boolean shouldShowMobileChrome = mobileTouchUi;
        // "Compact" chrome here means landscape sizing. It is separate from the two-step overlay
        // chosen by shouldUseCompactMobileOverlay.
        boolean compactMobileChrome = overlayDensityMode == BrowseDensityMode.MOBILE_LANDSCAPE;

        if (playerMobileOpenChannelsButton != null) {
            playerMobileOpenChannelsButton.setVisibility(shouldShowMobileOverlayTrigger() ? View.VISIBLE : View.GONE);
            playerMobileOpenChannelsButton.setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,
                    compactMobileChrome ? 12.5f : 14f
            );
            playerMobileOpenChannelsButton.setPadding(
                    dpToPx(compactMobileChrome ? 14 : 16),
                    dpToPx(compactMobileChrome ? 8 : 10),
                    dpToPx(compactMobileChrome ? 14 : 16),
                    dpToPx(compactMobileChrome ? 8 : 10)
            );
        }

        if (playerMobileOverlayActions != null) {
            playerMobileOverlayActions.setVisibility(
                    shouldShowMobileChrome && isChannelOverlayVisible() ? View.VISIBLE : View.GONE
            );
        }

        if (playerMobileBackToCategoriesButton != null) {
            // The back button exists only in the two-step overlay while its channel step is shown.
            boolean showBackToCategories = shouldUseCompactMobileOverlay(overlayDensityMode)
                    && overlayBrowseStep == BrowseStep.CHANNELS;
            playerMobileBackToCategoriesButton.setVisibility(showBackToCategories ? View.VISIBLE : View.GONE);
            playerMobileBackToCategoriesButton.setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,
                    compactMobileChrome ? 12f : 13f
            );
            if (playerMobileCloseOverlayButton != null) {
                ViewGroup.MarginLayoutParams lp =
                        (ViewGroup.MarginLayoutParams) playerMobileCloseOverlayButton.getLayoutParams();
                if (lp != null) {
                    // The close button gets an 8 dp gap only when the back button sits beside it.
                    lp.setMarginStart(
                            showBackToCategories ? dpToPx(8) : 0
                    );
                    playerMobileCloseOverlayButton.setLayoutParams(lp);
                }
            }
        }

        if (playerMobileCloseOverlayButton != null) {
            playerMobileCloseOverlayButton.setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,
                    compactMobileChrome ? 12f : 13f
            );
        }

        if (playerChannelHeaderBlock != null) {
            // Header padding in dp (horizontal/vertical) is 10/8 on mobile landscape, 12/10 on
            // other mobile layouts and 14/12 otherwise.
            int headerHorizontalPadding = dpToPx(shouldShowMobileChrome ? (compactMobileChrome ? 10 : 12) : 14);
            int headerVerticalPadding = dpToPx(shouldShowMobileChrome ? (compactMobileChrome ? 8 : 10) : 12);
            playerChannelHeaderBlock.setPadding(
                    headerHorizontalPadding,
                    headerVerticalPadding,
                    headerHorizontalPadding,
                    headerVerticalPadding
            );
        }
    }

    /**
     * The channels button is hidden while the overlay itself or any paywall, error, loading or ad
     * layer is on screen.
     */
    private boolean shouldShowMobileOverlayTrigger() {
        if (!mobileTouchUi || isChannelOverlayVisible()) {
            return false;
        }
        if (paywallOverlay != null && paywallOverlay.getVisibility() == View.VISIBLE) {
            return false;
        }
        if (errorOverlay != null && errorOverlay.getVisibility() == View.VISIBLE) {
            return false;
        }
        if (loadingOverlay != null && loadingOverlay.getVisibility() == View.VISIBLE) {
            return false;
        }
        return adOverlayController == null || !adOverlayController.isVisible();
    }

    private boolean shouldUseFlatWeakDrawables() {
        return constrainedMemoryDevice
                || (performanceProfile != null && performanceProfile.getUseFlatWeakDrawables());
    }

    private void setOverlayBrowseStep(@Nullable BrowseStep step) {
        // A null step falls back to CATEGORIES. Country focus always follows the step.
        overlayBrowseStep = step == null ? BrowseStep.CATEGORIES : step;
        browserCountriesFocused = overlayBrowseStep == BrowseStep.CATEGORIES;
    }

    private void restoreOverlayStateIfNeeded() {
        // This runs once per pending restore, and only on the mobile touch UI. On TV the pending
        // flag stays set.
        if (!restoreOverlayStatePending || !mobileTouchUi) {
            return;
        }
        restoreOverlayStatePending = false;
        // Clamp into [0, size - 1]. For example, with 5 countries, index 9 becomes 4. With an
        // empty list the index becomes 0, selectedScope is null and the search scope is reset to
        // "".
        browserCountryIndex = Math.max(
                0,
                Math.min(browserCountryIndex, Math.max(availableCountries.size() - 1, 0))
        );
        // Re-applying the current step re-syncs browserCountriesFocused with it.
        setOverlayBrowseStep(overlayBrowseStep);
        CountryRowModel selectedScope = browserCountryIndex >= 0 && browserCountryIndex < availableCountries.size()
                ? availableCountries.get(browserCountryIndex)
                : null;
        applySearchScope(selectedScope != null ? selectedScope.getCode() : "", false);
        syncSearchInputText();
        if (restoreOverlayVisible) {
            showChannelOverlay(true, overlayBrowseStep, false);
        } else {
            // showChannelOverlay is not called on this path, so the compact flag is computed here
            // before the overlay is refreshed and hidden.
            compactChannelOverlay = shouldUseCompactMobileOverlay(resolveOverlayDensityMode());
            refreshBrowserOverlay();
            hideChannelOverlay();
        }
        restoreOverlayVisible = false;
    }

    private void updateAdminPostBanner(@Nullable String text, @Nullable String url, @Nullable String buttonLabel) {
        if (adminPostBannerView == null) {
            return;
        }
        AppConfig appConfig = appConfigRepository != null ? appConfigRepository.getConfig() : null;
        // The banner is suppressed only when a loaded config says so. A missing config or missing
        // features block leaves it enabled. The cached last* values are left as they were.
        if (appConfig != null && appConfig.features != null &&
                !Boolean.TRUE.equals(appConfig.features.showAdminBanner)) {
            // Any running animation is cancelled first, so it cannot overwrite the alpha and
            // translation reset that follows.
            adminPostBannerView.animate().cancel();
            adminPostBannerView.setText("");
            adminPostBannerView.setAction("", null);
            adminPostBannerView.setAlpha(1f);
            adminPostBannerView.setTranslationY(0f);
            adminPostBannerView.setVisibility(View.GONE);
            return;
        }

        String normalizedMessage = text == null ? "" : text.trim();
        String normalizedUrl = url == null ? "" : url.trim();
        String normalizedButtonLabel = buttonLabel == null ? "" : buttonLabel.trim();
        // A banner shows with a message, a URL or both. With only a URL, that URL is used as the
        // text below.
        boolean shouldShow = !TextUtils.isEmpty(normalizedMessage) || !TextUtils.isEmpty(normalizedUrl);
        boolean wasVisible = adminPostBannerView.getVisibility() == View.VISIBLE;
        boolean sameUrl = TextUtils.equals(lastAdminPostUrl, normalizedUrl);
        boolean sameButtonLabel = TextUtils.equals(lastAdminPostButtonLabel, normalizedButtonLabel);
        // Nothing to do when the same banner is already on screen.
        if (shouldShow && TextUtils.equals(lastAdminPostText, normalizedMessage)
                && sameUrl && sameButtonLabel && wasVisible) {
            return;
        }
        lastAdminPostText = shouldShow ? normalizedMessage : null;
        lastAdminPostUrl = TextUtils.isEmpty(normalizedUrl) ? null : normalizedUrl;
        lastAdminPostButtonLabel = TextUtils.isEmpty(normalizedButtonLabel) ? null : normalizedButtonLabel;
        adminPostBannerView.animate().cancel();
        adminPostBannerView.setAlpha(1f);
        adminPostBannerView.setTranslationY(0f);
        // The button label falls back to the URL. The click handler is only attached when there is
        // a URL.
        String actionText = normalizedButtonLabel.isEmpty() ? normalizedUrl : normalizedButtonLabel;
        adminPostBannerView.setAction(
                actionText,
                TextUtils.isEmpty(normalizedUrl) ? null : view -> openAdminPostUrl()
        );

        if (!shouldShow) {
            adminPostBannerView.setText("");
            adminPostBannerView.setAction("", null);
            adminPostBannerView.setAlpha(1f);
            adminPostBannerView.setTranslationY(0f);
            adminPostBannerView.setVisibility(View.GONE);
            return;
        }
        adminPostBannerView.setVisibility(View.VISIBLE);
        adminPostBannerView.setText(normalizedMessage.isEmpty() ? normalizedUrl : normalizedMessage);
        bringPlayerOverlaysToFront();

        // On TV, focus moves to the action only when the banner newly appears or its action
        // changed. Repeated updates do not steal focus from the player.
        if (tvUi && adminPostBannerView.hasAction()
                && (!wasVisible || !sameUrl || !sameButtonLabel)) {
            adminPostBannerView.requestActionFocus();
        }
        // An impression is reported on every update that reaches this point with an action.
        if (subscriptionManager != null && adminPostBannerView.hasAction()) {
            subscriptionManager.reportPostImpression("android_player_banner");
        }
    }

    private void readIntent() {
        channelId = getIntent().getStringExtra("channelId");
        channelName = getIntent().getStringExtra("channelName");
        streamUrl = getIntent().getStringExtra("streamUrl");
        youtubeEmbed = getIntent().getStringExtra("youtubeEmbed");
        countryCode = getIntent().getStringExtra("countryCode");
        listCode = getIntent().getStringExtra("listCode");
        // An empty or missing listCode falls back to countryCode, which may itself be null.
        if (TextUtils.isEmpty(listCode)) {
            listCode = countryCode;
        }
    }

    /**
     * TV hides both system bars with sticky immersive mode. The mobile variant below only lays
     * content out behind the bars and leaves them visible.
     */
    private void applyTvWindowMode() {
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN);

        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);
    }

    private void applyMobileWindowMode() {
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);
    }

    private void applyWindowMode() {
        if (tvUi) {
            applyTvWindowMode();
            return;
        }
        applyMobileWindowMode();
    }

    private void maybeWarnCleartextStream() {
        // The warning is logged at most once per activity instance. The prefix check is
        // case-sensitive.
        if (!cleartextWarningShown
                && streamUrl != null
                && streamUrl.startsWith("http://")) {
            cleartextWarningShown = true;
            Log.w(TAG, "Opening cleartext HTTP stream: " + streamUrl);
        }
    }

    private void setupTouchGestures() {
        if (tvUi) {
            return;
        }
        if (!mobileTouchUi || (playerSurface == null && playerSurfaceView == null)) {
            return;
        }

        // Both thresholds scale with density. For example, at 2.0 a fling must cover 144 px and
        // move at 1500 px/s or faster.
        float thresholdPx = 72f * displayDensity;
        float velocityPx = 750f * displayDensity;

        gestureDetector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown claims the gesture from its first event, so the later
                // events that a fling needs are delivered.
                return true;
            }

            @Override
            public boolean onFling(
                MotionEvent e1,
                MotionEvent e2,
                float velocityX,
                float velocityY
            ) {
                if (paywallOverlay != null && paywallOverlay.getVisibility() == View.VISIBLE) {
                    return false;
                }
                if (adOverlayController != null && adOverlayController.isVisible()) {
                    return false;
                }
                if (isChannelOverlayVisible()) {
                    return false;
                }
                if (e1 == null || e2 == null) {
                    return false;
                }

                long now = System.currentTimeMillis();
                // This is the same debounce used in dispatchTouchEvent. One physical swipe must
                // not both open the overlay and toggle a favorite.
                if (now - lastSwipeAtMs < 450L) {
                    return false;
                }

                float deltaX = e2.getX() - e1.getX();
                float deltaY = e2.getY() - e1.getY();
                float absDx = Math.abs(deltaX);
                float absDy = Math.abs(deltaY);

                if (absDx > absDy) {
                    if (absDx < thresholdPx || Math.abs(velocityX) < velocityPx) {
                        return false;
                    }
                    if (deltaX > 0) {
                        showChannelOverlay(true);
                    } else {
                        toggleFavoriteForCurrentChannel();
                    }
                    lastSwipeAtMs = now;
                    return true;
                }

                if (absDy < thresholdPx || Math.abs(velocityY) < velocityPx) {
                    return false;
                }
                // An upward swipe (negative deltaY) moves to the previous channel, and a downward
                // one to the next.
                if (deltaY < 0) {
                    switchChannel(-1);
                } else {
                    switchChannel(1);
                }

                lastSwipeAtMs = now;
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }
        });

        attachPlaybackTouchTarget(playerSurface);
        attachPlaybackTouchTarget(playerSurfaceView);
        if (playerChannelOverlay != null) {
            GestureDetectorCompat overlayGestureDetector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onFling(
                    MotionEvent e1,
                    MotionEvent e2,
                    float velocityX,
                    float velocityY
                ) {
                    // Overlay flings only act in the compact two-step overlay. They share the
                    // 450 ms window of dispatchTouchEvent, so one swipe acts once.
                    if (!isChannelOverlayVisible() || !compactChannelOverlay) {
                        return false;
                    }
                    if (System.currentTimeMillis() - lastSwipeAtMs < 450L) {
                        return false;
                    }
                    if (e1 == null || e2 == null) {
                        return false;
                    }

                    float deltaX = e2.getX() - e1.getX();
                    float deltaY = e2.getY() - e1.getY();
                    float absDx = Math.abs(deltaX);
                    float absDy = Math.abs(deltaY);
                    if (absDx < thresholdPx || Math.abs(velocityX) < velocityPx) {
                        return false;
                    }
                    if (absDx <= absDy) {
                        return false;
                    }

                    if (deltaX > 0) {
                        if (overlayBrowseStep != BrowseStep.CATEGORIES) {
                            setOverlayBrowseStep(BrowseStep.CATEGORIES);
                            refreshBrowserOverlayChromeOnly();
                        }
                    } else {
                        if (overlayBrowseStep == BrowseStep.CHANNELS) {
                            toggleFavoriteForBrowserSelectedChannel();
                        } else {
                            setOverlayBrowseStep(BrowseStep.CHANNELS);
                            refreshBrowserOverlayChromeOnly();
                        }
                    }
                    return true;
                }
            });

            playerChannelOverlay.setOnTouchListener((v, event) -> {
                overlayGestureDetector.onTouchEvent(event);
                // The detector only observes. Returning false leaves scrolling and clicks in the
                // overlay lists to their own views.
                return false;
            });
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mobileTouchUi && event != null) {
            if (adOverlayController != null && adOverlayController.isVisible()) {
                return super.dispatchTouchEvent(event);
            }
            if (paywallOverlay != null && paywallOverlay.getVisibility() == View.VISIBLE) {
                return super.dispatchTouchEvent(event);
            }

            float thresholdPx = swipeMinDistancePx;
            // The swipe logic only observes. Every event still reaches super below, so buttons and
            // lists keep working after a swipe has been acted on.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    swipeTracking = true;
                    swipeDownX = event.getX();
                    swipeDownY = event.getY();
                    swipeDownAtMs = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_UP:
                // CANCEL ends tracking like UP. A gesture that a child cancels still counts as a
                // swipe if it travelled far enough.
                case MotionEvent.ACTION_CANCEL:
                    if (!swipeTracking) {
                        break;
                    }
                    swipeTracking = false;
                    float deltaX = event.getX() - swipeDownX;
                    float deltaY = event.getY() - swipeDownY;
                    float absDx = Math.abs(deltaX);
                    float absDy = Math.abs(deltaY);
                    // Only horizontal swipes are handled here, past swipeMinDistancePx (72 dp once
                    // the display metrics are read, the surface fling's distance too).
                    if (absDx > thresholdPx && absDx > absDy) {
                        long now = System.currentTimeMillis();
                        // This 450 ms window is shared with the surface onFling. This handler runs
                        // before super dispatches the UP, so when both see the same horizontal
                        // swipe, the stamp set below makes onFling skip it.
                        if (now - lastSwipeAtMs >= 450L) {
                            if (deltaX > 0) {
                                if (isChannelOverlayVisible()) {
                                    if (compactChannelOverlay) {
                                        setOverlayBrowseStep(BrowseStep.CATEGORIES);
                                        refreshBrowserOverlayChromeOnly();
                                    }
                                } else {
                                    showChannelOverlay(true);
                                }
                            } else {
                                if (isChannelOverlayVisible()
                                        && compactChannelOverlay
                                        && overlayBrowseStep == BrowseStep.CATEGORIES) {
                                    setOverlayBrowseStep(BrowseStep.CHANNELS);
                                    refreshBrowserOverlayChromeOnly();
                                } else if (isChannelOverlayVisible()
                                        && compactChannelOverlay
                                        && overlayBrowseStep == BrowseStep.CHANNELS) {
                                    toggleFavoriteForBrowserSelectedChannel();
                                } else {
                                    toggleFavoriteForCurrentChannel();
                                }
                            }
                            lastSwipeAtMs = now;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    private void toggleFavoriteForCurrentChannel() {
        // currentChannelIndex is -1 when no channel is selected. It and any out-of-range index
        // resolve to null, and the toggle then does nothing.
        ChannelRowModel current = currentChannelIndex >= 0 && currentChannelIndex < countryChannels.size()
                ? countryChannels.get(currentChannelIndex)
                : null;
        toggleFavoriteForChannel(current);
    }

    private void toggleFavoriteForBrowserSelectedChannel() {
        ChannelRowModel selected = browserChannelIndex >= 0 && browserChannelIndex < browserChannels.size()
                ? browserChannels.get(browserChannelIndex)
                : null;
        toggleFavoriteForChannel(selected);
    }

    private void toggleFavoriteForChannel(@Nullable ChannelRowModel channel) {
        // Placeholder rows have no favorite state and are ignored.
        if (favoritesManager == null || channel == null || channel.isPlaceholder()) {
            return;
        }
        String key = channel.getIdentityKey();
        boolean added = !favoritesManager.isFavorite(key);
        if (screenViewModel != null) {
            if (added) {
                screenViewModel.addFavorite(key);
            } else {
                screenViewModel.removeFavorite(key);
            }
        } else {
            favoritesManager.toggleFavorite(key);
        }
        // With a view model, the toast uses the state computed before the change. Without one, it
        // reads the manager again after toggling.
        Toast.makeText(
            this,
            (screenViewModel != null ? added : favoritesManager.isFavorite(key))
                ? resolveRemoteText("toast.favoriteAdded", "★ Added to favorites")
                : resolveRemoteText("toast.favoriteRemoved", "☆ Removed from favorites"),
            Toast.LENGTH_SHORT
        ).show();
    }

    private void initializePlayer() {
        int profile = getStreamStartupProfile(streamUrl);
        // Bit 1 of the startup profile forces the software decoder; weak devices drop it.
        if (weakStreamingDevice && (profile & STREAM_PROFILE_PREFER_SOFTWARE) != 0) {
            // The flag is dropped both from the local copy and through
            // clearStreamStartupProfileFlag for this stream URL.
            profile &= ~STREAM_PROFILE_PREFER_SOFTWARE;
            clearStreamStartupProfileFlag(streamUrl, STREAM_PROFILE_PREFER_SOFTWARE);
        }
        softwareDecoderForced = (profile & STREAM_PROFILE_PREFER_SOFTWARE) != 0;
        initializePlayer(softwareDecoderForced);
    }

    @OptIn(markerClass = UnstableApi.class)
    private void initializePlayer(boolean preferSoftwareDecoder) {
        AppConfig config = appConfigRepository != null ? appConfigRepository.getConfig() : null;
        AppConfig.Player playerConfig = config != null ? config.player : null;
        latestPlayerConfigFingerprint = buildPlayerConfigFingerprint(playerConfig);
        ultraLowCacheMode = playerConfig != null && Boolean.TRUE.equals(playerConfig.ultraLowCacheMode);
        // A weak streaming device with low RAM is forced into ultra-low cache mode even when the
        // config leaves it off.
        if (!ultraLowCacheMode && weakStreamingDevice && isLowRamDevice()) {
            ultraLowCacheMode = true;
        }
        boolean isProblematicDevice = DeviceCompatibility.isKnownProblematicDecoderDevice();
        // The normalized URL decides the HLS-like guess, which feeds both the load-control
        // settings and the byte target.
        String normalizedForSource = PlaybackSessionController.normalizeStreamUrlForSourceGuessing(streamUrl);
        boolean looksLikeHlsSource = PlaybackSessionController.looksLikeHlsSource(normalizedForSource);
        PlayerLoadControlSettings loadControlSettings = resolvePlayerLoadControlSettings(
                playerConfig,
                weakStreamingDevice,
                looksLikeHlsSource
        );

        initialBitrateEstimate = playerConfig != null && playerConfig.initialBitrateEstimate != null
                ? playerConfig.initialBitrateEstimate
                : INITIAL_BITRATE_ESTIMATE;
        initialMaxVideoBitrate = playerConfig != null && playerConfig.initialMaxVideoBitrate != null
                ? playerConfig.initialMaxVideoBitrate
                : INITIAL_MAX_VIDEO_BITRATE;
        networkSlowThresholdBps = playerConfig != null && playerConfig.networkSlowThresholdBps != null
                ? playerConfig.networkSlowThresholdBps
                : NETWORK_SLOW_THRESHOLD_BPS;
        networkFastThresholdBps = playerConfig != null && playerConfig.networkFastThresholdBps != null
                ? playerConfig.networkFastThresholdBps
                : NETWORK_FAST_THRESHOLD_BPS;
        slowMaxVideoBitrate = playerConfig != null && playerConfig.slowMaxVideoBitrate != null
                ? playerConfig.slowMaxVideoBitrate
                : 800000;
        mediumMaxVideoBitrate = playerConfig != null && playerConfig.mediumMaxVideoBitrate != null
                ? playerConfig.mediumMaxVideoBitrate
                : 1500000;
        fastMaxVideoBitrate = playerConfig != null && playerConfig.fastMaxVideoBitrate != null
                ? playerConfig.fastMaxVideoBitrate
                : 3000000;
        // Timeouts are in seconds, with defaults of 8 for connect and 25 for read.
        int connectTimeoutSec = playerConfig != null && playerConfig.connectTimeoutSec != null
                ? playerConfig.connectTimeoutSec
                : 8;
        int readTimeoutSec = playerConfig != null && playerConfig.readTimeoutSec != null
                ? playerConfig.readTimeoutSec
                : 25;
        // Defaults to true. Only an explicit false in the config turns it off.
        disableSoftwareFallbackWithoutDecoderError = playerConfig == null
                || playerConfig.disableSoftwareFallbackWithoutDecoderError == null
                || Boolean.TRUE.equals(playerConfig.disableSoftwareFallbackWithoutDecoderError);
        activeRebufferOverlayDelayMs = resolveRebufferOverlayDelayMs(weakStreamingDevice, playerConfig);
        activeAdjacentPrewarmDelayMs = resolveAdjacentPrewarmDelayMs(weakStreamingDevice, playerConfig);
        activeFirstFrameWatchdogTimeoutMs = resolveFirstFrameWatchdogTimeoutMs(weakStreamingDevice, playerConfig);

        // The weak-device caps use Math.min, so config can lower these values but never raise them
        // past the caps. Example: a configured fastMaxVideoBitrate of 3000000 becomes 900000.
        if (weakStreamingDevice) {
            initialBitrateEstimate = Math.min(initialBitrateEstimate, LEGACY_WEAK_INITIAL_BITRATE_ESTIMATE);
            initialMaxVideoBitrate = Math.min(initialMaxVideoBitrate, WEAK_STARTUP_MAX_VIDEO_BITRATE);
            networkSlowThresholdBps = Math.min(networkSlowThresholdBps, LEGACY_WEAK_NETWORK_SLOW_THRESHOLD_BPS);
            networkFastThresholdBps = Math.min(networkFastThresholdBps, LEGACY_WEAK_NETWORK_FAST_THRESHOLD_BPS);
            // The min calls can push the fast threshold below the slow one (config fast 400000,
            // slow capped to 550000). Raising fast to slow keeps fast >= slow.
            if (networkFastThresholdBps < networkSlowThresholdBps) {
                networkFastThresholdBps = networkSlowThresholdBps;
            }
            slowMaxVideoBitrate = Math.min(slowMaxVideoBitrate, WEAK_SLOW_MAX_VIDEO_BITRATE);
            mediumMaxVideoBitrate = Math.min(mediumMaxVideoBitrate, WEAK_MEDIUM_MAX_VIDEO_BITRATE);
            fastMaxVideoBitrate = Math.min(fastMaxVideoBitrate, WEAK_FAST_MAX_VIDEO_BITRATE);
            // Timeouts are only lengthened here, to at least 10 s connect and 30 s read.
            connectTimeoutSec = Math.max(connectTimeoutSec, 10);
            readTimeoutSec = Math.max(readTimeoutSec, 30);
        }
        // This runs after the weak-device caps, so on a weak, ultra-low device the lower cap of
        // each pair wins. Example: startup max min(850000, 900000) = 850000, fast max min(900000,
        // 750000) = 750000.
        if (ultraLowCacheMode) {
            initialBitrateEstimate = Math.min(initialBitrateEstimate, ULTRA_LOW_INITIAL_BITRATE_ESTIMATE);
            initialMaxVideoBitrate = Math.min(initialMaxVideoBitrate, ULTRA_STARTUP_MAX_VIDEO_BITRATE);
            networkSlowThresholdBps = Math.min(networkSlowThresholdBps, ULTRA_LOW_NETWORK_SLOW_THRESHOLD_BPS);
            networkFastThresholdBps = Math.min(networkFastThresholdBps, ULTRA_LOW_NETWORK_FAST_THRESHOLD_BPS);
            if (networkFastThresholdBps < networkSlowThresholdBps) {
                networkFastThresholdBps = networkSlowThresholdBps;
            }
            slowMaxVideoBitrate = Math.min(slowMaxVideoBitrate, ULTRA_SLOW_MAX_VIDEO_BITRATE);
            mediumMaxVideoBitrate = Math.min(mediumMaxVideoBitrate, ULTRA_MEDIUM_MAX_VIDEO_BITRATE);
            fastMaxVideoBitrate = Math.min(fastMaxVideoBitrate, ULTRA_FAST_MAX_VIDEO_BITRATE);
        }
        int targetBufferBytes = resolveTargetBufferBytes(
                playerConfig,
                weakStreamingDevice,
                looksLikeHlsSource,
                constrainedMemoryDevice
        );

        // With time prioritized, minBufferMs is still buffered when the byte target is already
        // reached. The back buffer is not snapped to a keyframe.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        loadControlSettings.minBufferMs,
                        loadControlSettings.maxBufferMs,
                        loadControlSettings.bufferForPlaybackMs,
                        loadControlSettings.bufferForPlaybackAfterRebufferMs
                )
                .setBackBuffer(loadControlSettings.backBufferDurationMs, false)
                .setTargetBufferBytes(targetBufferBytes)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();

        bandwidthMeter = new DefaultBandwidthMeter.Builder(this)
                .setInitialBitrateEstimate(initialBitrateEstimate)
                .build();
        // The new meter has no samples yet, so the flag is cleared before its listener can set it.
        hasMeasuredBandwidth = false;
        // Events are delivered on the main-looper handler, so the fields below are written on the
        // main thread. Non-positive estimates are ignored.
        bandwidthMeter.addEventListener(handler, (elapsedMs, bytesTransferred, bitrateEstimate) -> {
            if (bitrateEstimate <= 0) {
                return;
            }
            // This is set before the early-sample check, so a deferred sample still counts as
            // measured even though no profile is applied.
            hasMeasuredBandwidth = true;
            if (shouldDeferEarlyNetworkProfileSample(elapsedMs, bytesTransferred, bitrateEstimate)) {
                return;
            }
            applyNetworkProfile(bitrateEstimate);
        });

        trackSelector = new DefaultTrackSelector(this, new AdaptiveTrackSelection.Factory());
        // Before any transfer, the meter reports the initial estimate set above, so startup
        // selection uses that value.
        trackSelector.setParameters(buildTrackSelectorParameters(
                trackSelector.buildUponParameters(),
                initialMaxVideoBitrate,
                false,
                bandwidthMeter.getBitrateEstimate()
        ));
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true)
                .setMediaCodecSelector(buildMediaCodecSelector(preferSoftwareDecoder))
                .setExtensionRendererMode(weakStreamingDevice
                        ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
                        : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);

        // The previous player and HTTP clients are torn down before new ones are built. This keeps
        // a repeated initialization from holding two of each.
        releaseExoPlayer();
        closeHttpClient(sharedHttpClient);
        sharedHttpClient = null;
        closeHttpClient(youtubePlaybackHttpClient);
        youtubePlaybackHttpClient = null;
        playbackDataSourceFactory = null;
        youtubePlaybackDataSourceFactory = null;

        File cacheDir = new File(getCacheDir(), "player-http-cache");
        if (!cacheDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            cacheDir.mkdirs();
        }
        // Pruning runs on the warmup executor, off the main thread. It runs even if mkdirs above
        // did not succeed.
        if (ultraLowCacheMode) {
            getWarmupExecutor().execute(() -> maybePruneUltraLowHttpCache(cacheDir));
        }
        OkHttpClient.Builder playbackClientBuilder = HttpClientFactory.newStreamingBuilder(
                connectTimeoutSec,
                readTimeoutSec
        );
        // header() replaces any existing value, so every request goes out with these five headers,
        // whatever the data source set.
        sharedHttpClient = playbackClientBuilder
                .addInterceptor(chain -> {
                    Request req = chain.request().newBuilder()
                            .header("User-Agent", DEFAULT_BROWSER_USER_AGENT)
                            .header("Referer", DEFAULT_BROWSER_REFERER)
                            .header("Origin", DEFAULT_BROWSER_ORIGIN)
                            .header("Accept", "*/*")
                            .header("Accept-Language", "en-US,en;q=0.9,ru;q=0.8")
                            .build();
                    return chain.proceed(req);
                })
                .build();

        // Both factories report to the same meter, so playback and YouTube transfers feed one
        // bitrate estimate.
        playbackDataSourceFactory = new OkHttpDataSource.Factory(sharedHttpClient)
                .setUserAgent(DEFAULT_BROWSER_USER_AGENT)
                .setTransferListener(bandwidthMeter);
        youtubePlaybackHttpClient = buildYoutubePlaybackHttpClient(connectTimeoutSec, readTimeoutSec);
        youtubePlaybackDataSourceFactory = new OkHttpDataSource.Factory(youtubePlaybackHttpClient)
                .setUserAgent(DEFAULT_BROWSER_USER_AGENT)
                .setTransferListener(bandwidthMeter);

        exoPlayer = new ExoPlayer.Builder(this, renderersFactory)
                .setBandwidthMeter(bandwidthMeter)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .build();
        // This is set only after the player is built. If construction throws, the applied
        // fingerprint keeps its previous value.
        appliedPlayerConfigFingerprint = latestPlayerConfigFingerprint;
        Log.d(TAG, "Player init mode="
                + (preferSoftwareDecoder ? "software-preferred" : "hardware-first")
                + " problematicDevice=" + isProblematicDevice
                + " weakStreaming=" + weakStreamingDevice
                + " constrainedMemory=" + constrainedMemoryDevice
                + " ultraLowCache=" + ultraLowCacheMode
                + " amlogicLike=" + DeviceCompatibility.isLikelyAmlogicLikeDevice()
                + " avoidSurfaceView=" + avoidSurfaceViewOutput
                + " liveHlsLike=" + looksLikeHlsSource
                + " targetBufferBytes=" + targetBufferBytes
                + " weakRebufferDelayMs=" + activeRebufferOverlayDelayMs
                + " weakPrewarmDelayMs=" + activeAdjacentPrewarmDelayMs
                + " weakWatchdogMs=" + activeFirstFrameWatchdogTimeoutMs
                + " playerConfigFingerprint=" + appliedPlayerConfigFingerprint
                + " surface=" + (surfaceViewFallbackActive ? "surfaceview" : "textureview"));
        // Video fills the view and is cropped rather than letterboxed.
        exoPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        attachPlayerVideoOutput();

        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // Before the first frame, buffering shows the pending start-up message. Only after
                // it do the rebuffer overlay, the recovery and the quality clamp apply.
                if (playbackState == Player.STATE_BUFFERING) {
                    Log.d(TAG, "Playback buffering for " + channelName);
                    onPlaybackBufferingStarted();
                    // The stall check is dropped while buffering. It is scheduled again on READY,
                    // but only once a frame has been rendered.
                    cancelPlaybackStallCheck();
                    if (firstFrameRenderedForCurrentItem) {
                        maybeClampQualityOnRepeatedRebuffers();
                    }
                    if (firstFrameRenderedForCurrentItem) {
                        scheduleRebufferLoading();
                        scheduleRebufferRecovery();
                    } else if (!TextUtils.isEmpty(pendingLoadingMessage)) {
                        scheduleLoading(pendingLoadingMessage, LOADING_OVERLAY_DELAY_MS);
                    }
                } else if (playbackState == Player.STATE_READY) {
                    Log.d(TAG, "Playback ready for " + channelName);
                    onPlaybackBufferingFinished("ready");
                    cancelRebufferLoading();
                    cancelRebufferRecovery();
                    acknowledgePlaybackStarted("player-ready");
                    scheduleAdjacentPrewarm(activeAdjacentPrewarmDelayMs);
                    hideLoading();
                    hideError();
                    if (firstFrameRenderedForCurrentItem) {
                        schedulePlaybackStallCheck();
                    }
                } else if (playbackState == Player.STATE_ENDED) {
                    Log.d(TAG, "Playback ended for " + channelName);
                    onPlaybackBufferingFinished("ended");
                    // An ended stream restarts after 2 s. The null check skips the restart if the
                    // player was released in the meantime.
                    handler.postDelayed(() -> {
                        if (exoPlayer != null) playCurrentChannel();
                    }, 2000L);
                }
            }

            @Override
            public void onRenderedFirstFrame() {
                Log.d(TAG, "First video frame rendered for " + channelName);
                // Each new item starts with fresh recovery budgets. Every attempt counter and the
                // rebuffer window reset here.
                firstFrameRenderedForCurrentItem = true;
                clearStartupBitrateOverride("first-frame-rendered");
                acknowledgePlaybackStarted("first-frame");
                startupRecoveryAttemptCount = 0;
                startupRecoveryPending = false;
                cancelFirstFrameWatchdog();
                firstFrameWatchdogAttemptCount = 0;
                rebufferEventsInWindow = 0;
                rebufferWindowStartedAtMs = 0L;
                stallRecoveryAttemptCount = 0;
                postFrameErrorRecoveryCount = 0;
                rebufferRecoveryCount = 0;
                scheduleNonCriticalStartupWork(true);
                hideLoading();
                applyVideoScale(exoPlayer.getVideoSize());
                // The runnable is removed first, so at most one relax-quality callback is pending.
                handler.removeCallbacks(relaxTrackQualityRunnable);
                handler.postDelayed(relaxTrackQualityRunnable, RELAX_TRACK_QUALITY_DELAY_MS);
                schedulePlaybackStallCheck();
            }

            @Override
            public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
                applyVideoScale(videoSize);
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                onPlaybackBufferingFinished("player-error");
                cancelFirstFrameWatchdog();
                cancelPlaybackStallCheck();
                cancelRebufferRecovery();
                // The mode is taken from softwareDecoderForced.
                String mode = softwareDecoderForced ? "software-preferred" : "hardware-first";
                Log.e(TAG, "Player error for " + channelName
                        + " mode=" + mode
                        + " code=" + error.errorCode
                        + " name=" + error.getErrorCodeName(), error);
                if (analyticsManager != null) {
                    // A null exception message is logged as an empty string.
                    String msg = "code=" + error.errorCode + ", message=" + (error.getMessage() != null ? error.getMessage() : "");
                    analyticsManager.onPlaybackError(channelId, channelName, msg);
                }
                // The recovery paths are tried in order, and the first one that handles the error
                // returns. The error is shown only when none of them applies.
                if (maybeFallbackToHttpForTls(error)) {
                    return;
                }
                if (maybeFallbackToYoutubeWebView(error)) {
                    return;
                }
                if (maybeFallbackToSoftwareDecoder(error, "player-error")) {
                    return;
                }
                if (isBehindLiveWindowError(error)) {
                    Log.w(TAG, "Recovering from live-window drift for " + channelName);
                    scheduleLoading("Միանում է " + channelName + "...", LOADING_OVERLAY_DELAY_MS);
                    playCurrentChannel();
                    return;
                }
                if (maybeRecoverStartupHttpPlayback(error)) return;
                if (maybeRecoverPostFrameError(error)) return;
                showError(formatPlaybackError(error));
            }

            @Override
            public void onTracksChanged(@NonNull Tracks tracks) {}
        });

        exoPlayer.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onDroppedVideoFrames(@NonNull EventTime eventTime,
                                             int droppedFrames,
                                             long elapsedMs) {
                if (droppedFrames >= 5) {
                    Log.w(TAG, "Dropped video frames channel=" + channelName
                            + " dropped=" + droppedFrames + " elapsedMs=" + elapsedMs);
                }
                // Dropped frames before the first rendered frame, or with no stream URL, are never
                // counted toward a reload.
                if (!firstFrameRenderedForCurrentItem || TextUtils.isEmpty(streamUrl)) {
                    return;
                }
                long nowMs = System.currentTimeMillis();
                // The window restarts when more than 5000 ms have passed since it opened, not
                // since the last event.
                if (droppedFramesWindowStartMs <= 0L
                        || nowMs - droppedFramesWindowStartMs > DROPPED_FRAMES_WINDOW_MS) {
                    droppedFramesWindowStartMs = nowMs;
                    droppedFramesInWindow = 0;
                }
                // Example on a weak device: 40 + 30 + 25 frames within 5 s make 95, which reaches
                // the threshold of 90 and triggers a reload.
                droppedFramesInWindow += droppedFrames;
                int threshold = weakStreamingDevice
                        ? WEAK_DROPPED_FRAMES_THRESHOLD
                        : DROPPED_FRAMES_THRESHOLD;
                if (droppedFramesInWindow >= threshold) {
                    int totalDropped = droppedFramesInWindow;
                    // Counters reset before the reload is posted, so further drop events can't
                    // queue a second reload for the same burst.
                    droppedFramesInWindow = 0;
                    droppedFramesWindowStartMs = 0L;
                    Log.w(TAG, "Decoder freeze detected, recovering channel=" + channelName
                            + " totalDropped=" + totalDropped);
                    runOnUiThread(() -> {
                        // Rechecked inside the posted block because the activity or player may be
                        // gone by the time it runs.
                        if (isDestroyed() || isFinishing() || exoPlayer == null) return;
                        scheduleLoading("Միանում է " + channelName + "...", LOADING_OVERLAY_DELAY_MS);
                        playCurrentChannel();
                    });
                }
            }

            @Override
            public void onAudioSinkError(@NonNull EventTime eventTime, @NonNull Exception audioSinkError) {
                // Only sink errors accepted by shouldRecoverFromAudioSinkError lead to recovery.
                // Others are left to the player.
                if (!shouldRecoverFromAudioSinkError(audioSinkError)) return;
                runOnUiThread(() -> handleAudioSinkFailure(audioSinkError));
            }
        });

        // Playback starts last, after both listeners are attached, so the first state and error
        // events are observed.
        playCurrentChannel();
    }

    // Audio sink errors never trigger a playback reopen from here.
    private boolean shouldRecoverFromAudioSinkError(Exception error) {
        return false;
    }

    private void handleAudioSinkFailure(Exception error) {
        if (isFinishing() || isDestroyed() || TextUtils.isEmpty(streamUrl)) {
            return;
        }
        long now = System.currentTimeMillis();
        // At most one reopen per 5 s. The timestamp is stored before the reopen, so errors raised
        // during it are throttled too.
        if (now - lastAudioSinkRecoveryAtMs < AUDIO_SINK_RECOVERY_COOLDOWN_MS) {
            return;
        }
        lastAudioSinkRecoveryAtMs = now;
        Log.w(TAG, "Recovering playback after audio sink discontinuity for " + channelName
                + " rawMessage=" + (error.getMessage() != null ? error.getMessage() : ""));
        scheduleLoading("Միանում է՝ " + channelName + "...", LOADING_OVERLAY_DELAY_MS);
        playCurrentChannel();
    }

    /**
     * The cause chain is matched by simple class name, so a class with this name from any package
     * counts.
     */
    private boolean isBehindLiveWindowError(PlaybackException error) {
        if ("ERROR_CODE_BEHIND_LIVE_WINDOW".equals(error.getErrorCodeName())) {
            return true;
        }
        Throwable throwable = error;
        while (throwable != null) {
            if ("BehindLiveWindowException".equals(throwable.getClass().getSimpleName())) {
                return true;
            }
            throwable = throwable.getCause();
        }
        return false;
    }

    private boolean maybeRecoverStartupHttpPlayback(PlaybackException error) {
        if (firstFrameRenderedForCurrentItem
                || TextUtils.isEmpty(streamUrl)
                || !streamUrl.startsWith("http://")
                || startupRecoveryAttemptCount >= MAX_STARTUP_HTTP_RECOVERY_ATTEMPTS) {
            return false;
        }
        // If the stream was never started, the age is Long.MAX_VALUE and the attempt is rejected.
        // A negative age, from the wall clock moving back, is rejected too. Only errors within the
        // first 12 s qualify.
        long startupAgeMs = lastPlaybackStartAtMs > 0L
                ? System.currentTimeMillis() - lastPlaybackStartAtMs
                : Long.MAX_VALUE;
        if (startupAgeMs < 0L || startupAgeMs > STARTUP_HTTP_RECOVERY_WINDOW_MS) {
            return false;
        }
        if (!isTransientStartupPlaybackError(error)) {
            return false;
        }

        // These are captured so that the warmup and the delayed retry use the values from when the
        // error arrived. The retry is dropped if the stream has changed by then.
        final String recoveryStreamUrl = streamUrl;
        final String recoveryChannelName = channelName;
        final OkHttpClient recoveryClient = sharedHttpClient;
        startupRecoveryAttemptCount++;
        startupRecoveryPending = true;

        Log.w(TAG, "Startup HTTP playback recovery "
                + startupRecoveryAttemptCount
                + "/2 for "
                + recoveryChannelName
                + " / "
                + recoveryStreamUrl);

        if (recoveryClient != null && PlaybackSessionController.looksLikeHlsSource(
                PlaybackSessionController.normalizeStreamUrlForSourceGuessing(recoveryStreamUrl))) {
            getWarmupExecutor().execute(() -> {
                try {
                    warmManifest(recoveryClient, recoveryStreamUrl, 0);
                } catch (Exception ignored) {
                    // Warmup is best-effort only.
                }
            });
        }

        hideError();
        scheduleLoading("Միանում է՝ " + recoveryChannelName + "...", LOADING_OVERLAY_DELAY_MS);

        // At most one startup retry is pending. A newer one replaces the earlier one.
        if (startupHttpRecoveryRunnable != null) {
            handler.removeCallbacks(startupHttpRecoveryRunnable);
        }
        startupHttpRecoveryRunnable = () -> {
            startupHttpRecoveryRunnable = null;
            if (isDestroyed() || isFinishing() || !TextUtils.equals(recoveryStreamUrl, streamUrl)) {
                return;
            }
            playCurrentChannel();
        };
        handler.postDelayed(startupHttpRecoveryRunnable, STARTUP_HTTP_RECOVERY_DELAY_MS);
        return true;
    }

    private long getFirstFrameWatchdogTimeoutMs() {
        return activeFirstFrameWatchdogTimeoutMs;
    }

    /**
     * This is the same as passing no player config, so only the built-in defaults apply.
     */
    static long resolveRebufferOverlayDelayMs(boolean weakStreamingDevice) {
        return resolveRebufferOverlayDelayMs(weakStreamingDevice, null);
    }

    /**
     * The config override applies only on weak devices. Other devices always get 1200 ms.
     */
    static long resolveRebufferOverlayDelayMs(boolean weakStreamingDevice, AppConfig.Player playerConfig) {
        if (weakStreamingDevice && playerConfig != null && playerConfig.weakRebufferOverlayDelayMs != null) {
            return playerConfig.weakRebufferOverlayDelayMs;
        }
        return weakStreamingDevice
                ? LEGACY_WEAK_REBUFFER_OVERLAY_DELAY_MS
                : REBUFFER_OVERLAY_DELAY_MS;
    }

    /**
     * Weak devices wait longer before prewarming neighbours (900 ms against 250 ms), unlike the
     * overlay delay, which is shorter on them.
     */
    static long resolveAdjacentPrewarmDelayMs(boolean weakStreamingDevice, AppConfig.Player playerConfig) {
        if (weakStreamingDevice && playerConfig != null && playerConfig.weakAdjacentPrewarmDelayMs != null) {
            return playerConfig.weakAdjacentPrewarmDelayMs;
        }
        return weakStreamingDevice
                ? LEGACY_WEAK_ADJACENT_PREWARM_DELAY_MS
                : ADJACENT_PREWARM_DELAY_MS;
    }

    /**
     * The config value applies only on weak devices. The defaults are 18 s for weak devices and 8
     * s otherwise.
     */
    static long resolveFirstFrameWatchdogTimeoutMs(boolean weakStreamingDevice, AppConfig.Player playerConfig) {
        if (weakStreamingDevice && playerConfig != null && playerConfig.weakFirstFrameWatchdogTimeoutMs != null) {
            return playerConfig.weakFirstFrameWatchdogTimeoutMs;
        }
        return weakStreamingDevice
                ? LEGACY_WEAK_FIRST_FRAME_WATCHDOG_TIMEOUT_MS
                : FIRST_FRAME_WATCHDOG_TIMEOUT_MS;
    }

    /**
     * Repeated start events keep the first timestamp, so the logged duration covers the whole
     * buffering spell.
     */
    private void onPlaybackBufferingStarted() {
        if (activeBufferingStartedAtMs > 0L) {
            return;
        }
        activeBufferingStartedAtMs = System.currentTimeMillis();
        Log.d(TAG, "buffering_start channel=" + channelName);
    }

    /**
     * An end without a matching start is ignored. Locale.US keeps '.' as the decimal mark, so 1534
     * ms logs as "1.534".
     */
    private void onPlaybackBufferingFinished(String reason) {
        if (activeBufferingStartedAtMs <= 0L) {
            return;
        }
        long durationMs = System.currentTimeMillis() - activeBufferingStartedAtMs;
        activeBufferingStartedAtMs = 0L;
        double durationSec = durationMs / 1000.0;
        Log.d(TAG, "buffering_end channel=" + channelName + " durationSec=" + String.format(Locale.US, "%.3f", durationSec) + " reason=" + reason);
    }
    private void cancelRebufferLoading() {
        if (rebufferLoadingRunnable == null) {
            return;
        }
        handler.removeCallbacks(rebufferLoadingRunnable);
        rebufferLoadingRunnable = null;
    }
    /**
     * Any earlier check is cancelled first, so only one polling loop runs. No check runs while the
     * YouTube web view is visible.
     */
    private void schedulePlaybackStallCheck() {
        cancelPlaybackStallCheck();
        if (TextUtils.isEmpty(streamUrl) || isYoutubeWebViewVisible()) {
            return;
        }

        final String expectedStreamUrl = streamUrl;
        lastStallCheckPositionMs = -1L;
        lastStallCheckAtMs = 0L;
        playbackStallCheckRunnable = () -> {
            if (isDestroyed() || isFinishing() || exoPlayer == null) {
                return;
            }
            // Before the first frame, or after a stream change, the loop returns without
            // reposting. Stall checking then stays off until it is scheduled again.
            if (!firstFrameRenderedForCurrentItem || !TextUtils.equals(expectedStreamUrl, streamUrl)) {
                return;
            }
            int state = exoPlayer.getPlaybackState();
            // The baseline is left as is here, so time spent buffering, idle or ended counts
            // toward the stall duration if the position has not moved since.
            if (state == Player.STATE_IDLE || state == Player.STATE_ENDED || state == Player.STATE_BUFFERING) {
                handler.postDelayed(playbackStallCheckRunnable, PLAYBACK_STALL_CHECK_INTERVAL_MS);
                return;
            }

            long currentPos = exoPlayer.getCurrentPosition();
            long nowMs = System.currentTimeMillis();
            // The first tick only records a baseline, because the position starts at -1. A change
            // under 200 ms counts as no progress, and any larger move resets the baseline. With
            // 2000 ms ticks, both thresholds are usually crossed on the third unchanged tick,
            // about 6 s after the baseline.
            if (lastStallCheckPositionMs >= 0 && Math.abs(currentPos - lastStallCheckPositionMs) < 200) {
                long stallDurationMs = nowMs - lastStallCheckAtMs;
                long thresholdMs = weakStreamingDevice ? LEGACY_WEAK_PLAYBACK_STALL_TIMEOUT_MS : PLAYBACK_STALL_TIMEOUT_MS;
                if (stallDurationMs >= thresholdMs) {
                    handlePlaybackStallDetected(expectedStreamUrl);
                    return;
                }
            } else {
                lastStallCheckPositionMs = currentPos;
                lastStallCheckAtMs = nowMs;
            }

            handler.postDelayed(playbackStallCheckRunnable, PLAYBACK_STALL_CHECK_INTERVAL_MS);
        };
        handler.postDelayed(playbackStallCheckRunnable, PLAYBACK_STALL_CHECK_INTERVAL_MS);
    }
    private void cancelPlaybackStallCheck() {
        if (playbackStallCheckRunnable == null) {
            return;
        }
        handler.removeCallbacks(playbackStallCheckRunnable);
        playbackStallCheckRunnable = null;
    }
    private void handlePlaybackStallDetected(String expectedStreamUrl) {
        cancelPlaybackStallCheck();
        if (isDestroyed() || isFinishing() || exoPlayer == null || !TextUtils.equals(expectedStreamUrl, streamUrl)) {
            return;
        }

        stallRecoveryAttemptCount++;
        Log.w(TAG, "Playback stall detected, recovery attempt " + stallRecoveryAttemptCount
                + " for " + channelName
                + " resolution=" + currentVideoSize.width + "x" + currentVideoSize.height);

        if (analyticsManager != null) {
            analyticsManager.onPlaybackError(channelId, channelName, "stall_recovery attempt=" + stallRecoveryAttemptCount);
        }

        // The first escalation switches to the software decoder, saves profile 1 for this URL and
        // resets the attempt count. softwareDecoderForced stays set, so later escalations only
        // reopen the channel.
        if (!softwareDecoderForced && canUseSoftwareFallback()) {
            softwareDecoderForced = true;
            saveStreamStartupProfile(streamUrl, STREAM_PROFILE_PREFER_SOFTWARE);
            stallRecoveryAttemptCount = 0;
            scheduleLoading("Միանում է՝ " + channelName + "...", LOADING_OVERLAY_DELAY_MS);
            initializePlayer(true);
            return;
        }
        scheduleLoading("Միանում է՝ " + channelName + "...", LOADING_OVERLAY_DELAY_MS);
        playCurrentChannel();
    }
    private void scheduleRebufferRecovery() {
        cancelRebufferRecovery();
        if (TextUtils.isEmpty(streamUrl) || !firstFrameRenderedForCurrentItem) {
            return;
        }
        final String expectedStreamUrl = streamUrl;
        // Recovery fires only if the player is still buffering after 8 s on weak devices or 12 s
        // otherwise.
        long timeoutMs = weakStreamingDevice ? LEGACY_WEAK_REBUFFER_RECOVERY_TIMEOUT_MS : REBUFFER_RECOVERY_TIMEOUT_MS;
        rebufferRecoveryRunnable = () -> {
            rebufferRecoveryRunnable = null;
            if (isDestroyed() || isFinishing() || exoPlayer == null) {
                return;
            }
            if (!TextUtils.equals(expectedStreamUrl, streamUrl) || !firstFrameRenderedForCurrentItem) {
                return;
            }
            if (exoPlayer.getPlaybackState() != Player.STATE_BUFFERING) {
                return;
            }

            rebufferRecoveryCount++;
            Log.w(TAG, "Rebuffer recovery timeout " + rebufferRecoveryCount + " for " + channelName
                    + " resolution=" + currentVideoSize.width + "x" + currentVideoSize.height);

            if (analyticsManager != null) {
                analyticsManager.onPlaybackError(channelId, channelName,
                        "rebuffer_recovery attempt=" + rebufferRecoveryCount);
            }

            // This follows the same escalation as stall recovery: first the software decoder, then
            // plain reopens.
            if (!softwareDecoderForced && canUseSoftwareFallback()) {
                softwareDecoderForced = true;
                saveStreamStartupProfile(streamUrl, STREAM_PROFILE_PREFER_SOFTWARE);
                rebufferRecoveryCount = 0;
                scheduleLoading("Միանում է՝ " + channelName + "...", LOADING_OVERLAY_DELAY_MS);
                initializePlayer(true);
                return;
            }
            scheduleLoading("Միանում է՝ " + channelName + "...", LOADING_OVERLAY_DELAY_MS);
            playCurrentChannel();
        };
        handler.postDelayed(rebufferRecoveryRunnable, timeoutMs);
    }
    private void cancelRebufferRecovery() {
        if (rebufferRecoveryRunnable == null) {
            return;
        }
        handler.removeCallbacks(rebufferRecoveryRunnable);
        rebufferRecoveryRunnable = null;
    }
    private void scheduleRebufferLoading() {
        if (TextUtils.isEmpty(streamUrl)) {
            cancelRebufferLoading();
            return;
        }

        final String expectedStreamUrl = streamUrl;
        cancelRebufferLoading();
        rebufferLoadingRunnable = () -> {
            rebufferLoadingRunnable = null;
            if (isDestroyed() || isFinishing() || !firstFrameRenderedForCurrentItem || exoPlayer == null) {
                return;
            }

            int state = exoPlayer.getPlaybackState();
            if (state != Player.STATE_BUFFERING || !TextUtils.equals(expectedStreamUrl, streamUrl)) {
                return;
            }

            scheduleLoading("Ալիքը շարունակում է բեռնվել...", 0L);
        };
        // The overlay appears only if the same stream is still buffering after the delay, so short
        // stalls show nothing.
        handler.postDelayed(rebufferLoadingRunnable, activeRebufferOverlayDelayMs);
    }

    private void cancelFirstFrameWatchdog() {
        if (firstFrameWatchdogRunnable == null) {
            return;
        }
        handler.removeCallbacks(firstFrameWatchdogRunnable);
        firstFrameWatchdogRunnable = null;
    }

    /**
     * The timeout is bound to the stream URL at scheduling time, so a stale timeout after a
     * channel change exits early.
     */
    private void scheduleFirstFrameWatchdogForCurrentStream() {
        if (TextUtils.isEmpty(streamUrl) || isYoutubeWebViewVisible()) {
            cancelFirstFrameWatchdog();
            return;
        }

        final String expectedStreamUrl = streamUrl;
        cancelFirstFrameWatchdog();
        firstFrameWatchdogRunnable = () -> handleFirstFrameWatchdogTimeout(expectedStreamUrl);
        handler.postDelayed(firstFrameWatchdogRunnable, getFirstFrameWatchdogTimeoutMs());
    }

    private void handleFirstFrameWatchdogTimeout(String expectedStreamUrl) {
        firstFrameWatchdogRunnable = null;
        // Once a frame has rendered or the activity is closing, the timeout does nothing.
        if (isDestroyed() || isFinishing() || firstFrameRenderedForCurrentItem || TextUtils.isEmpty(streamUrl)) {
            return;
        }
        if (!TextUtils.equals(expectedStreamUrl, streamUrl) || exoPlayer == null) {
            return;
        }

        int state = exoPlayer.getPlaybackState();
        // In idle or ended state there is no recovery, and the watchdog is not rescheduled.
        if (state == Player.STATE_IDLE || state == Player.STATE_ENDED) {
            return;
        }

        // Two recovery attempts are allowed, so the third timeout shows the error. The counter is
        // not reset here.
        if (firstFrameWatchdogAttemptCount >= MAX_FIRST_FRAME_RECOVERY_ATTEMPTS) {
            Log.e(TAG, "First-frame watchdog exhausted for " + channelName + " / " + streamUrl);
            clearStartupBitrateOverride("watchdog-exhausted");
            showError(resolveRemoteText(
                    "error.playerUnavailable.hint",
                    "Ալիքը ժամանակավորապես հասանելի չէ"
            ));
            return;
        }

        firstFrameWatchdogAttemptCount++;
        Log.w(TAG, "First-frame watchdog recovery " + firstFrameWatchdogAttemptCount + "/2 for "
                + channelName + " / " + streamUrl);

        hideError();
        scheduleLoading("Միանում է՝ " + channelName + "...", LOADING_OVERLAY_DELAY_MS);
        if (maybeApplyStartupBalancedBitrateOverride(expectedStreamUrl, firstFrameWatchdogAttemptCount)) {
            playCurrentChannel();
            return;
        }
        // When the decoder fallback runs, initializePlayer(true) restarts playback. Otherwise the
        // channel is replayed whether or not the video output was switched.
        if (!maybeFallbackToSoftwareDecoder(null, "first-frame-watchdog")) {
            if (maybeSwitchVideoOutputForRecovery("first-frame-watchdog")) {
                playCurrentChannel();
                return;
            }
            playCurrentChannel();
        }
    }

    /**
     * The override can only raise the cap, never lower it. For example, a base of 1,000,000 with
     * an override of 3,500,000 gives 3,500,000.
     */
    private int resolveStartupMaxVideoBitrateCap(int baseMaxVideoBitrate) {
        if (startupBitrateOverrideValue != null && startupBitrateOverrideValue > 0) {
            return Math.max(baseMaxVideoBitrate, startupBitrateOverrideValue);
        }
        return baseMaxVideoBitrate;
    }

    private boolean maybeApplyStartupBalancedBitrateOverride(String expectedStreamUrl, int watchdogAttemptCount) {
        if (!TextUtils.equals(expectedStreamUrl, streamUrl) || TextUtils.isEmpty(streamUrl)) {
            return false;
        }
        if (!PlaybackSessionController.looksLikeHlsSource(
                PlaybackSessionController.normalizeStreamUrlForSourceGuessing(streamUrl))) {
            return false;
        }
        // Watchdog attempt 1 maps to stage 1 (3.5 Mbps) and later attempts to stage 2 (5.5 Mbps).
        // The result is never below initialMaxVideoBitrate.
        int targetStage = watchdogAttemptCount <= 1
                ? 1
                : 2;
        // If this stage or a higher one is already set for the same URL, this returns false, so
        // the watchdog moves on to decoder fallback instead of replaying with the same cap.
        if (startupBitrateOverrideStage >= targetStage
                && TextUtils.equals(startupBitrateOverrideStreamUrl, streamUrl)) {
            return false;
        }
        int targetMaxVideoBitrate = targetStage == 1
                ? STARTUP_BALANCED_STAGE1_MAX_VIDEO_BITRATE
                : STARTUP_BALANCED_STAGE2_MAX_VIDEO_BITRATE;
        targetMaxVideoBitrate = Math.max(initialMaxVideoBitrate, targetMaxVideoBitrate);
        startupBitrateOverrideStage = targetStage;
        startupBitrateOverrideStreamUrl = streamUrl;
        startupBitrateOverrideValue = targetMaxVideoBitrate;
        Log.w(TAG, "HLS startup bitrate override stage="
                + startupBitrateOverrideStage
                + " cap="
                + startupBitrateOverrideValue
                + " stream="
                + streamUrl);
        return true;
    }

    private void clearStartupBitrateOverride(String reason) {
        // This is a no-op when nothing is set, so a clear with no override logs nothing.
        if (startupBitrateOverrideValue == null
                && startupBitrateOverrideStreamUrl == null
                && startupBitrateOverrideStage == 0) {
            return;
        }
        Log.d(TAG, "Clearing startup bitrate override reason=" + reason
                + " previousStage=" + startupBitrateOverrideStage
                + " previousCap=" + startupBitrateOverrideValue);
        startupBitrateOverrideStreamUrl = null;
        startupBitrateOverrideValue = null;
        startupBitrateOverrideStage = 0;
    }

    /**
     * Returns true only when the player was rebuilt with the software-preferred decoder. This
     * happens at most once, while softwareDecoderForced stays set.
     */
    private boolean maybeFallbackToSoftwareDecoder(PlaybackException error, String reason) {
        if (softwareDecoderForced || TextUtils.isEmpty(streamUrl)) {
            return false;
        }

        // While disableSoftwareFallbackWithoutDecoderError is true, as it starts, only a decoder
        // error can trigger the fallback. The proactive and watchdog paths need the flag cleared
        // and a null error.
        boolean proactiveDeviceFallback = !disableSoftwareFallbackWithoutDecoderError
                && error == null
                && (weakStreamingDevice || DeviceCompatibility.isKnownProblematicDecoderDevice());
        boolean watchdogFallback = !disableSoftwareFallbackWithoutDecoderError
                && error == null
                && firstFrameWatchdogAttemptCount > 0;
        boolean decoderErrorFallback = error != null && shouldFallbackToSoftwareDecoderForError(error);

        if (!decoderErrorFallback && !proactiveDeviceFallback && !watchdogFallback) {
            return false;
        }

        softwareDecoderForced = true;
        saveStreamStartupProfile(streamUrl, STREAM_PROFILE_PREFER_SOFTWARE);
        Log.w(TAG, "Retrying with software-preferred decoder for " + channelName + " reason=" + reason);
        scheduleLoading("Միանում է՝ " + channelName + "...", LOADING_OVERLAY_DELAY_MS);
        initializePlayer(true);
        return true;
    }

    /**
     * The init and decoding error codes always qualify. Other errors qualify only when the
     * device-specific message check matches.
     */
    private boolean shouldFallbackToSoftwareDecoderForError(PlaybackException error) {
        if (error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                || error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED) {
            return true;
        }
        return DeviceCompatibility.matchesHardwareDecoderFailure(error.getMessage(), error);
    }

    private boolean maybeRecoverPostFrameError(PlaybackException error) {
        if (firstFrameRenderedForCurrentItem && !TextUtils.isEmpty(streamUrl)) {
            if (!isRecoverablePostFrameError(error)) return false;
            postFrameErrorRecoveryCount++;
            Log.w(TAG, "Post-frame error recovery " + postFrameErrorRecoveryCount + " for " + channelName + " code=" + error.errorCode + " resolution=" + currentVideoSize.width + "x" + currentVideoSize.height);
            if (!softwareDecoderForced && canUseSoftwareFallback()) {
                softwareDecoderForced = true;
                saveStreamStartupProfile(streamUrl, STREAM_PROFILE_PREFER_SOFTWARE);
                postFrameErrorRecoveryCount = 0;
                scheduleLoading("\u0544\u056b\u0561\u0576\u0578\u0582\u0574 \u0567\u055d " + channelName + "...", LOADING_OVERLAY_DELAY_MS);
                initializePlayer(true);
                return true;
            }
            if (trackSelector != null && weakStreamingDevice) {
                long estimate = bandwidthMeter != null ? bandwidthMeter.getBitrateEstimate() : initialBitrateEstimate;
                trackSelector.setParameters(buildTrackSelectorParameters(
                        trackSelector.buildUponParameters(), slowMaxVideoBitrate, true, estimate));
                lastAppliedNetworkProfileBucket = -1;
            }
            scheduleLoading("\u0544\u056b\u0561\u0576\u0578\u0582\u0574 \u0567\u055d " + channelName + "...", LOADING_OVERLAY_DELAY_MS);
            final String url = streamUrl;
            handler.postDelayed(() -> {
                if (!isDestroyed() && !isFinishing() && exoPlayer != null) {
                    if (TextUtils.equals(url, streamUrl)) {
                        playCurrentChannel();
                    }
                }
            }, POST_FRAME_ERROR_RECOVERY_DELAY_MS);
            return true;
        }
        return false;
    }

    /**
     * Whether the current playback resolution is low enough for lightweight
     * software decoding.
     */
    private boolean canUseSoftwareFallback() {
        int height = currentVideoSize != null ? currentVideoSize.height : 0;
        if (height > 720) {
            Log.d(TAG, "Software fallback skipped: resolution too high (" + height + "p), hardware decoder required");
            return false;
        }
        return true;
    }

    private boolean isRecoverablePostFrameError(PlaybackException error) {
        switch (error.errorCode) {
            case PlaybackException.ERROR_CODE_IO_UNSPECIFIED:
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
            case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED:
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED:
            case PlaybackException.ERROR_CODE_DECODER_INIT_FAILED:
            case PlaybackException.ERROR_CODE_DECODING_FAILED:
                return true;
            default:
                return false;
        }
    }

    private boolean isTransientStartupPlaybackError(PlaybackException error) {
        switch (error.errorCode) {
            case PlaybackException.ERROR_CODE_IO_UNSPECIFIED:
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
            case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED:
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED:
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED:
                return true;
            default:
                return false;
        }
    }

    private boolean maybeFallbackToYoutubeWebView(PlaybackException error) {
        if (!shouldFallbackToYoutubeWebView(error)) {
            return false;
        }

        final String embedUrl = YoutubeWebViewController.normalizeEmbedUrl(getYoutubeEmbedUrl());
        final String videoId = com.ralnotia.app.YoutubeWebViewController.extractVideoId(embedUrl);
        if (TextUtils.isEmpty(embedUrl) || TextUtils.isEmpty(videoId)) {
            return false;
        }

        Log.w(TAG, "Retrying YouTube channel with WebView fallback for " + channelName + " rawMessage=" + (error.getMessage() != null ? error.getMessage() : ""));

        // Drop the cached resolution and remember the WebView preference for this video
        clearCachedYoutubePlaybackResolution(videoId);
        saveYoutubeWebViewPreference(videoId);
        youtubeResolveGeneration++;
        showYoutubePlayer(embedUrl);
        return true;
    }

    private boolean shouldFallbackToYoutubeWebView(PlaybackException error) {
        if (!isYoutubeChannel() || isYoutubeWebViewVisible()) {
            return false;
        }
        switch (error.errorCode) {
            case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
            case PlaybackException.ERROR_CODE_IO_UNSPECIFIED:
                return matchesYoutubeWebViewFallbackCause(error);
            default:
                return false;
        }
    }

    private boolean shouldBypassLoadRetriesForHttpFallback(Throwable error) {
        return matchesHttpFallbackCause(error);
    }

    private boolean shouldBypassLoadRetriesForYoutubeWebViewFallback(Throwable error) {
        if (!isYoutubeChannel() || isYoutubeWebViewVisible()) {
            return false;
        }
        return matchesYoutubeWebViewFallbackCause(error);
    }

    private boolean matchesHttpFallbackCause(Throwable error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof javax.net.ssl.SSLException
                    || current instanceof java.security.cert.CertificateException
                    || current instanceof java.security.cert.CertPathValidatorException) {
                return true;
            }
            String message = current.getMessage();
            if (!TextUtils.isEmpty(message)) {
                String normalized = message.toLowerCase(java.util.Locale.US);
                if (normalized.contains("trust anchor")
                        || normalized.contains("hostname")
                        || normalized.contains("peer unverified")
                        || normalized.contains("certificate verify failed")
                        || normalized.contains("unable to get local issuer certificate")
                        || normalized.contains("certpathvalidator")
                        || normalized.contains("sslhandshake")
                        || normalized.contains("sslpeerunverified")) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean matchesYoutubeWebViewFallbackCause(Throwable error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof HttpDataSource.InvalidResponseCodeException) {
                int responseCode = ((HttpDataSource.InvalidResponseCodeException) current).responseCode;
                if (responseCode == 401 || responseCode == 403 || responseCode == 410 || responseCode == 429) {
                    return true;
                }
            }

            String message = current.getMessage();
            if (!TextUtils.isEmpty(message)) {
                String normalized = message.toLowerCase(java.util.Locale.US);
                if (normalized.contains("response code: 401")
                        || normalized.contains("response code: 403")
                        || normalized.contains("response code: 410")
                        || normalized.contains("response code: 429")) {
                    return true;
                }
            }
        }
        return false;
    }

    private MediaCodecSelector buildMediaCodecSelector(boolean preferSoftwareDecoder) {
        final boolean weakDevice = weakStreamingDevice;
        return (mimeType, requiresSecureDecoder, requiresTunnelingDecoder) -> {
            java.util.List<MediaCodecInfo> decoderInfos =
                    new java.util.ArrayList<>(MediaCodecUtil.getDecoderInfos(
                            mimeType,
                            requiresSecureDecoder,
                            requiresTunnelingDecoder));

            // On weak devices, drop MP2 decoders so another audio decoder is used.
            if (weakDevice && MimeTypes.AUDIO_MPEG_L2.equals(mimeType)) {
                java.util.List<MediaCodecInfo> filtered = new java.util.ArrayList<>(decoderInfos.size());
                for (MediaCodecInfo info : decoderInfos) {
                    if (info == null) {
                        continue;
                    }
                    String name = info.name != null ? info.name.toLowerCase(java.util.Locale.US) : "";
                    if (name.contains("mp2")) {
                        Log.w(TAG, "Skipping problematic MP2 decoder on this device: " + info.name);
                        continue;
                    }
                    filtered.add(info);
                }
                decoderInfos = filtered;
            }

            if (!preferSoftwareDecoder || decoderInfos.size() < 2) {
                return decoderInfos;
            }

            java.util.List<MediaCodecInfo> preferredSoftware = new java.util.ArrayList<>();
            java.util.List<MediaCodecInfo> softwareDecoders = new java.util.ArrayList<>();
            java.util.List<MediaCodecInfo> hardwareDecoders = new java.util.ArrayList<>();
            final boolean avc = MimeTypes.VIDEO_H264.equals(mimeType);
            for (MediaCodecInfo info : decoderInfos) {
                if (info == null) {
                    continue;
                }
                if (avc && GOOGLE_H264_DECODER.equalsIgnoreCase(info.name)) {
                    preferredSoftware.add(info);
                } else if (info.softwareOnly) {
                    softwareDecoders.add(info);
                } else {
                    hardwareDecoders.add(info);
                }
            }
            if (preferredSoftware.isEmpty() && softwareDecoders.isEmpty()) {
                return decoderInfos;
            }
            java.util.List<MediaCodecInfo> reordered = new java.util.ArrayList<>(decoderInfos.size());
            reordered.addAll(preferredSoftware);
            reordered.addAll(softwareDecoders);
            reordered.addAll(hardwareDecoders);
            return reordered;
        };
    }

    private boolean containsAudioSampleMime(Tracks tracks, String requestedMimeType) {
        for (Tracks.Group group : tracks.getGroups()) {
            if (group == null) {
                continue;
            }
            for (int i = 0; i < group.length; i++) {
                androidx.media3.common.Format format = group.getTrackFormat(i);
                if (format == null || TextUtils.isEmpty(format.sampleMimeType)) {
                    continue;
                }
                if (TextUtils.equals(requestedMimeType, format.sampleMimeType)) {
                    return true;
                }
            }
        }
        return false;
    }

    private int findRendererIndex(int rendererType) {
        if (exoPlayer == null) {
            return -1;
        }
        for (int rendererIndex = 0; rendererIndex < exoPlayer.getRendererCount(); rendererIndex++) {
            if (exoPlayer.getRendererType(rendererIndex) == rendererType) {
                return rendererIndex;
            }
        }
        return -1;
    }

    private int getStreamStartupProfile(String streamUrl) {
        if (playerPrefs == null || TextUtils.isEmpty(streamUrl)) {
            return 0;
        }
        return playerPrefs.getInt(STREAM_PROFILE_PREF_PREFIX + streamUrl, 0);
    }

    private void saveStreamStartupProfile(String streamUrl, int startupProfile) {
        if (playerPrefs == null || TextUtils.isEmpty(streamUrl)) {
            return;
        }
        String key = STREAM_PROFILE_PREF_PREFIX + streamUrl;
        int current = playerPrefs.getInt(key, 0);
        int updated = current | startupProfile;
        if (updated == current) {
            return;
        }
        playerPrefs.edit().putInt(key, updated).apply();
    }

    private void clearStreamStartupProfileFlag(String streamUrl, int startupFlag) {
        if (playerPrefs == null || TextUtils.isEmpty(streamUrl) || startupFlag == 0) {
            return;
        }
        String key = STREAM_PROFILE_PREF_PREFIX + streamUrl;
        int current = playerPrefs.getInt(key, 0);
        if ((current & startupFlag) == 0) {
            return;
        }
        int updated = current & ~startupFlag;
        SharedPreferences.Editor editor = playerPrefs.edit();
        if (updated == 0) {
            editor.remove(key);
        } else {
            editor.putInt(key, updated);
        }
        editor.apply();
    }

    private void saveHostStartupProfile(String streamUrl, int startupProfile) {
        if (playerPrefs == null || TextUtils.isEmpty(streamUrl)) {
            return;
        }
        String host = getProfileHostKey(streamUrl);
        if (TextUtils.isEmpty(host)) {
            return;
        }
        String key = HOST_PROFILE_PREF_PREFIX + host;
        int current = playerPrefs.getInt(key, 0);
        int updated = current | startupProfile;
        if (updated == current) {
            return;
        }
        playerPrefs.edit().putInt(key, updated).apply();
    }

    private void sanitizeLegacyStartupProfiles() {
        MainThreadGuard.assertNotMainThread("PlayerActivity.sanitizeLegacyStartupProfiles");
        if (playerPrefs == null) {
            return;
        }
        Map<String, ?> allPrefs = playerPrefs.getAll();
        if (allPrefs == null || allPrefs.isEmpty()) {
            return;
        }

        SharedPreferences.Editor editor = null;
        for (Map.Entry<String, ?> entry : allPrefs.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (TextUtils.isEmpty(key) || !(value instanceof Integer)) {
                continue;
            }
            if (!key.startsWith(HOST_PROFILE_PREF_PREFIX)
                    && !key.startsWith(STREAM_PROFILE_PREF_PREFIX)) {
                continue;
            }

            int current = (Integer) value;
            int sanitized = key.startsWith(HOST_PROFILE_PREF_PREFIX)
                    ? 0
                    : (current & STREAM_PROFILE_PREFER_SOFTWARE);
            if (sanitized == current) {
                continue;
            }

            if (editor == null) {
                editor = playerPrefs.edit();
            }
            if (sanitized == 0) {
                editor.remove(key);
            } else {
                editor.putInt(key, sanitized);
            }
        }

        if (editor != null) {
            editor.apply();
        }
    }

    private String getProfileHostKey(String streamUrl) {
        if (TextUtils.isEmpty(streamUrl)) {
            return "";
        }
        try {
            Uri uri = Uri.parse(streamUrl);
            String host = uri.getHost();
            if (host == null) {
                return "";
            }
            return host.trim().toLowerCase(java.util.Locale.US);
        } catch (Exception ignored) {
            return "";
        }
    }

    /** Routes touches on a playback view to the gesture detector. */
    private void attachPlaybackTouchTarget(View target) {
        if (target == null) {
            return;
        }
        target.setClickable(true);
        target.setFocusable(true);
        target.setFocusableInTouchMode(true);
        target.setOnTouchListener((v, event) -> {
            if (gestureDetector == null) {
                return false;
            }
            gestureDetector.onTouchEvent(event);
            return true;
        });
    }

    private void attachPlayerVideoOutput() {
        if (exoPlayer == null) {
            return;
        }

        try {
            if (playerSurface != null) {
                exoPlayer.clearVideoTextureView(playerSurface);
            }
        } catch (Exception ignored) {
        }
        try {
            if (playerSurfaceView != null) {
                exoPlayer.clearVideoSurfaceView(playerSurfaceView);
            }
        } catch (Exception ignored) {
        }

        if (playerSurface != null) {
            exoPlayer.setVideoTextureView(playerSurface);
        }
        showPlayerVideoOutput();
    }

    private void showPlayerVideoOutput() {
        if (playerSurface != null) {
            playerSurface.setVisibility(View.VISIBLE);
        }
        if (playerSurfaceView != null) {
            playerSurfaceView.setVisibility(View.GONE);
        }
        if (playerSurface != null) {
            playerSurface.post(() -> applyVideoScale(currentVideoSize));
        }
    }

    private void hidePlayerVideoOutput() {
        if (playerSurface != null) {
            playerSurface.setVisibility(View.GONE);
        }
        if (playerSurfaceView != null) {
            playerSurfaceView.setVisibility(View.GONE);
        }
    }

    private void releaseExoPlayer() {
        if (exoPlayer == null) {
            return;
        }
        cancelFirstFrameWatchdog();
        cancelRebufferLoading();
        cancelRebufferRecovery();
        cancelPlaybackStallCheck();
        handler.removeCallbacks(relaxTrackQualityRunnable);
        handler.removeCallbacks(prewarmAdjacentChannelsRunnable);
        if (startupHttpRecoveryRunnable != null) {
            handler.removeCallbacks(startupHttpRecoveryRunnable);
            startupHttpRecoveryRunnable = null;
        }
        playbackSessionController.release(exoPlayer, playerSurface, playerSurfaceView);
        exoPlayer = null;
    }

    private MediaSource buildMediaSource(String url, MediaItem mediaItem) {
        return playbackSessionController.buildMediaSource(
                url,
                mediaItem,
                playbackDataSourceFactory,
                youtubePlaybackDataSourceFactory,
                new PlaybackSessionController.RetryStrategy() {
                    @Override
                    public boolean shouldBypassLoadRetriesForYoutubeWebViewFallback(Throwable error) {
                        return PlayerActivity.this.shouldBypassLoadRetriesForYoutubeWebViewFallback(error);
                    }

                    @Override
                    public boolean shouldBypassLoadRetriesForHttpFallback(Throwable error) {
                        return PlayerActivity.this.shouldBypassLoadRetriesForHttpFallback(error);
                    }
                }
        );
    }

    private boolean shouldApplySessionHttpFallback(String streamUrl) {
        String profileHostKey = getProfileHostKey(streamUrl);
        if (TextUtils.isEmpty(profileHostKey)) {
            return false;
        }
        return sessionHttpFallbackHosts.contains(profileHostKey);
    }

    /**
     * Returns the URL with an {@code https} scheme replaced by {@code http};
     * other URLs come back unchanged.
     */
    private String toHttpUrl(String streamUrl) {
        if (TextUtils.isEmpty(streamUrl)) {
            return streamUrl;
        }
        try {
            Uri uri = Uri.parse(streamUrl);
            String scheme = uri.getScheme();
            if (!"https".equalsIgnoreCase(scheme)) {
                return streamUrl;
            }
            return uri.buildUpon().scheme("http").build().toString();
        } catch (Exception ignored) {
            return streamUrl;
        }
    }

    private void rememberSessionHttpFallbackHost(String streamUrl) {
        String host = getProfileHostKey(streamUrl);
        if (TextUtils.isEmpty(host)) {
            return;
        }
        sessionHttpFallbackHosts.add(host);
    }

    private boolean maybeFallbackToHttpForTls(PlaybackException error) {
        if (isYoutubeChannel() || TextUtils.isEmpty(streamUrl) || firstFrameRenderedForCurrentItem) {
            return false;
        }
        String currentUrl = streamUrl;
        if (!currentUrl.startsWith("https://")) {
            return false;
        }
        if (!matchesHttpFallbackCause(error)) {
            return false;
        }
        // A failed certificate check or TLS handshake is never retried over plain HTTP, and no
        // host is remembered for it: the error is shown.
        Log.w(TAG, "TLS failure for " + channelName + ", not retried over HTTP: " + currentUrl);
        return false;
    }

    private void playCurrentChannel() {
        analyticsChannelClosed = false;
        if (analyticsManager != null) {
            analyticsManager.onChannelOpened(channelId, channelName);
            scheduleAnalyticsSnapshotSync(ANALYTICS_SWITCH_SYNC_DELAY_MS);
        }
        // Invalidates any YouTube resolution still in flight for the previous channel.
        youtubeResolveGeneration++;
        // Checked after the generation bump, so a YouTube resolution started for the previous
        // channel is still dropped when the paywall is shown. Analytics has already recorded the
        // open by this point.
        if (isPlaybackLocked()) {
            showPaywall();
            return;
        }
        if (isYoutubeChannel()) {
            clearStartupBitrateOverride("youtube-channel");
            playYoutubeChannel();
            return;
        }
        hideYoutubePlayer();
        if (TextUtils.isEmpty(streamUrl)) {
            showError("Այս ալիքի հոսքը հասանելի չէ։");
            return;
        }
        // A bitrate override applies only to the stream it was set for.
        if (!TextUtils.equals(startupBitrateOverrideStreamUrl, streamUrl)) {
            clearStartupBitrateOverride("stream-changed");
        }
        // Resets the retry counter unless a startup recovery retry is pending for this same URL.
        // Recovery retries of one stream therefore add up, while a new stream or a normal reopen
        // starts again at zero.
        if (!startupRecoveryPending || !TextUtils.equals(startupRecoveryStreamUrl, streamUrl)) {
            startupRecoveryStreamUrl = streamUrl;
            startupRecoveryAttemptCount = 0;
        }
        // Cleared on every pass, so only the call made right after the recovery request counts as
        // a retry.
        startupRecoveryPending = false;
        if (startupHttpRecoveryRunnable != null) {
            handler.removeCallbacks(startupHttpRecoveryRunnable);
            startupHttpRecoveryRunnable = null;
        }
        cancelFirstFrameWatchdog();
        lastPlaybackStartAtMs = System.currentTimeMillis();
        // Unlike the recovery counter, the watchdog count is kept for as long as the URL stays the
        // same, even across ordinary reopens.
        if (!TextUtils.equals(firstFrameWatchdogStreamUrl, streamUrl)) {
            firstFrameWatchdogStreamUrl = streamUrl;
            firstFrameWatchdogAttemptCount = 0;
        }
        // Both tracking URLs above are recorded before this rewrite. streamUrl itself is then
        // overwritten, so later calls for this channel start from the HTTP form.
        if (streamUrl != null && streamUrl.startsWith("https://")) {
            if (shouldApplySessionHttpFallback(streamUrl)) {
                String httpFallbackUrl = toHttpUrl(streamUrl);
                if (!TextUtils.isEmpty(httpFallbackUrl) && !TextUtils.equals(httpFallbackUrl, streamUrl)) {
                    Log.w(TAG, "Applying session HTTPS->HTTP fallback for " + channelName + " / " + streamUrl);
                    streamUrl = httpFallbackUrl;
                }
            }
        }
        Log.d(TAG, "Opening channel " + channelName + " / " + streamUrl);
        startPreparedPlayback(streamUrl, streamUrl);
    }

    private void playYoutubeChannel() {
        String embedUrl = getYoutubeEmbedUrl();
        if (TextUtils.isEmpty(embedUrl)) {
            showError("YouTube ալիքի հղումը հասանելի չէ։");
            return;
        }

        String normalizedEmbedUrl = YoutubeWebViewController.normalizeEmbedUrl(embedUrl);
        String videoId = YoutubeWebViewController.extractVideoId(normalizedEmbedUrl);
        if (TextUtils.isEmpty(videoId)) {
            showError("YouTube ալիքի հղումը հասանելի չէ։");
            return;
        }
        // A video whose direct stream was refused lately plays in the WebView until the
        // preference expires.
        if (shouldPreferYoutubeWebView(videoId)) {
            showYoutubePlayer(normalizedEmbedUrl);
            return;
        }
        hideYoutubePlayer();
        if (isYoutubeStreamsSection()) {
            prewarmAdjacentYoutubeChannelsForFastSwitch();
        }

        // A cached resolution starts playback at once, with no loading message and no background
        // hop.
        YoutubePlaybackResolution cachedPlayback = getCachedYoutubePlaybackResolution(videoId);
        if (cachedPlayback != null) {
            Log.d(TAG, "Opening YouTube channel " + channelName + " / direct-cache " + cachedPlayback.detail);
            startYoutubePreparedPlayback(cachedPlayback, "youtube:" + videoId);
            return;
        }

        scheduleLoading("Միանում է՝ " + channelName + "...", LOADING_OVERLAY_DELAY_MS);
        hideError();
        // Captured on the main thread. The callback compares it with the live counter to detect a
        // later channel switch.
        final int generation = youtubeResolveGeneration;

        getYoutubeResolverExecutor().execute(() -> {
            YoutubePlaybackResolution directPlayback = null;
            Exception directFailure = null;
            try {
                directPlayback = resolveYoutubePlayback(videoId);
            } catch (Exception error) {
                directFailure = error;
            }

            YoutubePlaybackResolution finalDirectPlayback = directPlayback;
            Exception finalDirectFailure = directFailure;
            runOnUiThread(() -> {
                // Drop results for a channel that is no longer current.
                if (isDestroyed() || isFinishing() || generation != youtubeResolveGeneration) {
                    return;
                }
                // Success needs a non-empty playback URL. Only then is the WebView preference
                // dropped and the resolution cached for this video id.
                if (finalDirectPlayback != null && !TextUtils.isEmpty(finalDirectPlayback.playbackUrl)) {
                    clearYoutubeWebViewPreference(videoId);
                    saveYoutubePlaybackResolution(videoId, finalDirectPlayback);
                    Log.d(TAG, "Opening YouTube channel " + channelName + " / direct " + finalDirectPlayback.detail);
                    startYoutubePreparedPlayback(finalDirectPlayback, "youtube:" + videoId);
                    return;
                }
                // resolveYoutubePlayback catches adapter errors itself and returns null. A failed
                // resolve normally arrives here as null, not as directFailure.
                if (finalDirectFailure != null) {
                    Log.w(TAG, "Direct YouTube playback failed for " + channelName, finalDirectFailure);
                } else {
                    Log.w(TAG, "Direct YouTube playback unavailable for " + channelName);
                }
                showError(resolveRemoteText(
                        "errorYoutubeUrlUnavailable",
                        "YouTube ալիքի հղումը հասանելի չէ։"
                ));
            });
        });
    }

    private boolean isYoutubeStreamsSection() {
        // Either code matches, ignoring case.
        return "youtube_streams".equalsIgnoreCase(listCode) || "youtube_streams".equalsIgnoreCase(countryCode);
    }

    private void prewarmAdjacentYoutubeChannelsForFastSwitch() {
        if (countryChannels == null || countryChannels.size() < 2) {
            return;
        }
        int index = currentChannelIndex;
        // A stale or unset index falls back to a lookup by channel id. Without an id the prewarm
        // is skipped.
        if (index < 0 || index >= countryChannels.size()) {
            index = TextUtils.isEmpty(channelId) ? -1 : indexOfChannelById(countryChannels, channelId);
        }
        if (index < 0 || index >= countryChannels.size()) {
            return;
        }
        // Wraps around in both directions. With 5 channels and index 0, next is 1 and previous is
        // 4. Adding size before % keeps the result non-negative, since Java's % keeps the sign of
        // the dividend.
        int nextIndex = (index + 1) % countryChannels.size();
        int previousIndex = (index - 1 + countryChannels.size()) % countryChannels.size();
        prewarmYoutubeChannelIfNeeded(countryChannels.get(nextIndex));
        // With exactly two channels, next and previous are the same entry, so it is prewarmed
        // once.
        if (previousIndex != nextIndex) {
            prewarmYoutubeChannelIfNeeded(countryChannels.get(previousIndex));
        }
    }

    private void prewarmYoutubeChannelIfNeeded(ChannelRowModel model) {
        String youtubeUrl = getChannelYoutubeUrl(model);
        if (TextUtils.isEmpty(youtubeUrl)) {
            return;
        }
        // Runs on the same executor as the main resolution.
        getYoutubeResolverExecutor().execute(() -> prewarmYoutubeChannel(model, youtubeUrl));
    }

    private void startYoutubePreparedPlayback(YoutubePlaybackResolution playback, String mediaId) {
        // MERGED_AV without an audio URL falls through to single-URL playback of the video URL.
        if (playback.mode == YoutubePlaybackAdapter.Mode.MERGED_AV && !TextUtils.isEmpty(playback.audioPlaybackUrl)) {
            startPreparedMergedPlayback(playback.playbackUrl, playback.audioPlaybackUrl, mediaId);
            return;
        }
        startPreparedPlayback(playback.playbackUrl, mediaId);
    }

    /**
     * Runs as the controller's callback for every start. It resets per-item counters and buffering
     * state so values from the previous stream cannot trigger stall, drop or profile logic. The
     * first-frame watchdog is cancelled before it is rescheduled, so only one is pending.
     */
    private void prepareForPlaybackStart() {
        activeBufferingStartedAtMs = 0L;
        firstFrameRenderedForCurrentItem = false;
        droppedFramesInWindow = 0;
        droppedFramesWindowStartMs = 0L;
        lastNetworkProfileAppliedAt = 0L;
        lastAppliedNetworkProfileBucket = Integer.MIN_VALUE;
        lastStallCheckPositionMs = -1L;
        lastStallCheckAtMs = 0L;
        scheduleLoading("Միանում է՝ " + channelName + "...", LOADING_OVERLAY_DELAY_MS);
        hideError();
        cancelRebufferLoading();
        cancelRebufferRecovery();
        cancelPlaybackStallCheck();
        cancelFirstFrameWatchdog();
        scheduleFirstFrameWatchdogForCurrentStream();
        handler.removeCallbacks(relaxTrackQualityRunnable);
        handler.removeCallbacks(prewarmAdjacentChannelsRunnable);
        if (trackSelector != null) {
            // With no bandwidth meter, the track selector gets 0 as the startup estimate.
            long startupBitrate = bandwidthMeter != null ? bandwidthMeter.getBitrateEstimate() : 0L;
            trackSelector.setParameters(buildTrackSelectorParameters(
                    trackSelector.buildUponParameters(),
                    resolveStartupMaxVideoBitrateCap(initialMaxVideoBitrate),
                    false,
                    startupBitrate
            ));
        }
    }

    /**
     * initializePlayer may leave exoPlayer null, so the field is checked again after it runs.
     */
    private boolean ensurePlayerInitialized() {
        if (exoPlayer == null) {
            initializePlayer();
        }
        if (exoPlayer == null) {
            Log.w(TAG, "Player init returned null for " + channelName);
            showError(resolveRemoteText(
                    "error.playerUnavailable.hint",
                    "Ալիքը ժամանակավորապես հասանելի չէ"
            ));
            return false;
        }
        return true;
    }

    private void startPreparedPlayback(String playbackUrl, String mediaId) {
        if (!ensurePlayerInitialized()) {
            return;
        }
        // A null channel name is passed as an empty string.
        playbackSessionController.startPreparedPlayback(
                exoPlayer,
                playbackUrl,
                mediaId,
                channelName == null ? "" : channelName,
                this::prepareForPlaybackStart,
                buildLivePlaybackConfig(),
                playbackDataSourceFactory,
                youtubePlaybackDataSourceFactory,
                new PlaybackSessionController.RetryStrategy() {
                    @Override
                    public boolean shouldBypassLoadRetriesForYoutubeWebViewFallback(Throwable error) {
                        return PlayerActivity.this.shouldBypassLoadRetriesForYoutubeWebViewFallback(error);
                    }

                    @Override
                    public boolean shouldBypassLoadRetriesForHttpFallback(Throwable error) {
                        return PlayerActivity.this.shouldBypassLoadRetriesForHttpFallback(error);
                    }
                }
        );
        // Not reached when player init fails, so the title keeps the previous channel.
        setTitle(channelName);
    }

    private void startPreparedMergedPlayback(String videoPlaybackUrl, String audioPlaybackUrl, String mediaId) {
        if (!ensurePlayerInitialized()) {
            return;
        }
        playbackSessionController.startPreparedMergedPlayback(
                exoPlayer,
                videoPlaybackUrl,
                audioPlaybackUrl,
                mediaId,
                this::prepareForPlaybackStart,
                buildLivePlaybackConfig(),
                playbackDataSourceFactory,
                youtubePlaybackDataSourceFactory,
                new PlaybackSessionController.RetryStrategy() {
                    @Override
                    public boolean shouldBypassLoadRetriesForYoutubeWebViewFallback(Throwable error) {
                        return PlayerActivity.this.shouldBypassLoadRetriesForYoutubeWebViewFallback(error);
                    }

                    @Override
                    public boolean shouldBypassLoadRetriesForHttpFallback(Throwable error) {
                        return PlayerActivity.this.shouldBypassLoadRetriesForHttpFallback(error);
                    }
                }
        );
        setTitle(channelName);
    }

    @SuppressWarnings("unused")
    private MediaItem buildPlaybackMediaItem(Uri playbackUri, String mediaType, String mediaId) {
        return playbackSessionController.buildPlaybackMediaItem(
                playbackUri,
                mediaType,
                mediaId,
                buildLivePlaybackConfig()
        );
    }

    private PlaybackSessionController.LivePlaybackConfig buildLivePlaybackConfig() {
        return new PlaybackSessionController.LivePlaybackConfig(LIVE_HLS_TARGET_OFFSET_MS, LIVE_HLS_MIN_PLAYBACK_SPEED, LIVE_HLS_MAX_PLAYBACK_SPEED);
    }

    private boolean isYoutubeChannel() {
        // A YouTube stream URL takes the YouTube path even when no embed link is set.
        return YoutubeWebViewController.isYoutubeUrl(youtubeEmbed) || YoutubeWebViewController.isYoutubeUrl(streamUrl);
    }

    private boolean isYoutubeWebViewVisible() {
        YoutubeWebViewController controller = youtubeWebViewController;
        return controller != null && controller.isVisible();
    }

    private YoutubePlaybackResolution resolveYoutubePlayback(String videoId) throws IOException {
        try {
            YoutubePlaybackAdapter adapter = getYoutubePlaybackAdapter();
            int maxHeightHint = resolveYoutubeDirectMaxHeightHint();
            Log.d(TAG, "YouTube adapter resolving " + videoId + " maxHeight=" + maxHeightHint);
            YoutubePlaybackAdapter.PlaybackPlan plan = adapter.resolve(videoId, maxHeightHint);
            if (plan != null && !TextUtils.isEmpty(plan.videoUrl)) {
                Log.d(TAG, "YouTube adapter selected " + plan.detail + " mode=" + plan.mode);
                return new YoutubePlaybackResolution(
                        plan.mode,
                        plan.videoUrl,
                        plan.audioUrl,
                        plan.expiresAtMs,
                        plan.detail
                );
            }
        } catch (Exception adapterError) {
            Log.w(TAG, "YouTube adapter failed for " + videoId, adapterError);
        }
        return null;
    }

    /**
     * The result depends on the default fields. With networkSlowThresholdBps = 500_000 the lower
     * bound is max(450_000, 250_000) = 450_000. Below that the hint is 360, from 450_000 to
     * 499_999 it is 480, and above that it is 720. With no measurement, the 400_000 initial
     * estimate gives 360. Without a measurement, ultra-low cache mode comes before the weak-device
     * check.
     */
    private int resolveYoutubeDirectMaxHeightHint() {
        long bitrate = bandwidthMeter != null ? bandwidthMeter.getBitrateEstimate() : 0L;
        if (bitrate <= 0L) {
            if (ultraLowCacheMode) {
                return 360;
            }
            if (weakStreamingDevice) {
                return 480;
            }
            bitrate = initialBitrateEstimate;
        }
        // The 450_000 floor keeps the 360 band at least that wide. If the threshold is 450_000 or
        // lower, the 480 band is empty.
        if (bitrate < Math.max(450_000L, networkSlowThresholdBps / 2L)) {
            return 360;
        }
        if (bitrate < networkSlowThresholdBps) {
            return 480;
        }
        return 720;
    }

    @SuppressWarnings("unused")
    private YoutubePlaybackResolution resolveYoutubePlaybackLegacy(String videoId) throws IOException {
        String watchUrl = YOUTUBE_WATCH_BASE_URL + videoId;
        String html = fetchYoutubeWatchHtml(watchUrl);
        String playerResponseJson = extractYoutubePlayerResponseJson(html);
        if (TextUtils.isEmpty(playerResponseJson)) {
            Log.w(TAG, "YouTube resolver: no player response for " + videoId);
            return null;
        }
        try {
            JSONObject playerResponse = new JSONObject(playerResponseJson);
            JSONObject streamingData = playerResponse.optJSONObject("streamingData");
            if (streamingData == null) {
                Log.w(TAG, "YouTube resolver: no streamingData for " + videoId);
                return null;
            }
            // A live HLS manifest is preferred over any muxed format.
            String hlsManifestUrl = streamingData.optString("hlsManifestUrl", "");
            if (!TextUtils.isEmpty(hlsManifestUrl)) {
                return new YoutubePlaybackResolution(
                        YoutubePlaybackAdapter.Mode.SINGLE_URL,
                        hlsManifestUrl,
                        null,
                        extractYoutubeStreamExpiryMs(hlsManifestUrl),
                        "live-hls"
                );
            }
            String muxedUrl = extractYoutubeMuxedFormatUrl(streamingData.optJSONArray("formats"));
            return TextUtils.isEmpty(muxedUrl)
                    ? null
                    : new YoutubePlaybackResolution(
                            YoutubePlaybackAdapter.Mode.SINGLE_URL,
                            muxedUrl,
                            null,
                            extractYoutubeStreamExpiryMs(muxedUrl),
                            "muxed-format"
                    );
        } catch (Exception e) {
            Log.w(TAG, "Failed to parse YouTube player response for " + videoId, e);
            return null;
        }
    }

    private String fetchYoutubeWatchHtml(String watchUrl) throws IOException {
        // This is a blocking network call and must run off the main thread.
        MainThreadGuard.assertNotMainThread("PlayerActivity.fetchYoutubeWatchHtml");
        Request request = new Request.Builder()
                .url(watchUrl)
                .header("User-Agent", YOUTUBE_RESOLVER_USER_AGENT)
                .header("Accept-Language", "en-US,en;q=0.9")
                .header("Referer", "https://www.youtube.com/")
                .build();
        try (Response response = getYoutubeHttpClient().newCall(request).execute()) {
            // A non-2xx status or a missing body becomes an IOException. try-with-resources closes
            // the response on every path.
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code() + " for " + watchUrl);
            }
            return response.body().string();
        }
    }

    private String extractYoutubePlayerResponseJson(String html) {
        MainThreadGuard.assertNotMainThread("PlayerActivity.extractYoutubePlayerResponseJson");
        if (TextUtils.isEmpty(html)) {
            return null;
        }
        // The declared form is tried first. The shorter marker also matches a plain assignment.
        String[] markers = new String[] {
                "var ytInitialPlayerResponse = ",
                "ytInitialPlayerResponse = "
        };
        for (String marker : markers) {
            String json = extractJavascriptObjectLiteral(html, marker);
            if (!TextUtils.isEmpty(json)) {
                return json;
            }
        }
        return null;
    }

    // Returns the object literal from the first '{' after the marker up to its matching '}',
    // ignoring braces inside double-quoted strings.
    private String extractJavascriptObjectLiteral(String html, String marker) {
        MainThreadGuard.assertNotMainThread("PlayerActivity.extractJavascriptObjectLiteral");
        int markerIndex = html.indexOf(marker);
        if (markerIndex < 0) {
            return null;
        }
        int start = html.indexOf('{', markerIndex + marker.length());
        if (start < 0) {
            return null;
        }
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        for (int i = start; i < html.length(); i++) {
            char ch = html.charAt(i);
            // A backslash skips the next character, whether or not it is inside a string.
            if (escaped) {
                escaped = false;
                continue;
            }
            if (ch == '\\') {
                escaped = true;
                continue;
            }
            if (ch == '"') {
                inString = !inString;
                continue;
            }
            if (inString) {
                continue;
            }
            if (ch == '{') {
                depth++;
            } else if (ch == '}') {
                depth--;
                if (depth == 0) {
                    return html.substring(start, i + 1);
                }
            }
        }
        // The braces never balanced before the end of the page.
        return null;
    }

    private String extractYoutubeMuxedFormatUrl(JSONArray formats) {
        if (formats == null) {
            return null;
        }
        for (int i = 0; i < formats.length(); i++) {
            JSONObject format = formats.optJSONObject(i);
            if (format == null) {
                continue;
            }
            String url = format.optString("url", "");
            String mimeType = format.optString("mimeType", "");
            // Returns the first entry in array order that has a direct url and a video/ mime type.
            // Entries without a url field are skipped.
            if (!TextUtils.isEmpty(url) && mimeType.startsWith("video/")) {
                return url;
            }
        }
        return null;
    }

    /**
     * Returns null when preferences are not ready, the id is empty, or no usable unexpired entry
     * exists. Invalid entries are removed as a side effect.
     */
    private YoutubePlaybackResolution getCachedYoutubePlaybackResolution(@Nullable String videoId) {
        if (playerPrefs == null || TextUtils.isEmpty(videoId)) {
            return null;
        }
        String playbackUrl = playerPrefs.getString(YOUTUBE_STREAM_URL_PREF_PREFIX + videoId, null);
        String audioPlaybackUrl = playerPrefs.getString(YOUTUBE_STREAM_AUDIO_URL_PREF_PREFIX + videoId, null);
        String modeName = playerPrefs.getString(YOUTUBE_STREAM_MODE_PREF_PREFIX + videoId, null);
        long expiresAtMs = playerPrefs.getLong(YOUTUBE_STREAM_EXPIRY_PREF_PREFIX + videoId, 0L);
        if (TextUtils.isEmpty(playbackUrl)) {
            return null;
        }
        YoutubePlaybackAdapter.Mode mode = parseYoutubePlaybackMode(modeName);
        // A MERGED_AV entry is unusable without its audio URL, so the whole entry is dropped
        // rather than played as video only.
        if (mode == YoutubePlaybackAdapter.Mode.MERGED_AV && TextUtils.isEmpty(audioPlaybackUrl)) {
            clearCachedYoutubePlaybackResolution(videoId);
            return null;
        }
        // An expiry of 0 means no expiry. Otherwise an entry at or past its deadline is removed
        // and reported as a miss.
        if (expiresAtMs > 0L && System.currentTimeMillis() >= expiresAtMs) {
            clearCachedYoutubePlaybackResolution(videoId);
            return null;
        }
        return new YoutubePlaybackResolution(mode, playbackUrl, audioPlaybackUrl, expiresAtMs,
                "cached-" + mode.name().toLowerCase(Locale.US));
    }

    private void saveYoutubePlaybackResolution(@Nullable String videoId,
                                               @Nullable YoutubePlaybackResolution resolution) {
        if (playerPrefs == null || TextUtils.isEmpty(videoId) || resolution == null
                || TextUtils.isEmpty(resolution.playbackUrl)) {
            return;
        }
        android.content.SharedPreferences.Editor editor = playerPrefs.edit()
                .putString(YOUTUBE_STREAM_URL_PREF_PREFIX + videoId, resolution.playbackUrl)
                .putString(
                        YOUTUBE_STREAM_MODE_PREF_PREFIX + videoId,
                        (resolution.mode != null ? resolution.mode : YoutubePlaybackAdapter.Mode.SINGLE_URL).name()
                )
                .putLong(YOUTUBE_STREAM_EXPIRY_PREF_PREFIX + videoId, resolution.expiresAtMs)
                .remove(YOUTUBE_WEBVIEW_PREF_PREFIX + videoId);
        // The audio key is removed when absent, so a SINGLE_URL entry never picks up an audio URL
        // left by an earlier MERGED_AV entry.
        if (!TextUtils.isEmpty(resolution.audioPlaybackUrl)) {
            editor.putString(YOUTUBE_STREAM_AUDIO_URL_PREF_PREFIX + videoId, resolution.audioPlaybackUrl);
        } else {
            editor.remove(YOUTUBE_STREAM_AUDIO_URL_PREF_PREFIX + videoId);
        }
        editor.apply();
    }

    /**
     * An empty or unknown mode name, such as one from a renamed enum constant, reads as SINGLE_URL
     * instead of throwing.
     */
    private YoutubePlaybackAdapter.Mode parseYoutubePlaybackMode(@Nullable String modeName) {
        if (TextUtils.isEmpty(modeName)) {
            return YoutubePlaybackAdapter.Mode.SINGLE_URL;
        }
        try {
            return YoutubePlaybackAdapter.Mode.valueOf(modeName);
        } catch (IllegalArgumentException ignored) {
            return YoutubePlaybackAdapter.Mode.SINGLE_URL;
        }
    }

    private boolean shouldPreferYoutubeWebView(@Nullable String videoId) {
        if (playerPrefs == null || TextUtils.isEmpty(videoId)) {
            return false;
        }
        // The stored value is an expiry timestamp, not a flag. A missing value or 0 means no
        // preference, and a past value is removed on read.
        long expiresAtMs = playerPrefs.getLong(YOUTUBE_WEBVIEW_PREF_PREFIX + videoId, 0L);
        if (expiresAtMs <= 0L) {
            return false;
        }
        if (System.currentTimeMillis() >= expiresAtMs) {
            clearYoutubeWebViewPreference(videoId);
            return false;
        }
        return true;
    }

    private void saveYoutubeWebViewPreference(@Nullable String videoId) {
        if (playerPrefs == null || TextUtils.isEmpty(videoId)) {
            return;
        }
        // Prefer the WebView player for this video for the next six hours.
        playerPrefs.edit()
                .putLong(YOUTUBE_WEBVIEW_PREF_PREFIX + videoId,
                        System.currentTimeMillis() + YOUTUBE_WEBVIEW_PREFERENCE_TTL_MS)
                .apply();
    }

    private void clearYoutubeWebViewPreference(@Nullable String videoId) {
        if (playerPrefs == null || TextUtils.isEmpty(videoId)) {
            return;
        }
        playerPrefs.edit().remove(YOUTUBE_WEBVIEW_PREF_PREFIX + videoId).apply();
    }

    private void clearCachedYoutubePlaybackResolution(@Nullable String videoId) {
        if (playerPrefs == null || TextUtils.isEmpty(videoId)) {
            return;
        }
        playerPrefs.edit()
                .remove(YOUTUBE_STREAM_URL_PREF_PREFIX + videoId)
                .remove(YOUTUBE_STREAM_AUDIO_URL_PREF_PREFIX + videoId)
                .remove(YOUTUBE_STREAM_MODE_PREF_PREFIX + videoId)
                .remove(YOUTUBE_STREAM_EXPIRY_PREF_PREFIX + videoId)
                .apply();
    }

    private long extractYoutubeStreamExpiryMs(@Nullable String playbackUrl) {
        if (TextUtils.isEmpty(playbackUrl)) {
            return System.currentTimeMillis() + YOUTUBE_STREAM_FALLBACK_TTL_MS;
        }
        try {
            String expireValue = Uri.parse(playbackUrl).getQueryParameter("expire");
            if (!TextUtils.isEmpty(expireValue)) {
                long expSec = Long.parseLong(expireValue);
                // "expire" is read as epoch seconds and kept one minute early. For example, an
                // expire 600 s from now gives a deadline 540 s from now. A missing or unparsable
                // value, or one already inside that minute, falls back to 15 minutes from now.
                long expiresAtMs = (expSec * 1000L) - YOUTUBE_STREAM_EXPIRY_SAFETY_MS;
                if (expiresAtMs > System.currentTimeMillis()) {
                    return expiresAtMs;
                }
            }
        } catch (Exception ignored) {
        }
        return System.currentTimeMillis() + YOUTUBE_STREAM_FALLBACK_TTL_MS;
    }

    private void showYoutubePlayer(@NonNull String playbackUrl) {
        // Stops and clears ExoPlayer before the WebView takes over, so the two never play
        // together.
        if (exoPlayer != null) {
            exoPlayer.pause();
            exoPlayer.clearMediaItems();
        }
        getYoutubeWebViewController().show(playbackUrl, channelName);
        // Cancels any pending relaxTrackQualityRunnable post while the WebView is showing.
        handler.removeCallbacks(relaxTrackQualityRunnable);
    }

    private String getYoutubeEmbedUrl() {
        // Prefers youtubeEmbed when it is a YouTube URL, then streamUrl. If neither is,
        // youtubeEmbed is returned unchanged, which may be non-YouTube or null.
        return YoutubeWebViewController.isYoutubeUrl(youtubeEmbed) ? youtubeEmbed
                : YoutubeWebViewController.isYoutubeUrl(streamUrl) ? streamUrl : youtubeEmbed;
    }

    private OkHttpClient buildYoutubePlaybackHttpClient(int connectSec, int readSec) {
        // Send desktop-browser headers; YouTube hosts also get a matching Referer and Origin.
        return HttpClientFactory
                .newStreamingBuilder(connectSec, readSec)
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    Request.Builder req = request.newBuilder()
                            .header("User-Agent",
                                    YOUTUBE_RESOLVER_USER_AGENT)
                            .header("Accept", "*/*")
                            .header("Accept-Language", "en-US,en;q=0.9");
                    String host = request.url().host();
                    if (!TextUtils.isEmpty(host)) {
                        String lower = host.toLowerCase(Locale.US);
                        // Substring match, so subdomains such as per-server googlevideo.com hosts
                        // also get the YouTube Referer and Origin.
                        if (lower.contains("youtube.com")
                                || lower.contains("youtube-nocookie.com")
                                || lower.contains("googlevideo.com")) {
                            req.header("Referer", "https://www.youtube.com/")
                                    .header("Origin", "https://www.youtube.com");
                        }
                    }
                    return chain.proceed(req.build());
                })
                .build();
    }

    /**
     * Double-checked locking: the volatile field lets callers skip the lock once the client
     * exists. Timeouts are read only on first creation, so later config changes do not affect this
     * cached client.
     */
    private OkHttpClient getYoutubeHttpClient() {
        OkHttpClient existing = youtubeHttpClient;
        if (existing != null) return existing;
        synchronized (youtubeHttpClientLock) {
            if (youtubeHttpClient == null) {
                // Use configured player timeouts, falling back to defaults.
                AppConfig cfg = (appConfigRepository != null) ? appConfigRepository.getConfig() : null;
                AppConfig.Player playerConfig = (cfg != null) ? cfg.player : null;
                int connectSec = (playerConfig != null && playerConfig.connectTimeoutSec != null) ? playerConfig.connectTimeoutSec : 8;
                int readSec = (playerConfig != null && playerConfig.readTimeoutSec != null) ? playerConfig.readTimeoutSec : 20;
                // callTimeout = connect + read + small buffer
                long callTimeoutSec = (long) connectSec + readSec + 5L;

                youtubeHttpClient = HttpClientFactory
                        .newStreamingBuilder(connectSec, readSec)
                        .callTimeout(callTimeoutSec, TimeUnit.SECONDS)
                        .build();
            }
            return youtubeHttpClient;
        }
    }

    private void applyRemoteConfigToUiIfNeeded(@Nullable AppConfig config) {
        if (config == null) {
            return;
        }
        // Runs before the reference check below, so player settings are compared by value even
        // when the same config object is passed again.
        maybeSchedulePlayerConfigHotSwap(config);
        if (lastAppliedUiConfigRef == config) {
            return;
        }
        lastAppliedUiConfigRef = config;
        applyRemoteConfigToUi(config);
    }

    private void maybeSchedulePlayerConfigHotSwap(@Nullable AppConfig config) {
        String next = buildPlayerConfigFingerprint(config != null ? config.player : null);
        if (TextUtils.equals(latestPlayerConfigFingerprint, next)) {
            return;
        }
        latestPlayerConfigFingerprint = next;

        // A config seen before playback bootstrap is recorded in latestPlayerConfigFingerprint but
        // not scheduled. A later call with the same fingerprint returns at the check above.
        if (!playbackBootstrapCompleted) {
            return;
        }
        if (TextUtils.equals(appliedPlayerConfigFingerprint, next)) {
            return;
        }

        pendingPlayerConfigFingerprint = next;
        // Remove and re-post act as a debounce: several config updates within 500 ms collapse into
        // one swap. This works only because resolvePlayerConfigHotSwapRunnable returns the same
        // instance every time, so removeCallbacks matches the earlier post.
        handler.removeCallbacks(resolvePlayerConfigHotSwapRunnable());
        handler.postDelayed(resolvePlayerConfigHotSwapRunnable(), PLAYER_CONFIG_HOT_SWAP_DEBOUNCE_MS);
        Log.i(TAG, "Player config update detected; scheduling hot-swap applied="
                + appliedPlayerConfigFingerprint + " target=" + pendingPlayerConfigFingerprint);
    }

    @NonNull
    private Runnable resolvePlayerConfigHotSwapRunnable() {
        if (playerConfigHotSwapRunnable == null) {
            playerConfigHotSwapRunnable = () -> {
                if (isDestroyed() || isFinishing()) {
                    return;
                }
                // A rebuild is already running, so try again in 500 ms instead of starting a
                // second initializePlayer.
                if (playerConfigHotSwapInProgress) {
                    handler.postDelayed(resolvePlayerConfigHotSwapRunnable(), PLAYER_CONFIG_HOT_SWAP_DEBOUNCE_MS);
                    return;
                }
                if (TextUtils.isEmpty(pendingPlayerConfigFingerprint)
                        || TextUtils.equals(appliedPlayerConfigFingerprint, pendingPlayerConfigFingerprint)) {
                    return;
                }

                playerConfigHotSwapInProgress = true;
                String target = pendingPlayerConfigFingerprint;
                try {
                    Log.i(TAG, "Applying player config hot-swap current="
                            + appliedPlayerConfigFingerprint + " target=" + target);
                    initializePlayer(softwareDecoderForced);
                } catch (Exception e) {
                    Log.w(TAG, "Player config hot-swap failed", e);
                } finally {
                    playerConfigHotSwapInProgress = false;
                }

                // Keeps retrying every 500 ms while the applied fingerprint still differs from the
                // target. This covers a newer config that arrived during the swap, and a swap that
                // threw before the applied fingerprint was updated.
                if (!TextUtils.equals(appliedPlayerConfigFingerprint, pendingPlayerConfigFingerprint)) {
                    handler.postDelayed(resolvePlayerConfigHotSwapRunnable(), PLAYER_CONFIG_HOT_SWAP_DEBOUNCE_MS);
                }
            };
        }
        return playerConfigHotSwapRunnable;
    }

    @NonNull
    private String buildPlayerConfigFingerprint(@Nullable AppConfig.Player player) {
        if (player == null) {
            return "player:null";
        }
        StringBuilder sb = new StringBuilder(256);
        // Field order is part of the format. Reordering, adding or removing a part changes every
        // fingerprint and triggers one hot-swap on the next config. Example: minBufferMs 2000 with
        // maxBufferMs unset begins "player:v1|2000|null|...".
        sb.append("player:v1");
        appendPlayerFingerprintPart(sb, player.minBufferMs);
        appendPlayerFingerprintPart(sb, player.maxBufferMs);
        appendPlayerFingerprintPart(sb, player.bufferForPlaybackMs);
        appendPlayerFingerprintPart(sb, player.bufferForPlaybackAfterRebufferMs);
        appendPlayerFingerprintPart(sb, player.backBufferDurationMs);
        appendPlayerFingerprintPart(sb, player.initialBitrateEstimate);
        appendPlayerFingerprintPart(sb, player.initialMaxVideoBitrate);
        appendPlayerFingerprintPart(sb, player.networkSlowThresholdBps);
        appendPlayerFingerprintPart(sb, player.networkFastThresholdBps);
        appendPlayerFingerprintPart(sb, player.slowMaxVideoBitrate);
        appendPlayerFingerprintPart(sb, player.mediumMaxVideoBitrate);
        appendPlayerFingerprintPart(sb, player.fastMaxVideoBitrate);
        appendPlayerFingerprintPart(sb, player.httpCacheBytes);
        appendPlayerFingerprintPart(sb, player.disableHttpCache);
        appendPlayerFingerprintPart(sb, player.ultraLowCacheMode);
        appendPlayerFingerprintPart(sb, player.disableAdjacentPrewarm);
        appendPlayerFingerprintPart(sb, player.connectTimeoutSec);
        appendPlayerFingerprintPart(sb, player.readTimeoutSec);
        appendPlayerFingerprintPart(sb, player.weakLiveTargetBufferBytes);
        appendPlayerFingerprintPart(sb, player.weakNonLiveTargetBufferBytes);
        appendPlayerFingerprintPart(sb, player.weakRebufferOverlayDelayMs);
        appendPlayerFingerprintPart(sb, player.weakAdjacentPrewarmDelayMs);
        appendPlayerFingerprintPart(sb, player.weakFirstFrameWatchdogTimeoutMs);
        appendPlayerFingerprintPart(sb, player.disableSoftwareFallbackWithoutDecoderError);
        appendPlayerFingerprintPart(sb, player.runtimeRefreshEnabled);
        appendPlayerFingerprintPart(sb, player.runtimeRefreshIntervalMs);
        return sb.toString();
    }

    private void appendPlayerFingerprintPart(@NonNull StringBuilder sb, @Nullable Object value) {
        sb.append('|');
        // A null field is written as "null", so an unset field and one set to its default give
        // different fingerprints.
        sb.append(value == null ? "null" : value);
    }


    private void loadPlayerBrandLogo(@Nullable String logoUrl) {
        if (playerBrandLogoView == null || TextUtils.isEmpty(logoUrl)) return;
        ImageLoadSpec spec = ImageLoadSpec.fromView(
                playerBrandLogoView,
                getResources().getDimensionPixelSize(R.dimen.player_header_logo_width),
                getResources().getDimensionPixelSize(R.dimen.player_header_logo_height),
                "player-brand-logo",
                true,
                false
        );
        RemoteImageLoader.loadInto(
                playerBrandLogoView,
                logoUrl,
                "YOUR_GITHUB_TOKEN",
                spec,
                null
        );
    }

    private void applyRemoteConfigToUi(@Nullable AppConfig config) {
        if (config == null) {
            return;
        }
        if (config.branding != null && playerBrandLogoView != null) {
            // A blank or whitespace-only playerLogoUrl falls back to headerLogoUrl.
            String desiredPlayerLogoUrl = (config.branding.playerLogoUrl != null
                    && !config.branding.playerLogoUrl.trim().isEmpty())
                    ? config.branding.playerLogoUrl
                    : config.branding.headerLogoUrl;
            // lastPlayerLogoUrl is set before loading, so a repeated config does not reload the
            // same logo. While non-critical startup work is locked, the URL waits in
            // pendingPlayerLogoUrl.
            if (!TextUtils.isEmpty(desiredPlayerLogoUrl) && !TextUtils.equals(lastPlayerLogoUrl, desiredPlayerLogoUrl)) {
                lastPlayerLogoUrl = desiredPlayerLogoUrl;
                if (isNonCriticalStartupLocked()) {
                    pendingPlayerLogoUrl = desiredPlayerLogoUrl;
                } else {
                    loadPlayerBrandLogo(desiredPlayerLogoUrl);
                }
            }
        }

        applyFeatureFlags(config);

        applyRemoteUiElements(config);

        if (browserCountryAdapter != null) {
            browserCountryAdapter.setUiConfig(config);
        }
        if (browserChannelAdapter != null) {
            browserChannelAdapter.setUiConfig(config);
        }

        if (adminPostBannerView != null) {
            adminPostBannerView.applyRemoteConfig(
                    config,
                    "banner.adminPost",
                    "banner.adminPost.text",
                    "banner.adminPost.button"
            );
        }

        Map<String, String> strings = config.strings;
        // Only keys present in the map override text; labels whose key is missing keep their
        // current text.
        if (strings != null && !strings.isEmpty()) {
            if (playerCountryOverlayTitle != null) {
                String s = getStringOverride(strings, "playerCountriesTitle", null);
                if (s != null) playerCountryOverlayTitle.setText(s);
            }
            if (playerCountryOverlayHint != null) {
                String s = getStringOverride(strings, "playerCountriesHint", null);
                if (s != null) playerCountryOverlayHint.setText(s);
            }
            if (playerChannelOverlayTitle != null) {
                String s = getStringOverride(strings, "playerChannelsTitle", null);
                if (s != null) playerChannelOverlayTitle.setText(s);
            }
            if (playerChannelOverlayHint != null) {
                String s = getStringOverride(strings, "playerChannelsHint", null);
                if (s != null) playerChannelOverlayHint.setText(s);
            }
        }

        if (config.theme != null) {
            Integer start = parseThemeColor(config.theme.surfaceStart);
            Integer end = parseThemeColor(config.theme.surfaceEnd);
            // The background changes only when both colours parse. Flat mode uses the start colour
            // alone.
            if (start != null && end != null) {
                View root = findViewById(android.R.id.content);
                if (shouldUseFlatWeakDrawables()) {
                    if (root != null) {
                        root.setBackgroundColor(start);
                    }
                } else {
                    GradientDrawable gradientDrawable = new GradientDrawable(
                            GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[]{start, end}
                    );
                    if (root != null) {
                        root.setBackground(gradientDrawable);
                    }
                }
            }

            Integer textPrimary = parseThemeColor(config.theme.textPrimary);
            Integer textSecondary = parseThemeColor(config.theme.textSecondary);
            Integer accent = parseThemeColor(config.theme.accent);
            if (playerCountryOverlayTitle != null && textPrimary != null) {
                playerCountryOverlayTitle.setTextColor(textPrimary);
            }
            if (playerCountryOverlayHint != null && textSecondary != null) {
                playerCountryOverlayHint.setTextColor(textSecondary);
            }
            if (playerChannelOverlayTitle != null && textPrimary != null) {
                playerChannelOverlayTitle.setTextColor(textPrimary);
            }
            if (playerChannelOverlayHint != null && textSecondary != null) {
                playerChannelOverlayHint.setTextColor(textSecondary);
            }
            if (playerCountryOverlayAccent != null && accent != null) {
                playerCountryOverlayAccent.setBackgroundColor(accent);
            }
        }
    }

    private void applyPaywallBranding(@Nullable AppConfig config) {
        if (paywallLogoView == null) {
            return;
        }
        // The URL order is paywall.logoUrl, then branding.playerLogoUrl, then headerLogoUrl.
        String desired = null;
        if (config != null && config.paywall != null && !TextUtils.isEmpty(config.paywall.logoUrl)) {
            desired = config.paywall.logoUrl;
        } else if (config != null && config.branding != null) {
            desired = !TextUtils.isEmpty(config.branding.playerLogoUrl)
                    ? config.branding.playerLogoUrl
                    : config.branding.headerLogoUrl;
        }
        // Resets to the bundled drawable before a remote load, or with no remote logo; the same
        // URL again keeps the logo already loaded.
        if (TextUtils.isEmpty(desired) || !TextUtils.equals(lastPaywallLogoUrl, desired)) {
            paywallLogoView.setImageResource(R.drawable.on_screen);
        }
        if (!TextUtils.isEmpty(desired) && !TextUtils.equals(lastPaywallLogoUrl, desired)) {
            lastPaywallLogoUrl = desired;
            ImageLoadSpec spec = ImageLoadSpec.fromView(
                    paywallLogoView,
                    getResources().getDimensionPixelSize(R.dimen.player_header_logo_width),
                    getResources().getDimensionPixelSize(R.dimen.player_header_logo_height),
                    "paywall-logo",
                    true,
                    false
            );
            RemoteImageLoader.loadInto(
                    paywallLogoView,
                    desired,
                    "YOUR_GITHUB_TOKEN",
                    spec,
                    null
            );
        }
    }

    @Nullable
    private Integer parseThemeColor(@Nullable String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            // Any parse failure yields null, so an invalid colour leaves the current colour in
            // place instead of throwing.
            return AppConfigSanitizer.parseColorToArgb(value.trim());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Null map or key, a missing value, or a blank value all yield fallback. Otherwise the trimmed
     * value is returned.
     */
    private String getStringOverride(Map<String, String> overrides, String key, String fallback) {
        if (overrides == null || key == null) {
            return fallback;
        }
        String value = overrides.get(key);
        if (value == null) {
            return fallback;
        }

        String trimmed = value.trim();
        return trimmed.isEmpty() ? fallback : trimmed;
    }

    private String resolveRemoteText(String key, String fallback) {
        AppConfig config = appConfigRepository != null ? appConfigRepository.getConfig() : null;
        return RemoteUiHelper.resolveText(config, key, fallback);
    }

    private String resolveRemoteHint(String key, String fallback) {
        AppConfig config = appConfigRepository != null ? appConfigRepository.getConfig() : null;
        return RemoteUiHelper.resolveHint(config, key, fallback);
    }

    private void applyFeatureFlags(AppConfig config) {
        if (config == null || config.features == null) {
            return;
        }

        // The trial chip is hidden only when the installation-id flag is off and access status is
        // "active". This method never shows it again.
        if (trialChip != null
                && !Boolean.TRUE.equals(config.features.showInstallationId)
                && "active".equals(accessStatus != null ? accessStatus.status : "")) {
            trialChip.setVisibility(View.GONE);
        }

        if (playerOverlayInstallationIdView != null) {
            playerOverlayInstallationIdView.setVisibility(
                    Boolean.TRUE.equals(config.features.showInstallationId) ? View.VISIBLE : View.GONE);
        }

        if (playerChannelSearchInput != null) {
            playerChannelSearchInput.setVisibility(
                    Boolean.TRUE.equals(config.features.showSearch) ? View.VISIBLE : View.GONE);
        }
        // The search status is only ever hidden here, when search is disabled; it is never made
        // visible.
        if (playerChannelSearchStatus != null && !Boolean.TRUE.equals(config.features.showSearch)) {
            playerChannelSearchStatus.setVisibility(View.GONE);
        }

        if (adOverlayRoot != null && !Boolean.TRUE.equals(config.features.showAds)) {
            adOverlayRoot.setVisibility(View.GONE);
        }
    }

    private void applyRemoteUiElements(AppConfig config) {
        RemoteUiHelper.apply(trialChip, RemoteUiHelper.getElement(config, "trial_chip"));
        RemoteUiHelper.apply(playerCountryOverlayTitle, RemoteUiHelper.getElement(config, "player_country_overlay_title"));
        RemoteUiHelper.apply(playerCountryOverlayHint, RemoteUiHelper.getElement(config, "player_country_overlay_hint"));
        RemoteUiHelper.apply(playerChannelOverlayTitle, RemoteUiHelper.getElement(config, "player_channel_overlay_title"));
        RemoteUiHelper.apply(playerChannelOverlayHint, RemoteUiHelper.getElement(config, "player_channel_overlay_hint"));
        RemoteUiHelper.apply(playerChannelSearchInput, RemoteUiHelper.getElement(config, "player_channel_search_input"));
        RemoteUiHelper.apply(playerChannelSearchStatus, RemoteUiHelper.getElement(config, "player_channel_search_status"));
        RemoteUiHelper.apply(errorTitleView, RemoteUiHelper.getElement(config, "error.playerUnavailable.title"));
        RemoteUiHelper.apply(errorHintView, RemoteUiHelper.getElement(config, "error.playerUnavailable.hint"));
        RemoteUiHelper.apply(loadingText, RemoteUiHelper.getElement(config, "loading_text"));
        RemoteUiHelper.apply(adTitleView, RemoteUiHelper.getElement(config, "ad_title"));
        if (playerChannelSearchInput != null) {
            // Falls back to the hint already set on the view, or "" if none.
            playerChannelSearchInput.setHint(
                    resolveRemoteHint(
                            "player_channel_search_input",
                            playerChannelSearchInput.getHint() != null ? playerChannelSearchInput.getHint().toString() : ""));
        }
    }

    /**
     * Precedence: remote config channelsUrl used verbatim, then the cached bootstrap base plus the
     * suffix, then the built-in base. Returns "" only if all three are empty.
     */
    private String resolveChannelsUrl() {
        AppConfig config = appConfigRepository != null ? appConfigRepository.getConfig() : null;
        if (config != null
                && config.dataSources != null
                && !TextUtils.isEmpty(config.dataSources.channelsUrl)) {
            return config.dataSources.channelsUrl;
        }
        BackendBootstrapResolver.Snapshot bootstrapSnapshot = BackendBootstrapResolver.getCachedSnapshot();
        if (bootstrapSnapshot != null && !TextUtils.isEmpty(bootstrapSnapshot.backendBaseUrl)) {
            return bootstrapSnapshot.backendBaseUrl + PLAYER_CHANNELS_URL_SUFFIX;
        }
        String fallbackBackendBaseUrl = normalizeBackendBaseUrl("https://backend.example/api/v1");
        return !TextUtils.isEmpty(fallbackBackendBaseUrl)
                ? fallbackBackendBaseUrl + PLAYER_CHANNELS_URL_SUFFIX
                : "";
    }

    private String normalizeBackendBaseUrl(String rawUrl) {
        String normalized = rawUrl == null ? "" : rawUrl.trim();
        if (TextUtils.isEmpty(normalized)) {
            return "";
        }
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        if (normalized.endsWith("/api/v1") || normalized.endsWith("/api/v2")) {
            return normalized.substring(0, normalized.lastIndexOf("/api/"));
        }
        return normalized;
    }

    /**
     * Double-checked lazy init. The volatile field is read once into a local so the fast path
     * takes no lock. The lock ensures only one adapter is ever built while the field is null.
     * After closeOwnedHttpClients nulls the field, the next call builds a fresh adapter.
     */
    private YoutubePlaybackAdapter getYoutubePlaybackAdapter() {
        YoutubePlaybackAdapter existing = youtubePlaybackAdapter;
        if (existing != null) {
            return existing;
        }
        synchronized (youtubePlaybackAdapterLock) {
            if (youtubePlaybackAdapter == null) {
                youtubePlaybackAdapter = new YoutubePlaybackAdapter(getYoutubeHttpClient());
            }
            return youtubePlaybackAdapter;
        }
    }

    /**
     * Created once and reused until releaseYoutubeWebView nulls it.
     */
    private YoutubeWebViewController getYoutubeWebViewController() {
        if (youtubeWebViewController != null) {
            return youtubeWebViewController;
        }

        youtubeWebViewController = new YoutubeWebViewController(
                new YoutubeWebViewController.Host() {
                    @Override
                    public Activity getActivity() {
                        return PlayerActivity.this;
                    }

                    @Override
                    public OkHttpClient getYoutubeHttpClient() {
                        return PlayerActivity.this.getYoutubeHttpClient();
                    }

                    @Override
                    public void onYoutubePlayerReady() {
                        PlayerActivity.this.acknowledgePlaybackStarted("youtube-ready");
                        PlayerActivity.this.hideLoading();
                        hideError();
                    }

                    @Override
                    public void onYoutubePlayerStateChanged(int state) {
                        // Only states 1 and 3 count as playback started; every other state is
                        // ignored.
                        if (state != 1 && state != 3) {
                            return;
                        }
                        PlayerActivity.this.acknowledgePlaybackStarted("youtube-state-" + state);
                        PlayerActivity.this.hideLoading();
                        hideError();
                    }

                    @Override
                    public void hidePlayerVideoOutput() {
                        PlayerActivity.this.hidePlayerVideoOutput();
                    }

                    @Override
                    public void showPlayerVideoOutput() {
                        PlayerActivity.this.showPlayerVideoOutput();
                    }

                    @Override
                    public void bringPlayerOverlaysToFront() {
                        PlayerActivity.this.bringPlayerOverlaysToFront();
                    }

                    @Override
                    public void scheduleLoading(String message, long delayMs) {
                        PlayerActivity.this.scheduleLoading(message, delayMs);
                    }

                    @Override
                    public void hideError() {
                        PlayerActivity.this.hideError();
                    }

                    @Override
                    public void showError(String message) {
                        PlayerActivity.this.showError(message);
                    }
                },
                youtubeWebViewHost,
                INITIAL_STREAM_RECOVERY_DELAY_MS);
        return youtubeWebViewController;
    }

    private void hideYoutubePlayer() {
        if (youtubeWebViewController == null) {
            return;
        }
        // On weak or low-memory devices the WebView is released outright rather than hidden. The
        // native video output then has to be shown again and the overlays restacked above it.
        if (weakStreamingDevice || constrainedMemoryDevice) {
            releaseYoutubeWebView();
            showPlayerVideoOutput();
            bringPlayerOverlaysToFront();
            return;
        }
        youtubeWebViewController.hide();
    }

    private void releaseYoutubeWebView() {
        if (youtubeWebViewController == null) {
            return;
        }
        youtubeWebViewController.release();
        youtubeWebViewController = null;
    }

    /**
     * Shuts down every client this activity owns. The shared and YouTube playback clients are
     * nulled without a lock, while the lazily built YouTube client and adapter are nulled under
     * their own locks. Both data source factories are dropped with them.
     */
    private void closeOwnedHttpClients() {
        closeHttpClient(sharedHttpClient);
        sharedHttpClient = null;
        closeHttpClient(youtubePlaybackHttpClient);
        youtubePlaybackHttpClient = null;
        synchronized (youtubeHttpClientLock) {
            closeHttpClient(youtubeHttpClient);
            youtubeHttpClient = null;
        }
        // The adapter is released and nulled under the same lock that getYoutubePlaybackAdapter
        // uses to create it.
        synchronized (youtubePlaybackAdapterLock) {
            if (youtubePlaybackAdapter != null) {
                youtubePlaybackAdapter.release();
            }
            youtubePlaybackAdapter = null;
        }
        playbackDataSourceFactory = null;
        youtubePlaybackDataSourceFactory = null;
    }

    /**
     * Only the client's cache is closed here. Any exception is swallowed so the remaining clients
     * in closeOwnedHttpClients are still processed.
     */
    private void closeHttpClient(OkHttpClient client) {
        if (client == null) {
            return;
        }
        try {
            Cache cache = client.cache();
            if (cache != null) {
                cache.close();
            }
        } catch (Exception ignored) {
        }
    }

    private void clearDirectoryContents(File directory) {
        if (directory == null || !directory.exists() || !directory.isDirectory()) {
            return;
        }
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            deleteRecursively(child);
        }
    }

    // Clears the cache when the last prune is older than the interval or the cache grew past the size limit.
    private void maybePruneUltraLowHttpCache(File cacheDirectory) {
        MainThreadGuard.assertNotMainThread("PlayerActivity.maybePruneUltraLowHttpCache");
        if (!cacheDirectory.exists() || !cacheDirectory.isDirectory()) {
            return;
        }

        long nowMs = System.currentTimeMillis();
        // Kept in SharedPreferences, so the interval spans app restarts.
        long lastPruneAt = playerPrefs != null ? playerPrefs.getLong(HTTP_CACHE_LAST_PRUNE_AT_PREF_KEY, 0L) : 0L;
        long totalBytes = computeDirectorySize(cacheDirectory);
        // A missing timestamp (0) forces a prune. If the clock moved backwards, the difference is
        // negative, so only the size check can trigger.
        boolean ttlExpired = lastPruneAt <= 0L || nowMs - lastPruneAt >= HTTP_CACHE_MIN_PRUNE_INTERVAL_MS;
        boolean oversized = totalBytes > HTTP_CACHE_MAX_SIZE_BYTES;

        if (!ttlExpired && !oversized) {
            return;
        }

        // The prune time is recorded only after the directory was cleared. The check is skipped
        // entirely when the directory does not exist.
        clearDirectoryContents(cacheDirectory);
        if (playerPrefs != null) {
            playerPrefs.edit().putLong(HTTP_CACHE_LAST_PRUNE_AT_PREF_KEY, nowMs).apply();
        }
        Log.d(TAG, "Pruned ultra-low HTTP cache sizeBytes=" + totalBytes
                + " ttlExpired=" + ttlExpired
                + " oversized=" + oversized);
    }

    private long computeDirectorySize(File directory) {
        MainThreadGuard.assertNotMainThread("PlayerActivity.computeDirectorySize");
        long total = 0L;
        File[] children = directory.listFiles();
        if (children == null || children.length == 0) {
            return total;
        }
        for (File child : children) {
            if (child == null || !child.exists()) {
                continue;
            }
            // Subdirectories are summed recursively, and file lengths are clamped to zero or more.
            total += child.isDirectory() ? computeDirectorySize(child) : Math.max(0L, child.length());
        }
        return total;
    }

    private void deleteRecursively(File target) {
        MainThreadGuard.assertNotMainThread("PlayerActivity.deleteRecursively");
        if (target == null || !target.exists()) {
            return;
        }
        // Children go first because File.delete fails on a non-empty directory. A failed delete is
        // only logged and does not stop the walk.
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children != null) {
                for (File entry : children) {
                    deleteRecursively(entry);
                }
            }
        }
        if (!target.delete()) {
            Log.d(TAG, "Could not delete cache entry: " + target.getAbsolutePath());
        }
    }

    /**
     * Each bringToFront moves its view to the top, so call order sets the final stacking. The ad
     * overlay ends up topmost, then paywall, error, loading and channel overlay, down to the brand
     * logo.
     */
    private void bringPlayerOverlaysToFront() {
        if (playerBrandLogoView != null) {
            playerBrandLogoView.bringToFront();
        }
        if (trialChip != null) {
            trialChip.bringToFront();
        }
        if (adminPostBannerView != null) {
            adminPostBannerView.bringToFront();
        }
        if (channelToast != null) {
            channelToast.bringToFront();
        }
        if (playerChannelOverlay != null) {
            playerChannelOverlay.bringToFront();
        }
        if (loadingOverlay != null) {
            loadingOverlay.bringToFront();
        }
        if (errorOverlay != null) {
            errorOverlay.bringToFront();
        }
        if (paywallOverlay != null) {
            paywallOverlay.bringToFront();
        }
        if (adOverlayRoot != null) {
            adOverlayRoot.bringToFront();
        }
    }

    /**
     * Groups playback error codes into three user messages: stream unavailable, decoder failure
     * and weak connection.
     */
    private String formatPlaybackError(PlaybackException error) {
        int errorCode = error.errorCode;
        if (errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                || errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND
                || errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED
                || errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED
                || errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED) {
            return "Այս ալիքի հոսքը հիմա հասանելի չէ։";
        }
        if (errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                || errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED) {
            return "Սարքը չկարողացավ ճիշտ բացել տեսանյութը։";
        }
        if (errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                || errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) {
            return "Կապը թույլ է։ Ալիքը նորից փորձեք միացնել։";
        }
        // Falls back to the raw exception message unless it is blank or the generic "Source error"
        // (case-insensitive).
        if (!TextUtils.isEmpty(error.getMessage()) && !"Source error".equalsIgnoreCase(error.getMessage().trim())) {
            return "Նվագարկման սխալ․ " + error.getMessage().trim();
        }
        return "Չհաջողվեց նվագարկել այս ալիքը։ Կրկնեք փորձը։";
    }

    /**
     * On touch UIs a pending overlay restore replaces the refresh for this call.
     */
    private void resolveCurrentChannel() {
        syncPlayerBrowseState();
        if (mobileTouchUi) {
            if (restoreOverlayStatePending) {
                restoreOverlayStateIfNeeded();
                return;
            }
        }
        refreshBrowserOverlay();
    }

    private void syncBrowserSelectionToCurrentChannel() {
        if (screenViewModel == null) {
            return;
        }
        syncPlayerBrowseState();
    }

    /**
     * Returns the first matching index. Returns -1 for an empty list, an empty code or no match.
     */
    private int findCountryIndex(String countryCode) {
        if (availableCountries.isEmpty() || TextUtils.isEmpty(countryCode)) {
            return -1;
        }
        for (int i = 0; i < availableCountries.size(); i++) {
            CountryRowModel country = availableCountries.get(i);
            if (country != null && TextUtils.equals(countryCode, country.getCode())) {
                return i;
            }
        }
        return -1;
    }

    private void refreshBrowserOverlay() {
        syncPlayerBrowseState();
    }

    private void refreshBrowserOverlayChromeOnly() {
        if (screenViewModel == null) {
            return;
        }
        screenViewModel.onOverlayChromeChanged(
                compactChannelOverlay,
                browserCountriesFocused,
                overlayBrowseStep,
                resolveOverlayDensityMode());
    }

    private void renderBrowserOverlayState(PlayerBrowseUiState state) {
        // Ignores null state and any state arriving while the activity is finishing or destroyed.
        if (state == null || isDestroyed() || isFinishing()) {
            return;
        }

        // Timing is taken only on TV, where it is logged. dispatchMs covers adapter submission,
        // not layout.
        long renderStartNs = tvUi ? System.nanoTime() : 0L;

        // State is stored even while the overlay is hidden, so the next time it opens it has
        // current lists and indexes. Only adapter submission is skipped.
        latestBrowseUiState = state;
        availableCountries = state.getCountries();
        browserChannels = state.getChannels();
        countryChannels = state.getPlaybackChannels();
        browserCountryIndex = state.getBrowserCountryIndex();
        browserChannelIndex = state.getBrowserChannelIndex();
        currentChannelIndex = state.getCurrentChannelIndex();
        overlayDensityMode = state.getDensityMode();
        // A toast shown before the list now played arrived (a channel of another section chosen
        // in the overlay) is recounted from it.
        if (channelToast != null && channelToast.getVisibility() == View.VISIBLE) {
            channelToast.setText(formatChannelToast(channelName));
        }

        if (!isChannelOverlayVisible()) {
            return;
        }

        applyOverlayListPerformanceConfig();

        if (browserCountryAdapter != null) {
            browserCountryAdapter.setDensityMode(overlayDensityMode);
            browserCountryAdapter.submit(availableCountries, state.getCountriesVersion(), browserCountryIndex);
        }
        if (browserChannelAdapter != null) {
            browserChannelAdapter.setDensityMode(overlayDensityMode);
            browserChannelAdapter.submit(browserChannels, state.getChannelsVersion(), browserChannelIndex);
        }
        if (tvUi) {
            long dispatchMs = (System.nanoTime() - renderStartNs) / 1_000_000L;
            Log.d(TAG, "TV player overlay submit countries=" + availableCountries.size()
                    + " channels=" + browserChannels.size()
                    + " cVer=" + state.getCountriesVersion()
                    + " chVer=" + state.getChannelsVersion()
                    + " dispatchMs=" + dispatchMs);
        }
        if (playerChannelListView != null) {
            playerChannelListView.setVisibility(state.isChannelListEmpty() ? View.INVISIBLE : View.VISIBLE);
        }
        updateChannelSearchStatus(state.getSearchState());
        syncSearchInputText();
        updatePlayerJankStateLabel();
        updateBrowserOverlayChrome();
        // Initial focus is applied once on non-touch UIs. It waits until the skeleton is gone and
        // search is not in use, and it is posted so it runs after this render returns.
        if (!mobileTouchUi
                && initialOverlayFocusPending
                && !state.getShowSkeleton()
                && !overlaySearchNavigationActive
                && !isSearchInputFocused()) {
            initialOverlayFocusPending = false;
            playerChannelOverlay.post(this::syncBrowserFocus);
        }
    }

    private void renderScreenState(@Nullable PlayerScreenUiState state) {
        if (state == null || isDestroyed() || isFinishing()) {
            return;
        }
        if (shouldShortCircuitRenderForSuppressedEntryAd(state)) {
            renderBlockingOperation(
                    state.getBlockingOperation(),
                    state.isLoading(),
                    state.getLoadingMessage());
            // The key is recorded even on the fast path, so the next comparison is made against
            // the latest state.
            snapshotLastScreenRenderKey(state);
            return;
        }
        // The config is applied before the access status, and the paywall is refreshed after each,
        // so it reflects both.
        AppConfigSnapshot appConfigSnapshot = state.getAppConfigSnapshot();
        if (appConfigSnapshot != null) {
            AppConfig currentConfig = appConfigSnapshot.readOnlyConfig();
            applyRemoteConfigToUiIfNeeded(currentConfig);
            updatePaywallUi();
            if (currentConfig != null) {
                AdManager.getInstance(getApplicationContext()).updateConfig(currentConfig.ads);
            }
        }
        if (state.getAccessState() != null && state.getAccessState().accessStatus != null) {
            accessStatus = state.getAccessState().accessStatus;
            updateTrialUi();
            updatePaywallUi();
            // Access granted while the paywall is up: it leaves, and an idle or empty player
            // starts the channel (HLS or YouTube), as pollAccessState does for HLS.
            if ("active".equals(accessStatus.status) && paywallOverlay.getVisibility() == View.VISIBLE) {
                hidePaywall();
                if (exoPlayer != null && (exoPlayer.getPlaybackState() == Player.STATE_IDLE
                        || exoPlayer.getCurrentTimeline().isEmpty())) {
                    playCurrentChannel();
                }
            }
        }
        renderBrowserOverlayState(state.getBrowse());
        updateAdminPostBanner(state.getAdminPostText(), state.getAdminPostUrl(), state.getAdminPostButtonLabel());
        renderBlockingOperation(
                state.getBlockingOperation(),
                state.isLoading(),
                state.getLoadingMessage());
        // The snapshot is taken last, so it only records a state that has been fully drawn.
        snapshotLastScreenRenderKey(state);
    }

    private void handleScreenEffect(@Nullable PlayerScreenEffect effect) {
        if (effect == null || isDestroyed() || isFinishing()) {
            return;
        }
        if (effect instanceof PlayerScreenEffect.AwaitEntryAd) {
            // When no entry ad can be shown, playback continues at once and the view model is told
            // the ad finished. Without a view model, nothing happens here.
            if (!tryShowPlayerEntryAd() && screenViewModel != null) {
                continueAfterPlayerEntryAdReady();
                screenViewModel.onPlayerEntryAdFinished();
            }
            return;
        }
        if (effect instanceof PlayerScreenEffect.ReadyForPlayback) {
            continueAfterPlayerEntryAdReady();
            return;
        }
        if (effect instanceof PlayerScreenEffect.ExitScreen) {
            finish();
            return;
        }
        if (effect instanceof PlayerScreenEffect.ShowError) {
            PlayerScreenEffect.ShowError errorEffect = (PlayerScreenEffect.ShowError) effect;
            showError(errorEffect.getMessage());
            return;
        }
        if (effect instanceof PlayerScreenEffect.ShowAppConfigUnavailableDialog) {
            PlayerScreenEffect.ShowAppConfigUnavailableDialog dialogEffect =
                    (PlayerScreenEffect.ShowAppConfigUnavailableDialog) effect;
            showAppConfigUnavailableDialog(new Exception(dialogEffect.getMessage()));
        }
    }

    private void renderBlockingOperation(
            @Nullable CancellableOperationUiState blockingOperation,
            boolean isLoading,
            @Nullable String loadingMessage) {
        if (blockingOperation != null
                && blockingOperation.getVisible()
                && shouldSuppressBlockingOperation(blockingOperation.getStage(), hasPlaybackActuallyStarted())) {
            // Playback already running means the entry-ad stage is stale. Acknowledging it closes
            // any ad overlay and informs the view model.
            if (hasPlaybackActuallyStarted()) {
                Log.d(TAG, "Overlay: suppressing stale PLAYER_ENTRY_AD after playback start");
                acknowledgePlaybackStarted("entry-ad-blocking-state");
            } else {
                Log.d(TAG, "Overlay: suppressing PLAYER_ENTRY_AD blocking overlay");
            }
            hideLoading();
            return;
        }
        if (blockingOperation != null && blockingOperation.getVisible()) {
            // Visibility is read before and after the update, so the mobile chrome is re-laid out
            // only when the overlay actually appears or disappears.
            boolean wasVisible = loadingOverlay != null && loadingOverlay.getVisibility() == View.VISIBLE;
            activeLoadingOperationStage = blockingOperation.getStage();
            scheduleLoading(blockingOperation.getMessage(), 0L);
            if (loadingTitle != null) {
                loadingTitle.setText(blockingOperation.getTitle());
                loadingTitle.setVisibility(View.VISIBLE);
            }
            if (loadingText != null) {
                String message = blockingOperation.getMessage();
                if (TextUtils.isEmpty(message)) {
                    loadingText.setText("");
                    loadingText.setVisibility(View.GONE);
                } else {
                    loadingText.setText(message);
                    loadingText.setVisibility(View.VISIBLE);
                }
            }
            if (loadingCancelButton != null) {
                loadingCancelButton.setText(blockingOperation.getCancelLabel());
                loadingCancelButton.setVisibility(blockingOperation.getCancelEnabled() ? View.VISIBLE : View.GONE);
                loadingCancelButton.setEnabled(blockingOperation.getCancelEnabled());
            }
            boolean isVisible = loadingOverlay != null && loadingOverlay.getVisibility() == View.VISIBLE;
            if (wasVisible != isVisible) {
                applyPlayerMobileChromeLayout();
            }
            updatePlayerJankStateLabel();
            return;
        }
        // With no blocking operation, the stage is cleared so later loading calls are not tied to
        // an old operation.
        activeLoadingOperationStage = null;
        if (isLoading) {
            showLoading(loadingMessage);
        } else if (exoPlayer != null && !hasPlaybackActuallyStarted()
                && exoPlayer.getPlaybackState() == Player.STATE_BUFFERING) {
            // The stream is still connecting, so its own delayed overlay (prepareForPlaybackStart) stays.
            scheduleLoading("Միանում է՝ " + channelName + "...", LOADING_OVERLAY_DELAY_MS);
        } else {
            hideLoading();
        }
    }

    /**
     * True once the first frame is rendered or the player reports STATE_READY. STATE_READY means
     * the player is able to play, which may come before a frame is shown.
     */
    private boolean hasPlaybackActuallyStarted() {
        if (firstFrameRenderedForCurrentItem) {
            return true;
        }
        return exoPlayer != null && exoPlayer.getPlaybackState() == Player.STATE_READY;
    }

    /**
     * Returns true for the PLAYER_ENTRY_AD stage alone, whatever playbackStarted is, so the
     * entry-ad stage is never drawn as a blocking overlay. It is static so the rule can be checked
     * without an activity.
     */
    static boolean shouldSuppressBlockingOperation(@Nullable OperationStage stage, boolean playbackStarted) {
        return stage == OperationStage.PLAYER_ENTRY_AD;
    }

    /**
     * Deduplicates only a request identical to the one showing: the overlay is visible, the delay
     * is the same, and the message is equal, with two nulls counting as equal. Example: visible,
     * "Loading", 0 against "Loading", 0 gives true. The same messages with delays 0 and 500 give
     * false.
     */
    static boolean shouldDeduplicateLoadingRequest(
            boolean overlayVisible,
            @Nullable String requestedMessage,
            long delayMs,
            @Nullable String activeMessage,
            long activeDelayMs) {
        if (!overlayVisible) {
            return false;
        }
        if (delayMs != activeDelayMs) {
            return false;
        }
        if (requestedMessage != null && requestedMessage.equals(activeMessage)) {
            return true;
        }
        return requestedMessage == null && activeMessage == null;
    }

    private void acknowledgePlaybackStarted(@Nullable String reason) {
        Log.d(TAG, "Playback start acknowledged via " + reason);
        if (screenViewModel != null) {
            screenViewModel.onPlaybackStarted();
        }
        if (adOverlayController != null && adOverlayController.isVisible()) {
            Log.d(TAG, "Ads: closing player_entry because playback started via " + reason);
            adOverlayController.close("playback-started:" + reason);
        }
    }

    private void updateBrowserOverlayChrome() {
        if (latestBrowseUiState == null) {
            return;
        }
        if (playerChannelOverlayTitle != null) {
            playerChannelOverlayTitle.setText(latestBrowseUiState.getOverlayTitle());
        }
        if (playerChannelOverlayHint != null) {
            playerChannelOverlayHint.setText(latestBrowseUiState.getOverlayHint());
        }
        if (playerCountryOverlayHint != null) {
            playerCountryOverlayHint.setText(latestBrowseUiState.getCountryHint());
        }
        updateBrowserPanelState();
        if (isChannelOverlayVisible()) {
            // The country list is always scrolled to its index. The channel list is scrolled only
            // when it has rows.
            browserGridFocusController.ensureVisible(playerCountryListView, browserCountryIndex);
            if (!browserChannels.isEmpty()) {
                browserGridFocusController.ensureVisible(playerChannelListView, browserChannelIndex);
            }
            // Focus is not moved during search navigation or while skeletons show, so focus is not
            // pulled away from the search field or onto placeholder rows.
            if (!overlaySearchNavigationActive && !latestBrowseUiState.getShowSkeleton()) {
                syncBrowserFocus();
            }
        }
    }

    private void showFavoriteDialogForBrowserChannel() {
        if (favoritesManager == null || browserChannels == null || browserChannels.isEmpty()) {
            return;
        }
        // The index is clamped into the list. Example: size 5 with index 7 gives 4, and index -1
        // gives 0.
        int focusedIndex = Math.max(0, Math.min(browserChannelIndex, browserChannels.size() - 1));
        ChannelRowModel channel = browserChannels.get(focusedIndex);
        if (channel == null || channel.isPlaceholder()) {
            return;
        }

        AppConfig currentConfig = appConfigRepository == null ? null : appConfigRepository.getConfig();
        Map<String, String> strings = currentConfig == null ? null : currentConfig.strings;
        String uid = channel.getIdentityKey();
        // The favourite state is captured when the dialog is built. The positive button acts on
        // this value even if it changes while the dialog is open.
        boolean isFavorite = favoritesManager.isFavorite(uid);
        String displayName = channel.getDisplayName() != null ? channel.getDisplayName() : "";

        String title = isFavorite
                ? getStringOverride(strings, "favoritesDialogRemoveTitle", "Հեռացնե՞լ ընտրվածներից")
                : getStringOverride(strings, "favoritesDialogAddTitle", "Ավելացնե՞լ ընտրվածներին");
        String yes = getStringOverride(strings, "favoritesDialogYes", "Այո");
        String no = getStringOverride(strings, "favoritesDialogNo", "Ոչ");

        AlertDialog dialog = new AlertDialog.Builder(this, R.style.RalnoTiaDialogTheme)
                .setTitle(title)
                .setMessage(displayName)
                .setPositiveButton(yes, (dlg, which) -> {
                    if (screenViewModel != null) {
                        if (isFavorite) {
                            screenViewModel.removeFavorite(uid);
                        } else {
                            screenViewModel.addFavorite(uid);
                        }
                    }
                })
                .setNegativeButton(no, null)
                .setCancelable(true)
                .create();

        // The positive button takes focus when shown, so D-pad users land on the confirming
        // action. Any failure here leaves the default focus.
        dialog.setOnShowListener(dlg -> {
            try {
                if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
                }
            } catch (Exception ignored) {
            }
        });
        dialog.show();
    }

    /**
     * Warm-up and resolver work share one asset IO executor, so their tasks compete for the same
     * threads.
     */
    private ExecutorService getWarmupExecutor() {
        return AppTaskSchedulers.assetIoExecutor();
    }

    private ExecutorService getYoutubeResolverExecutor() {
        return AppTaskSchedulers.assetIoExecutor();
    }

    private void syncPlayerBrowseState() {
        if (screenViewModel == null) {
            return;
        }
        // The playback context is always pushed before the chrome, so the view model sees the
        // current context when the chrome change arrives.
        syncPlayerBrowsePlaybackContext(true);
        screenViewModel.onOverlayChromeChanged(
                compactChannelOverlay,
                browserCountriesFocused,
                overlayBrowseStep,
                resolveOverlayDensityMode()
                );
    }

    /**
     * Without force, the context is sent only when marked dirty. The flag is cleared after
     * sending.
     */
    private void syncPlayerBrowsePlaybackContext(boolean force) {
        if (screenViewModel == null || (!force && !browserOverlayStateDirty)) {
            return;
        }
        screenViewModel.onPlaybackContextChanged(buildPlaybackContext());
        browserOverlayStateDirty = false;
    }

    private void markBrowserOverlayStateDirty() {
        browserOverlayStateDirty = true;
    }

    private void scheduleAnalyticsSnapshotSync(long delayMs) {
        // Any pending run is removed first, so at most one snapshot sync is queued and each call
        // restarts the delay.
        handler.removeCallbacks(delayedAnalyticsSnapshotRunnable);
        // A zero or negative delay still posts, so the sync runs on a later main-loop turn rather
        // than inline.
        if (delayMs <= 0L) {
            handler.post(delayedAnalyticsSnapshotRunnable);
            return;
        }
        handler.postDelayed(delayedAnalyticsSnapshotRunnable, delayMs);
    }

    /**
     * Fast path for a state whose only visible blocking operation is the suppressed entry ad. It
     * returns true only when nothing else that renderScreenState draws has changed since the last
     * snapshot, so the full render can be skipped. It is always false before the first snapshot,
     * so the first state always renders in full.
     */
    private boolean shouldShortCircuitRenderForSuppressedEntryAd(@Nullable PlayerScreenUiState state) {
        if (!lastScreenRenderKeyInitialized || state == null) {
            return false;
        }
        CancellableOperationUiState blockingOperation = state.getBlockingOperation();
        if (blockingOperation == null
                || !blockingOperation.getVisible()
                || blockingOperation.getStage() != OperationStage.PLAYER_ENTRY_AD
                || !shouldSuppressBlockingOperation(blockingOperation.getStage(), hasPlaybackActuallyStarted())) {
            return false;
        }
        AppConfigSnapshot appConfigSnapshot = state.getAppConfigSnapshot();
        String configHash = appConfigSnapshot == null ? "" : safeString(appConfigSnapshot.configHash);
        if (!TextUtils.equals(lastScreenConfigHash, configHash)) {
            return false;
        }
        SubscriptionManager.AccessStatus accessStatus =
                state.getAccessState() == null ? null : state.getAccessState().accessStatus;
        String status = accessStatus == null ? "" : safeString(accessStatus.status);
        String reason = accessStatus == null ? "" : safeString(accessStatus.reason);
        if (!TextUtils.equals(lastScreenAccessStatus, status)
                || !TextUtils.equals(lastScreenAccessReason, reason)) {
            return false;
        }
        if (!TextUtils.equals(lastScreenAdminPostText, safeString(state.getAdminPostText()))
                || !TextUtils.equals(lastScreenAdminPostUrl, safeString(state.getAdminPostUrl()))
                || !TextUtils.equals(lastScreenAdminPostButtonLabel, safeString(state.getAdminPostButtonLabel()))) {
            return false;
        }
        // The browse part is compared with latestBrowseUiState rather than a stored key, so it
        // depends on that field holding the last rendered browse state.
        return isSameBrowseRenderKey(latestBrowseUiState, state.getBrowse());
    }

    private void snapshotLastScreenRenderKey(@Nullable PlayerScreenUiState state) {
        if (state == null) {
            return;
        }
        AppConfigSnapshot appConfigSnapshot = state.getAppConfigSnapshot();
        lastScreenConfigHash = appConfigSnapshot == null ? "" : safeString(appConfigSnapshot.configHash);
        SubscriptionManager.AccessStatus accessStatus =
                state.getAccessState() == null ? null : state.getAccessState().accessStatus;
        lastScreenAccessStatus = accessStatus == null ? "" : safeString(accessStatus.status);
        lastScreenAccessReason = accessStatus == null ? "" : safeString(accessStatus.reason);
        lastScreenAdminPostText = safeString(state.getAdminPostText());
        lastScreenAdminPostUrl = safeString(state.getAdminPostUrl());
        lastScreenAdminPostButtonLabel = safeString(state.getAdminPostButtonLabel());
        lastScreenRenderKeyInitialized = true;
    }

    /**
     * Any PlayerBrowseUiState field that affects what is drawn must be compared here. A field left
     * out would let a change to it be skipped by the fast path. Lists are compared through their
     * version counters, not element by element.
     */
    private static boolean isSameBrowseRenderKey(
            @Nullable PlayerBrowseUiState oldState,
            @Nullable PlayerBrowseUiState newState
    ) {
        // The same reference, including both null, counts as unchanged. Exactly one null counts as
        // changed.
        if (oldState == newState) {
            return true;
        }
        if (oldState == null || newState == null) {
            return false;
        }
        return oldState.getCountriesVersion() == newState.getCountriesVersion()
                && oldState.getChannelsVersion() == newState.getChannelsVersion()
                && oldState.getBrowserCountryIndex() == newState.getBrowserCountryIndex()
                && oldState.getBrowserChannelIndex() == newState.getBrowserChannelIndex()
                && oldState.getCurrentChannelIndex() == newState.getCurrentChannelIndex()
                && oldState.getDensityMode() == newState.getDensityMode()
                && oldState.getOverlayStep() == newState.getOverlayStep()
                && oldState.isChannelListEmpty() == newState.isChannelListEmpty()
                && oldState.getSearchState() == newState.getSearchState()
                && TextUtils.equals(oldState.getSearchDraft(), newState.getSearchDraft())
                && TextUtils.equals(oldState.getAppliedQuery(), newState.getAppliedQuery())
                && TextUtils.equals(oldState.getOverlayTitle(), newState.getOverlayTitle())
                && TextUtils.equals(oldState.getOverlayHint(), newState.getOverlayHint())
                && TextUtils.equals(oldState.getCountryHint(), newState.getCountryHint())
                && TextUtils.equals(oldState.getSelectedCountryCode(), newState.getSelectedCountryCode())
                && oldState.getGlobalSearchActive() == newState.getGlobalSearchActive()
                && oldState.getShowSkeleton() == newState.getShowSkeleton()
                && oldState.isInitialContentReady() == newState.isInitialContentReady();
    }

    private void updateBrowserPanelState() {
        applyBrowserOverlayLayout();
        playerCountryPanel.setAlpha(1.0f);
        playerChannelPanel.setAlpha(1.0f);
    }

    private void applyBrowserOverlayLayout() {
        if (playerBrowserShell == null || playerCountryPanel == null || playerChannelPanel == null) {
            return;
        }
        FrameLayout.LayoutParams shellParams = (FrameLayout.LayoutParams) playerBrowserShell.getLayoutParams();
        LinearLayout.LayoutParams countryParams = (LinearLayout.LayoutParams) playerCountryPanel.getLayoutParams();
        LinearLayout.LayoutParams channelParams = (LinearLayout.LayoutParams) playerChannelPanel.getLayoutParams();
        overlayDensityMode = resolveOverlayDensityMode();
        BrowserOverlayLayoutCache layoutCache = getBrowserOverlayLayoutCache(overlayDensityMode);
        int sideMargin = layoutCache.sideMarginPx;
        int topMargin = layoutCache.topMarginPx;
        int bottomMargin = layoutCache.bottomMarginPx;
        int panelGap = layoutCache.panelGapPx;
        compactChannelOverlay = shouldUseCompactMobileOverlay(overlayDensityMode);

        // Compact density is reapplied only when marked dirty or when the density mode changed,
        // not on every layout pass.
        if (compactOverlayDensityDirty || lastAppliedCompactOverlayDensityMode != overlayDensityMode) {
            applyCompactOverlayDensity(overlayDensityMode);
            lastAppliedCompactOverlayDensityMode = overlayDensityMode;
            compactOverlayDensityDirty = false;
        }
        countryParams.width = layoutCache.countryPanelWidthPx;
        if (compactChannelOverlay) {
            // The shell is capped at the smaller of the desired and available width. Example:
            // desired 720 px with 640 px available gives 640 px.
            int compactOverlayWidth = Math.min(
                    layoutCache.mobileDesiredCompactWidthPx,
                    layoutCache.mobileAvailableCompactWidthPx
            );
            playerBrowserShell.setGravity(Gravity.CENTER);
            shellParams.width = compactOverlayWidth;
            shellParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            int compactVerticalMargin = layoutCache.mobileShellVerticalMarginPx;
            shellParams.setMargins(sideMargin, compactVerticalMargin, sideMargin, compactVerticalMargin);
            // The compact overlay shows one panel per browse step. The visible panel takes the
            // full width through weight 1.
            if (overlayBrowseStep == BrowseStep.CATEGORIES) {
                playerCountryPanel.setVisibility(View.VISIBLE);
                playerChannelPanel.setVisibility(View.GONE);
                countryParams.width = 0;
                countryParams.weight = 1f;
                channelParams.width = 0;
                channelParams.weight = 0f;
                channelParams.leftMargin = 0;
            } else {
                playerCountryPanel.setVisibility(View.GONE);
                playerChannelPanel.setVisibility(View.VISIBLE);
                countryParams.width = 0;
                countryParams.weight = 0f;
                channelParams.width = 0;
                channelParams.weight = 1f;
                channelParams.leftMargin = 0;
            }
        } else {
            playerCountryPanel.setVisibility(View.VISIBLE);
            playerChannelPanel.setVisibility(View.VISIBLE);
            playerBrowserShell.setGravity(Gravity.CENTER);
            shellParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            shellParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            shellParams.setMargins(sideMargin, topMargin, sideMargin, bottomMargin);
            channelParams.width = 0;
            // On TV, or on touch mobile in landscape, the panels split the space 4:6 by weight.
            // Example: with 1000 px left after the gap, countries get 400 px and channels get 600
            // px.
            boolean useWideChannelPane = tvUi
                    || (overlayDensityMode == BrowseDensityMode.MOBILE_LANDSCAPE
                    && mobileTouchUi);
            if (useWideChannelPane) {
                countryParams.width = 0;
                countryParams.weight = DUAL_PANE_COUNTRY_WEIGHT;
                channelParams.weight = DUAL_PANE_CHANNEL_WEIGHT;
            } else {
                countryParams.width = layoutCache.countryPanelWidthPx;
                countryParams.weight = 0f;
                channelParams.weight = 1f;
            }
            channelParams.leftMargin = panelGap;
        }

        // The params were changed in place. Setting them back is what triggers the new layout.
        playerBrowserShell.setLayoutParams(shellParams);
        playerCountryPanel.setLayoutParams(countryParams);
        playerChannelPanel.setLayoutParams(channelParams);
        applyPlayerMobileChromeLayout();
    }

    private void applyCompactOverlayDensity(@NonNull BrowseDensityMode mode) {
        // Landscape is a compact mode too, so every landscape branch below sits inside compact.
        boolean compact = mode == BrowseDensityMode.MOBILE || mode == BrowseDensityMode.MOBILE_LANDSCAPE;
        boolean landscape = mode == BrowseDensityMode.MOBILE_LANDSCAPE;
        int shellPadding = compact
                ? dpToPx(landscape ? 3 : 4)
                : getResources().getDimensionPixelOffset(R.dimen.browse_card_padding);
        int panelPadding = compact
                ? dpToPx(landscape ? 5 : 6)
                : getResources().getDimensionPixelOffset(R.dimen.browse_panel_padding);
        int listPaddingHorizontal = compact
                ? dpToPx(landscape ? 3 : 4)
                : getResources().getDimensionPixelOffset(R.dimen.browse_list_padding_horizontal);
        int listPaddingVertical = compact
                ? dpToPx(landscape ? 2 : 4)
                : getResources().getDimensionPixelOffset(R.dimen.browse_list_padding_vertical);
        int listItemSpacing = compact
                ? dpToPx(1)
                : getResources().getDimensionPixelOffset(R.dimen.browse_list_item_spacing);
        int inputMinHeight = compact
                ? dpToPx(landscape ? 34 : 38)
                : dpToPx(44);
        int inputPaddingHorizontal = compact
                ? dpToPx(landscape ? 10 : 12)
                : dpToPx(14);
        int inputPaddingVertical = compact
                ? dpToPx(landscape ? 6 : 8)
                : dpToPx(10);

        playerBrowserShell.setPadding(shellPadding, shellPadding, shellPadding, shellPadding);
        playerCountryPanel.setPadding(panelPadding, panelPadding, panelPadding, panelPadding);
        playerChannelPanel.setPadding(panelPadding, panelPadding, panelPadding, panelPadding);

        playerCountryListView.setItemSpacing(listItemSpacing);
        playerChannelListView.setItemSpacing(listItemSpacing);
        playerCountryListView.setPaddingRelative(listPaddingHorizontal, listPaddingVertical,
                listPaddingHorizontal, listPaddingVertical);
        playerChannelListView.setPaddingRelative(listPaddingHorizontal, listPaddingVertical,
                listPaddingHorizontal, listPaddingVertical);

        // In compact modes the installation id and the hints are hidden to give the lists the
        // space.
        if (playerOverlayInstallationIdView != null) {
            playerOverlayInstallationIdView.setVisibility(compact ? View.GONE : View.VISIBLE);
        }

        if (playerCountryOverlayTitle != null) {
            playerCountryOverlayTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    landscape ? 16f : (compact ? 17f : 20f));
        }
        if (playerChannelOverlayTitle != null) {
            playerChannelOverlayTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    landscape ? 16f : (compact ? 17f : 20f));
        }
        if (playerCountryOverlayHint != null) {
            playerCountryOverlayHint.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    compact ? 11f : 14f);
            playerCountryOverlayHint.setVisibility(compact ? View.GONE : View.VISIBLE);
        }
        if (playerChannelOverlayHint != null) {
            playerChannelOverlayHint.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    compact ? 11f : 14f);
            playerChannelOverlayHint.setVisibility(compact ? View.GONE : View.VISIBLE);
        }
        if (playerChannelSearchInput != null) {
            playerChannelSearchInput.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    landscape ? 13f : (compact ? 14f : 16f));
            playerChannelSearchInput.setMinHeight(inputMinHeight);
            playerChannelSearchInput.setPaddingRelative(inputPaddingHorizontal, inputPaddingVertical,
                    inputPaddingHorizontal, inputPaddingVertical);
        }
        if (playerChannelSearchStatus != null) {
            playerChannelSearchStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    compact ? 10.5f : 14f);
        }
    }

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel. For example, 3 dp at density 1.5 is 4.5, which gives 5 px.
        return Math.round(dp * displayDensity);
    }

    private int clampToRange(int value, int min, int max) {
        // If min is greater than max, the result is always min.
        return Math.max(min, Math.min(max, value));
    }

    @NonNull
    private BrowserOverlayLayoutCache getBrowserOverlayLayoutCache(@NonNull BrowseDensityMode mode) {
        int widthPx = displayWidthPx;
        int heightPx = displayHeightPx;
        // Guards the dp divisions below against a zero density.
        float density = displayDensity > 0f ? displayDensity : 1f;
        BrowserOverlayLayoutCache cached = browserOverlayLayoutCache;
        // The snapshot stays valid only for the same mode, size and density.
        // refreshDisplayMetricsCache also drops it.
        if (cached != null && cached.matches(mode, widthPx, heightPx, density)) {
            return cached;
        }
        // Example at 1920x1080 px and density 2: widthDp 960 and heightDp 540 give a side margin
        // of 17 dp (34 px) and a top margin of 14 dp (28 px). The bottom margin is 12 dp, and the
        // country panel is raised from 211 to 220 dp (440 px). The compact width is capped from 912
        // at 860 dp (1720 px), and the max panel width is 1920 - 68 = 1852 px.
        float widthDp = widthPx / density;
        float heightDp = heightPx / density;
        int sideMarginPx = dpToPx(clampToRange(Math.round(widthDp * 0.018f), 12, 28));
        int topMarginPx = dpToPx(clampToRange(Math.round(heightDp * 0.025f), 12, 26));
        int bottomMarginPx = dpToPx(clampToRange(Math.round(heightDp * 0.022f), 12, 24));
        int panelGapPx = getResources().getDimensionPixelOffset(R.dimen.browse_panel_gap);
        int countryPanelWidthDp = clampToRange(Math.round(widthDp * 0.22f), 220, 300);
        int countryPanelWidthPx = dpToPx(countryPanelWidthDp);
        float panelWidthFactor = mode == BrowseDensityMode.MOBILE_LANDSCAPE ? 0.97f : 0.95f;
        int idealPanelWidthDp = Math.round(widthDp * panelWidthFactor);
        int compactDesiredWidthPx = dpToPx(clampToRange(idealPanelWidthDp, 280, 860));
        // Never smaller than 260 dp, even on displays narrower than the side margins allow.
        int maxPanelWidthPx = Math.max(widthPx - (sideMarginPx * 2), dpToPx(260));
        int compactShellVerticalMarginPx = dpToPx(mode == BrowseDensityMode.MOBILE_LANDSCAPE ? 8 : 12);
        BrowserOverlayLayoutCache snapshot = new BrowserOverlayLayoutCache(
                mode,
                widthPx,
                heightPx,
                density,
                sideMarginPx,
                topMarginPx,
                bottomMarginPx,
                panelGapPx,
                countryPanelWidthPx,
                compactDesiredWidthPx,
                maxPanelWidthPx,
                compactShellVerticalMarginPx
        );
        browserOverlayLayoutCache = snapshot;
        return snapshot;
    }

    private void refreshDisplayMetricsCache() {
        displayDensity = getResources().getDisplayMetrics().density;
        if (displayDensity <= 0f) {
            displayDensity = 1f;
        }
        displayWidthPx = getResources().getDisplayMetrics().widthPixels;
        displayHeightPx = getResources().getDisplayMetrics().heightPixels;
        // At density 2 a swipe must travel 144 px.
        swipeMinDistancePx = displayDensity * 72f;
        // Metrics changed, so the layout snapshot and the applied density must both be recomputed.
        browserOverlayLayoutCache = null;
        compactOverlayDensityDirty = true;
    }

    /**
     * Priority order: touch UI only restores search focus. After that, country focus beats search,
     * and search beats the channel list. An empty channel list falls back to the search field.
     */
    private void syncBrowserFocus() {
        if (mobileTouchUi) {
            if (overlaySearchNavigationActive || isSearchInputFocused()) {
                focusSearchInput();
            }
            return;
        }
        if (browserCountriesFocused) {
            // Skips re-requesting focus on a row that already has it.
            if (!isGridItemAlreadyFocused(playerCountryListView, browserCountryIndex)) {
                browserGridFocusController.focus(playerCountryListView, browserCountryIndex);
            }
            return;
        }
        if (overlaySearchNavigationActive || isSearchInputFocused()) {
            focusSearchInput();
            return;
        }
        if (browserChannels.isEmpty()) {
            if (playerChannelSearchInput != null) {
                focusSearchInput();
            }
            return;
        }
        if (!isGridItemAlreadyFocused(playerChannelListView, browserChannelIndex)) {
            browserGridFocusController.focus(playerChannelListView, browserChannelIndex);
        }
    }

    private boolean isGridItemAlreadyFocused(@Nullable VerticalGridView gridView, int position) {
        // A negative position means there is no row to check.
        if (gridView == null || position < 0) {
            return false;
        }
        RecyclerView.ViewHolder holder = gridView.findViewHolderForAdapterPosition(position);
        return holder != null && holder.itemView != null && holder.itemView.hasFocus();
    }

    private void showChannelOverlay(boolean focusChannels) {
        showChannelOverlay(focusChannels, null, true);
    }

    private void showChannelOverlay(boolean focusChannels,
                                    @Nullable BrowseStep forcedStep,
                                    boolean alignCurrentSelection) {
        if (alignCurrentSelection) {
            // Runs before the empty check, so selection is synced even when no countries are
            // loaded.
            syncBrowserSelectionToCurrentChannel();
        }
        if (availableCountries.isEmpty()) {
            return;
        }
        if (alignCurrentSelection) {
            // A negative country lookup falls back to the first country.
            browserCountryIndex = Math.max(findCountryIndex(listCode), 0);
            browserChannelIndex = Math.max(currentChannelIndex, 0);
        }
        // TV never uses the compact overlay. Compact touch layouts open on CATEGORIES unless a
        // step is forced, whatever focusChannels says.
        if (tvUi) {
            compactChannelOverlay = false;
            browserCountriesFocused = !focusChannels;
        } else {
            compactChannelOverlay = shouldUseCompactMobileOverlay(resolveOverlayDensityMode());
            BrowseStep targetStep = forcedStep;
            if (targetStep == null) {
                if (compactChannelOverlay) {
                    targetStep = BrowseStep.CATEGORIES;
                } else {
                    targetStep = focusChannels ? BrowseStep.CHANNELS : BrowseStep.CATEGORIES;
                }
            }
            setOverlayBrowseStep(targetStep);
        }
        // Out-of-range indexes give no country, and an empty scope code is passed instead.
        CountryRowModel selectedCountry = browserCountryIndex >= 0 && browserCountryIndex < availableCountries.size()
                ? availableCountries.get(browserCountryIndex)
                : null;
        overlaySearchNavigationActive = false;
        // Marks that the first focus placement after this refresh is still owed.
        initialOverlayFocusPending = true;
        clearSearchFocusAndHideKeyboard();
        applySearchScope(selectedCountry != null ? selectedCountry.getCode() : "", false);
        syncSearchInputText();
        playerChannelOverlay.setVisibility(View.VISIBLE);
        playerChannelOverlay.setAlpha(1f);
        if (playerBrowserShell != null) {
            playerBrowserShell.setAlpha(1f);
        }
        // The lists are only submitted while the overlay shows, and an unchanged view-model state
        // is not published again, so the latest one is drawn now.
        if (latestBrowseUiState != null) {
            renderBrowserOverlayState(latestBrowseUiState);
        }
        refreshBrowserOverlay();
        applyPlayerMobileChromeLayout();
        updatePlayerJankStateLabel();
    }

    private void hideChannelOverlay() {
        compactChannelOverlay = false;
        overlaySearchNavigationActive = false;
        suppressOverlayOkOnKeyUp = false;
        // Cancels the delayed country dispatch and queued grid focus so neither fires after the
        // overlay is gone.
        handler.removeCallbacks(browserCountryFocusSelectionRunnable);
        if (browserGridFocusController != null) {
            browserGridFocusController.cancelPending();
        }
        playerChannelOverlay.setAlpha(1f);
        playerChannelOverlay.setVisibility(View.GONE);
        cancelPendingChannelSearch();
        clearSearchFocusAndHideKeyboard();
        if (playerBrowserShell != null) {
            playerBrowserShell.setAlpha(1f);
        }
        applyPlayerMobileChromeLayout();
        updatePlayerJankStateLabel();
    }

    private boolean isChannelOverlayVisible() {
        return playerChannelOverlay.getVisibility() == View.VISIBLE;
    }

    private void focusSearchInput() {
        if (playerChannelSearchInput == null) {
            return;
        }
        // The search field lives on the channels step, so that step is set before focus is
        // requested.
        setOverlayBrowseStep(BrowseStep.CHANNELS);
        overlaySearchNavigationActive = true;
        if (browserGridFocusController != null) {
            browserGridFocusController.cancelPending();
        }
        playerChannelSearchInput.requestFocus();
        // Puts the caret at the end of any existing query. Null text counts as length 0.
        int length = playerChannelSearchInput.getText() != null ? playerChannelSearchInput.getText().length() : 0;
        playerChannelSearchInput.setSelection(length);
        showSearchKeyboard();
        updatePlayerJankStateLabel();
    }

    private void focusChannelsFromSearch() {
        dismissSearchKeyboardKeepFocus();
        // With nothing to land on, focus goes back to the search field.
        if (browserChannels.isEmpty()) {
            focusSearchInput();
            return;
        }
        exitOverlaySearchToChannels();
    }

    private void scheduleFocusedCountrySelection() {
        handler.removeCallbacks(browserCountryFocusSelectionRunnable);
        // Each new focus change restarts the 18 ms wait, so rapid scrolling dispatches only the
        // last focused country.
        handler.postDelayed(browserCountryFocusSelectionRunnable, BROWSER_COUNTRY_FOCUS_DEBOUNCE_MS);
    }

    private void dispatchFocusedCountrySelection() {
        if (screenViewModel == null || availableCountries.isEmpty()) {
            return;
        }
        // The country list may have shrunk since the run was posted, so the index is clamped
        // first.
        browserCountryIndex = Math.max(0, Math.min(browserCountryIndex, availableCountries.size() - 1));
        screenViewModel.onCountrySelected(browserCountryIndex);
    }

    private void moveBrowserCountry(int delta) {
        if (availableCountries.isEmpty()) {
            return;
        }
        // Wraps in both directions. For example, index 0 with delta -1 in 5 countries gives (0 - 1
        // + 5) % 5 = 4. Deltas below -size are not handled.
        browserCountryIndex = (browserCountryIndex + delta + availableCountries.size()) % availableCountries.size();
        if (browserGridFocusController != null) {
            browserGridFocusController.focus(playerCountryListView, browserCountryIndex);
            // The index is already moved, so the focus callback sees no change: the selection
            // is sent from here.
            scheduleFocusedCountrySelection();
        } else if (screenViewModel != null) {
            screenViewModel.onCountrySelected(browserCountryIndex);
        }
        CountryRowModel country = availableCountries.get(browserCountryIndex);
        // Returning to the playing country restores the playing channel's row. Any other country
        // starts at the top.
        browserChannelIndex = country != null && country.getCode() != null && country.getCode().equals(listCode)
                ? Math.max(currentChannelIndex, 0)
                : 0;
        refreshBrowserOverlay();
    }

    private void moveBrowserChannel(int delta) {
        moveBrowserChannelByStep(delta, 1, 0);
    }

    /**
     * Clamps at the ends instead of wrapping. It returns false only for an empty list, so a key at
     * an edge still counts as handled.
     */
    private boolean moveBrowserChannelByStep(int direction, int step, int repeatCount) {
        if (browserChannels.isEmpty()) {
            return false;
        }
        int total = browserChannels.size();
        int from = Math.max(0, Math.min(browserChannelIndex, total - 1));
        // A step below 1 is treated as 1.
        int safeStep = Math.max(1, step);
        int to = clampToRange(from + (direction * safeStep), 0, total - 1);
        if (to == from) {
            return true;
        }
        browserChannelIndex = to;
        browserGridFocusController.focus(playerChannelListView, browserChannelIndex);
        prewarmChannel(browserChannels.get(Math.max(0, Math.min(browserChannelIndex, browserChannels.size() - 1))));
        if (tvUi && safeStep > 1) {
            Log.d(TAG, "TV overlay repeatNav from=" + from
                    + " to=" + to
                    + " step=" + safeStep
                    + " repeat=" + repeatCount
                    + " total=" + total);
        }
        return true;
    }

    // On TV, a held-down key moves through the channel list in growing jumps.
    private int resolveTvChannelNavigationStep(@Nullable KeyEvent event) {
        if (!tvUi || mobileTouchUi || event == null) {
            return 1;
        }
        // Repeats 1 to 7 jump 5 rows, and repeat 8 onward jumps 10.
        int repeatCount = event.getRepeatCount();
        if (repeatCount <= 0) {
            return 1;
        }
        if (repeatCount >= TV_CHANNEL_LONG_HOLD_REPEAT_THRESHOLD) {
            return TV_CHANNEL_LONG_HOLD_STEP;
        }
        return TV_CHANNEL_HOLD_STEP;
    }

    private void playBrowserSelectedChannel() {
        if (browserChannels.isEmpty() || availableCountries.isEmpty()) {
            return;
        }
        cancelPendingChannelSwitch();
        int safeIndex = Math.max(0, Math.min(browserChannelIndex, browserChannels.size() - 1));
        ChannelRowModel channel = browserChannels.get(safeIndex);
        if (channel == null || channel.isPlaceholder()) {
            showError("Այս ալիքը հասանելի չէ։");
            hideChannelOverlay();
            return;
        }
        CountryRowModel selectedCountry = availableCountries.get(browserCountryIndex);
        // During a global search, the channel's own country becomes the list played. Otherwise the
        // list is the selected country.
        if (isGlobalBrowserSearchActive() && !TextUtils.isEmpty(channel.getCountryCode())) {
            listCode = channel.getCountryCode();
        } else {
            listCode = selectedCountry != null ? selectedCountry.getCode() : listCode;
        }
        channelId = channel.getChannelId();
        channelName = channel.getDisplayName();
        streamUrl = channel.getStream();
        youtubeEmbed = channel.getYoutubeEmbed();
        if (!TextUtils.isEmpty(channel.getCountryCode())) {
            countryCode = channel.getCountryCode();
        }
        // A filtered row's position is not its place in the list played.
        int playedIndex = indexOfChannel(countryChannels, channel);
        currentChannelIndex = playedIndex >= 0 ? playedIndex : Math.max(0, browserChannelIndex);
        markBrowserOverlayStateDirty();
        syncPlayerBrowsePlaybackContext(true);
        showChannelToast(channel.getDisplayName());
        Log.d(TAG, "Switching to channel " + channel.getDisplayName());
        // Playback starts before the overlay is hidden.
        playCurrentChannel();
        hideChannelOverlay();
    }

    private void playChannelAtIndex(int index) {
        playChannelAtIndex(index, true);
    }

    private void playChannelAtIndex(int index, boolean immediate) {
        // Indexes outside countryChannels are ignored without feedback.
        if (index >= 0 && index < countryChannels.size()) {
            // The index is recorded even when the row turns out to be null.
            currentChannelIndex = index;
            ChannelRowModel channel = countryChannels.get(currentChannelIndex);
            if (channel == null) {
                showError("Այս ալիքը հասանելի չէ։");
                return;
            }
            channelId = channel.getChannelId();
            channelName = channel.getDisplayName();
            streamUrl = channel.getStream();
            youtubeEmbed = channel.getYoutubeEmbed();
            if (!TextUtils.isEmpty(channel.getCountryCode())) {
                countryCode = channel.getCountryCode();
            }
            showChannelToast(channel.getDisplayName());
            Log.d(TAG, "Switching to channel "
                    + channel.getDisplayName()
                    + " idx=" + currentChannelIndex
                    + " total=" + countryChannels.size()
                    + " chCountry=" + channel.getCountryCode());
            // Keeps the overlay aligned with the playing channel for the next time it opens.
            browserCountryIndex = Math.max(findCountryIndex(listCode), 0);
            browserChannelIndex = currentChannelIndex;
            markBrowserOverlayStateDirty();
            syncPlayerBrowsePlaybackContext(true);
            if (immediate) {
                // Drops any debounced switch so it cannot override this channel.
                cancelPendingChannelSwitch();
                playCurrentChannel();
            } else {
                // Debounce rapid zapping: only the last requested channel gets played.
                pendingChannelIndex = currentChannelIndex;
                // Restarts the 200 ms window. For example, presses at 0, 100 and 250 ms play only
                // the last one, at 450 ms.
                handler.removeCallbacks(commitPendingChannelSwitchRunnable);
                handler.postDelayed(commitPendingChannelSwitchRunnable, CHANNEL_SWITCH_DEBOUNCE_MS);
            }
        }
    }

    private void switchChannel(int delta) {
        if (countryChannels.isEmpty()) {
            return;
        }
        // The first switch from no selection always lands on index 0, whatever the delta.
        if (currentChannelIndex < 0) {
            currentChannelIndex = 0;
        } else {
            currentChannelIndex = (currentChannelIndex + delta + countryChannels.size()) % countryChannels.size();
        }
        playChannelAtIndex(currentChannelIndex, false);
    }

    private void reloadBrowserChannelSource(@Nullable CountryRowModel target) {
        refreshBrowserOverlay();
    }

    private void applyBrowserChannelFilter(String query, boolean focusList) {
        refreshBrowserOverlay();
        // Moves focus to the list only when the user is not typing in search.
        if (focusList && !overlaySearchNavigationActive && !isSearchInputFocused()) {
            syncBrowserFocus();
        }
    }

    private String getSelectedBrowserChannelKey() {
        // Returns null when the list is null or the index is out of range.
        return browserChannels != null && browserChannelIndex >= 0 && browserChannelIndex < browserChannels.size()
                ? browserChannels.get(browserChannelIndex).getIdentityKey()
                : null;
    }

    /**
     * Returns the first match, skipping null rows. A null list or empty id gives -1.
     */
    private int indexOfChannelById(List<ChannelRowModel> channels, String channelId) {
        if (channels == null || TextUtils.isEmpty(channelId)) {
            return -1;
        }
        for (int index = 0; index < channels.size(); index++) {
            ChannelRowModel channel = channels.get(index);
            if (channel != null && TextUtils.equals(channelId, channel.getChannelId())) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Same rules as indexOfChannelById, matched on identity key.
     */
    private int indexOfChannelByKey(List<ChannelRowModel> channels, String channelKey) {
        if (channels == null || TextUtils.isEmpty(channelKey)) {
            return -1;
        }
        for (int index = 0; index < channels.size(); index++) {
            ChannelRowModel channel = channels.get(index);
            if (channel != null && TextUtils.equals(channelKey, channel.getIdentityKey())) {
                return index;
            }
        }
        return -1;
    }

    private int indexOfChannel(List<ChannelRowModel> channels, ChannelRowModel target) {
        return target == null ? -1 : indexOfChannelByKey(channels, target.getIdentityKey());
    }

    private void commitChannelSearch() {
        refreshBrowserOverlay();
    }

    private List<ChannelRowModel> getActiveBrowserSearchSource() {
        return browserChannels;
    }

    private boolean isGlobalBrowserSearchActive() {
        String activeQuery = ChannelSearchHelper.normalizeQuery(
                screenViewModel != null ? screenViewModel.getAppliedQuery() : "");
        // Search counts as active only when the normalized applied query is non-empty. With no
        // view model it is inactive.
        return !TextUtils.isEmpty(activeQuery);
    }

    private void syncSearchInputText() {
        if (playerChannelSearchInput == null) {
            return;
        }
        String inputText = playerChannelSearchInput.getText() != null
                ? playerChannelSearchInput.getText().toString()
                : "";
        String draftText = screenViewModel != null ? screenViewModel.getDraftQuery() : "";
        // setText is skipped when the text already matches, leaving the caret where the user put
        // it.
        if (!TextUtils.equals(inputText, draftText)) {
            playerChannelSearchInput.setText(draftText);
            playerChannelSearchInput.setSelection(playerChannelSearchInput.getText().length());
        }
    }

    private void applySearchScope(String scope, boolean refreshNow) {
        if (screenViewModel == null) {
            return;
        }
        // Reselecting the current country makes the view model rebuild the list now. Otherwise
        // only the browse state is synced.
        if (refreshNow) {
            screenViewModel.onCountrySelected(browserCountryIndex);
            return;
        }
        syncPlayerBrowseState();
    }

    private void updateChannelSearchStatus(ChannelSearchHelper.State state) {
        if (playerChannelSearchStatus == null || state == null) {
            return;
        }
        int messageRes = 0;
        if (state == ChannelSearchHelper.State.NEED_MORE_CHARS) {
            messageRes = R.string.channel_search_need_more;
        } else if (state == ChannelSearchHelper.State.NO_RESULTS) {
            messageRes = R.string.channel_search_no_results;
        }
        // A state with no message (0) hides the status line and clears its text.
        if (messageRes == 0) {
            playerChannelSearchStatus.setText("");
            playerChannelSearchStatus.setVisibility(View.GONE);
        } else {
            playerChannelSearchStatus.setText(messageRes);
            playerChannelSearchStatus.setVisibility(View.VISIBLE);
        }
    }



    private void showSearchKeyboard() {
        if (playerChannelSearchInput == null) {
            return;
        }
        ImeHelper.show(playerChannelSearchInput);
        overlaySearchImeVisible = true;
        updatePlayerJankStateLabel();
    }

    private boolean isOverlaySearchImeVisible() {
        return ImeHelper.isVisible(playerChannelSearchInput, overlaySearchImeVisible);
    }

    private void dismissSearchKeyboardKeepFocus() {
        if (playerChannelSearchInput == null) {
            return;
        }
        ImeHelper.hide(playerChannelSearchInput);
        overlaySearchImeVisible = false;
        updatePlayerJankStateLabel();
    }

    private void clearSearchFocusAndHideKeyboard() {
        if (playerChannelSearchInput == null) {
            return;
        }
        if (browserGridFocusController != null) {
            browserGridFocusController.cancelPending();
        }
        dismissSearchKeyboardKeepFocus();
        playerChannelSearchInput.clearFocus();
    }

    private boolean isSearchInputFocused() {
        return playerChannelSearchInput != null && playerChannelSearchInput.hasFocus();
    }

    private void exitOverlaySearchToCountries() {
        overlaySearchNavigationActive = false;
        dismissSearchKeyboardKeepFocus();
        clearSearchFocusAndHideKeyboard();
        if (mobileTouchUi) {
            setOverlayBrowseStep(BrowseStep.CATEGORIES);
        } else {
            // findCountryIndex may return -1. It is clamped to the first country.
            browserCountryIndex = Math.max(findCountryIndex(listCode), 0);
            browserCountriesFocused = true;
        }
        refreshBrowserOverlayChromeOnly();
        if (!mobileTouchUi && isChannelOverlayVisible()) {
            // Posting defers focus until after the chrome refresh has been laid out.
            playerChannelOverlay.post(this::syncBrowserFocus);
        }
    }

    private void exitOverlaySearchToChannels() {
        overlaySearchNavigationActive = false;
        dismissSearchKeyboardKeepFocus();
        // With no channels to land on, focus stays in the search field and search navigation is
        // re-armed.
        if (browserChannels.isEmpty()) {
            overlaySearchNavigationActive = true;
            focusSearchInput();
            return;
        }
        setOverlayBrowseStep(BrowseStep.CHANNELS);
        if (mobileTouchUi) {
            if (playerChannelSearchInput != null) {
                playerChannelSearchInput.clearFocus();
            }
            refreshBrowserOverlayChromeOnly();
            return;
        }
        playerChannelListView.post(() -> {
            if (playerChannelSearchInput != null) {
                playerChannelSearchInput.clearFocus();
            }
            // Runs after the search field drops focus, so the grid can take it.
            browserGridFocusController.focus(playerChannelListView, browserChannelIndex);
        });
    }

    private void returnToCompactCategories() {
        // Outside compact mode there is no categories step, so the overlay closes instead.
        if (!compactChannelOverlay) {
            hideChannelOverlay();
            return;
        }
        overlaySearchNavigationActive = false;
        dismissSearchKeyboardKeepFocus();
        clearSearchFocusAndHideKeyboard();
        setOverlayBrowseStep(BrowseStep.CATEGORIES);
        refreshBrowserOverlayChromeOnly();
    }

    private void cancelPendingChannelSwitch() {
        pendingChannelIndex = -1;
        handler.removeCallbacks(commitPendingChannelSwitchRunnable);
    }

    private void commitPendingChannelSwitch() {
        // The bounds check uses the current list, which may have shrunk since the switch was
        // queued. The pending index is cleared on both paths, so a second commit does nothing.
        if (pendingChannelIndex >= 0 && pendingChannelIndex < countryChannels.size()) {
            pendingChannelIndex = -1;
            playCurrentChannel();
            return;
        }
        pendingChannelIndex = -1;
    }

    private void prewarmAdjacentChannels() {
        if (exoPlayer == null) {
            return;
        }
        // Prewarming waits until the current stream is READY and no buffering span is open
        // (activeBufferingStartedAtMs > 0 marks one).
        if (exoPlayer.getPlaybackState() != Player.STATE_READY || activeBufferingStartedAtMs > 0L) {
            return;
        }
        AppConfig config = appConfigRepository != null ? appConfigRepository.getConfig() : null;
        AppConfig.Player appPlayer = config != null ? config.player : null;
        // The config gate is checked again here because this runs after a delay, and the flags or
        // config may have changed since it was scheduled.
        if (!shouldScheduleAdjacentPrewarm(
                weakStreamingDevice,
                constrainedMemoryDevice,
                ultraLowCacheMode,
                appPlayer)) {
            return;
        }
        // Fewer than 2 channels means there is no distinct neighbour. An index of -1 means nothing
        // is playing.
        if (countryChannels.size() < 2 || currentChannelIndex < 0) {
            return;
        }

        // Neighbours wrap around the list: with 5 channels, index 0 gives next 1 and prev 4, and
        // index 4 gives next 0. Adding the size before the modulo keeps prev from going negative.
        final int nextIndex = (currentChannelIndex + 1) % countryChannels.size();
        final int prevIndex = (currentChannelIndex - 1 + countryChannels.size()) % countryChannels.size();
        prewarmChannel(countryChannels.get(nextIndex));
        // With exactly 2 channels, next and prev are the same index, so the second warmup is
        // skipped. Conservative mode warms only the next channel.
        if (!shouldUseConservativePrewarm() && prevIndex != nextIndex) {
            prewarmChannel(countryChannels.get(prevIndex));
        }
    }

    private void prewarmChannel(ChannelRowModel channel) {
        if (channel == null
                || weakStreamingDevice
                || constrainedMemoryDevice
                || ultraLowCacheMode) {
            return;
        }
        String key = buildPrewarmKey(channel);
        if (TextUtils.isEmpty(key)) {
            return;
        }
        long now = System.currentTimeMillis();
        // The lambda cannot assign a local boolean, so a one-slot array carries the decision out
        // of compute().
        boolean[] shouldStart = new boolean[]{false};
        // Skip keys that were warmed less than 3 seconds ago.
        manifestWarmTimes.compute(key, (ignored, lastWarmAt) -> {
            // Returning the old timestamp keeps the original 3-second window, so repeated calls do
            // not extend it. compute() runs atomically per key, so only one caller inside a window
            // sets shouldStart.
            if (lastWarmAt != null && now - lastWarmAt < MANIFEST_PREWARM_TTL_MS) {
                return lastWarmAt;
            }
            shouldStart[0] = true;
            return now;
        });
        if (!shouldStart[0]) {
            return;
        }

        String youtubeUrl = getChannelYoutubeUrl(channel);
        if (!TextUtils.isEmpty(youtubeUrl)) {
            // YouTube channels are resolved on their own executor and never fall through to the
            // HTTP manifest warmup.
            getYoutubeResolverExecutor().execute(() -> prewarmYoutubeChannel(channel, youtubeUrl));
            return;
        }

        // The client is read into a local so the background task uses the value present at
        // scheduling time.
        OkHttpClient client = sharedHttpClient;
        String stream = channel.getStream();
        if (TextUtils.isEmpty(stream) || client == null) {
            return;
        }

        getWarmupExecutor().execute(() -> {
            try {
                // Starts at depth 0. warmManifest follows at most one nested playlist, so one
                // warmup makes at most two requests.
                warmManifest(client, stream, 0);
            } catch (Exception e) {
                Log.d(TAG,
                        "Manifest warmup skipped for " + channel.getDisplayName() + ": " + e.getMessage());
            }
        });
    }

    private void prewarmYoutubeChannel(ChannelRowModel channel, String youtubeUrl) {
        try {
            String canonicalUrl = YoutubeWebViewController.normalizeEmbedUrl(youtubeUrl);
            String videoId = YoutubeWebViewController.extractVideoId(canonicalUrl);
            if (TextUtils.isEmpty(videoId)) {
                return;
            }
            YoutubePlaybackResolution cached = getCachedYoutubePlaybackResolution(videoId);
            // A cached resolution with a playback URL makes the network resolve unnecessary.
            if (cached != null && !TextUtils.isEmpty(cached.playbackUrl)) {
                return;
            }
            int maxHeight = resolveYoutubeDirectMaxHeightHint();
            YoutubePlaybackAdapter.PlaybackPlan playbackPlan = getYoutubePlaybackAdapter().resolve(videoId, maxHeight);
            // Only plans with a video URL are cached. Their detail is prefixed "prewarm-" to tell
            // them apart from playback-time resolutions.
            if (playbackPlan != null && !TextUtils.isEmpty(playbackPlan.videoUrl)) {
                saveYoutubePlaybackResolution(
                        videoId,
                        new YoutubePlaybackResolution(
                                playbackPlan.mode,
                                playbackPlan.videoUrl,
                                playbackPlan.audioUrl,
                                playbackPlan.expiresAtMs,
                                "prewarm-" + playbackPlan.detail));
                Log.d(TAG,
                        "Prewarmed YouTube direct path for " + channel.getDisplayName() + " / " + playbackPlan.detail);
            }
        } catch (Exception e) {
            Log.d(TAG,
                    "YouTube prewarm skipped for " + channel.getDisplayName() + ": " + e.getMessage());
        }
    }

    private String buildPrewarmKey(ChannelRowModel channel) {
        // Key precedence is channel id, then YouTube URL, then stream URL, then identity key. Rows
        // sharing an id share one cooldown.
        if (!TextUtils.isEmpty(channel.getChannelId())) {
            return "id:" + channel.getChannelId();
        }
        String youtubeUrl = getChannelYoutubeUrl(channel);
        if (!TextUtils.isEmpty(youtubeUrl)) {
            return "yt:" + youtubeUrl;
        }
        if (!TextUtils.isEmpty(channel.getStream())) {
            return "stream:" + channel.getStream();
        }
        return channel.getIdentityKey();
    }

    private String getChannelYoutubeUrl(ChannelRowModel channel) {
        // The embed URL wins over the stream when both are YouTube URLs.
        if (!TextUtils.isEmpty(channel.getYoutubeEmbed())
                && YoutubeWebViewController.isYoutubeUrl(channel.getYoutubeEmbed())) {
            return channel.getYoutubeEmbed();
        }
        if (!TextUtils.isEmpty(channel.getStream())
                && YoutubeWebViewController.isYoutubeUrl(channel.getStream())) {
            return channel.getStream();
        }
        return null;
    }

    private boolean shouldUseConservativePrewarm() {
        // Any one of these conditions limits prewarming to the next channel. API 22 and below is
        // Android 5.1 and older.
        return weakStreamingDevice
                || !tvUi
                || isLowRamDevice()
                || Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    private void scheduleAdjacentPrewarm(long delayMs) {
        // Any queued run is dropped first, so at most one prewarm is pending.
        handler.removeCallbacks(prewarmAdjacentChannelsRunnable);
        AppConfig config = appConfigRepository != null ? appConfigRepository.getConfig() : null;
        AppConfig.Player appPlayer = config != null ? config.player : null;
        if (!shouldScheduleAdjacentPrewarm(
                weakStreamingDevice,
                constrainedMemoryDevice,
                ultraLowCacheMode,
                appPlayer)) {
            return;
        }
        // A zero or negative delay still posts, so the prewarm runs on a later main-loop turn and
        // never inline.
        if (delayMs <= 0L) {
            handler.post(prewarmAdjacentChannelsRunnable);
            return;
        }
        handler.postDelayed(prewarmAdjacentChannelsRunnable, delayMs);
    }

    static boolean shouldScheduleAdjacentPrewarm(
            boolean weakStreamingDevice,
            boolean constrainedMemoryDevice,
            boolean ultraLowCacheMode,
            AppConfig.Player appPlayer) {
        if (weakStreamingDevice || constrainedMemoryDevice || ultraLowCacheMode) {
            return false;
        }
        // A missing config or a null flag leaves prewarming on. Only an explicit TRUE disables it.
        return appPlayer == null || !Boolean.TRUE.equals(appPlayer.disableAdjacentPrewarm);
    }

    private boolean isLowRamDevice() {
        if (constrainedMemoryDevice) {
            return true;
        }
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            return activityManager != null && activityManager.isLowRamDevice();
        } catch (Exception ignored) {
            // If the service lookup fails, the device is treated as not low on RAM.
            return false;
        }
    }

    private void warmManifest(OkHttpClient client, String url, int depth) throws Exception {
        // execute() below blocks on the network, so this must run on a worker thread.
        MainThreadGuard.assertNotMainThread("PlayerActivity.warmManifest");
        // Depth 0 and 1 are fetched. Anything deeper stops here, which bounds the recursion.
        if (client == null || depth > 1 || TextUtils.isEmpty(url)) {
            return;
        }

        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent",
                        DEFAULT_BROWSER_USER_AGENT)
                .header("Accept", "application/vnd.apple.mpegurl")
                .get()
                .build();

        // try-with-resources closes the response on every return path, including the early ones.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return;
            }
            String body;
            try {
                // The whole body is read into memory. A read failure ends the warmup quietly.
                body = response.body().string();
            } catch (Exception ignored) {
                return;
            }

            String nestedUrl = findNestedManifestUrl(url, body);
            if (!TextUtils.isEmpty(nestedUrl)) {
                warmManifest(client, nestedUrl, depth + 1);
            }
        }
    }

    // Returns the first variant or .m3u8 entry of a playlist, resolved against the base URL.
    private String findNestedManifestUrl(String baseUrl, String body) {
        if (TextUtils.isEmpty(body)) {
            return null;
        }
        // Splitting on \r?\n accepts both LF and CRLF playlists.
        String[] lines = MANIFEST_NEWLINE_PATTERN.split(body);
        boolean variantNext = false;
        for (String rawLine : lines) {
            String line = rawLine == null ? "" : rawLine.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("#")) {
                // #EXT-X-STREAM-INF marks the next URI line as a variant. Only the first such
                // entry is returned, so the flag never needs resetting.
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    variantNext = true;
                }
                continue;
            }
            // Any line containing "m3u8" counts as a nested manifest, even without the variant
            // tag.
            boolean looksManifest = line.contains(".m3u8") || line.contains("m3u8");
            if (!variantNext && !looksManifest) {
                continue;
            }
            try {
                return new URL(new URL(baseUrl), line).toString();
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }
    private void showChannelToast(String channelName) {
        channelToast.setText(formatChannelToast(channelName));
        // Cancelling a running fade-out stops its end action, so it cannot hide the toast being
        // shown now.
        channelToast.animate().cancel();
        channelToast.setVisibility(View.VISIBLE);
        channelToast.setAlpha(0f);
        channelToast.setTranslationY(channelToastAnimOffsetPx);
        channelToast.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(180L)
                .setInterpolator(new DecelerateInterpolator())
                .start();
        // Replacing the queued hide gives each new toast the full 2400 ms.
        handler.removeCallbacks(hideToastRunnable);
        handler.postDelayed(hideToastRunnable, 2400L);
    }

    private String formatChannelToast(String channelName) {
        int total = countryChannels.size();
        // With no current channel (-1) the counter shows 1. For example, channel 3 of 12 named
        // "News" shows "03/12 • News".
        int current = Math.max(currentChannelIndex + 1, 1);
        return String.format(Locale.US, "%02d/%02d • %s", current, total, channelName);
    }

    private void hideChannelToast() {
        // Hidden or missing toasts are left alone, so repeated hide calls do not restart the fade.
        if (channelToast == null || channelToast.getVisibility() != View.VISIBLE) {
            return;
        }
        channelToast.animate().cancel();
        channelToast.animate()
                .alpha(0f)
                .translationY(-channelToastAnimOffsetPx)
                .setDuration(160L)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(() -> {
                    if (channelToast == null) {
                        return;
                    }
                    channelToast.setAlpha(0f);
                    // Offsets are reset after hiding. showChannelToast sets its own start state
                    // anyway.
                    channelToast.setTranslationY(0f);
                    channelToast.setVisibility(View.GONE);
                })
                .start();
    }

    private void applyVideoScale(VideoSize videoSize) {
        currentVideoSize = videoSize;
        if (playerSurface == null) {
            return;
        }
        // On touch UIs the view itself is resized to fit the video. The matrix is cleared so that
        // the two scalings are never applied together.
        if (mobileTouchUi) {
            applyMobileVideoContainLayout(videoSize);
            playerSurface.setTransform(null);
            return;
        }
        // This undoes any fit size left over from the touch layout, so the matrix below works on a
        // full-size view.
        resetVideoSurfaceLayout();
        // With the SurfaceView fallback, only the centred full-size layout applies.
        if (surfaceViewFallbackActive) {
            playerSurface.setTransform(null);
            return;
        }

        int viewWidth = playerSurface.getWidth();
        int viewHeight = playerSurface.getHeight();
        if (viewWidth <= 0 || viewHeight <= 0) {
            playerSurface.setTransform(null);
            return;
        }

        int videoWidth = videoSize.width;
        int videoHeight = videoSize.height;
        if (videoWidth <= 0 || videoHeight <= 0) {
            playerSurface.setTransform(null);
            return;
        }

        float pixelRatio = videoSize.pixelWidthHeightRatio;
        if (!Float.isFinite(pixelRatio) || pixelRatio <= 0f) {
            pixelRatio = 1f;
        }
        // The display aspect includes non-square pixels. For example, 720x576 at a pixel ratio of
        // 16/15 gives 768 / 576 = 1.333. Math.max guards the division, although a height of zero
        // has already returned above.
        float videoAspect = (videoWidth * pixelRatio) / Math.max(1f, videoHeight);
        if (!Float.isFinite(videoAspect) || videoAspect <= 0f) {
            playerSurface.setTransform(null);
            return;
        }
        float viewAspect = viewWidth / (float) viewHeight;

        float scaleX = 1f;
        float scaleY = 1f;
        // The surface is scaled past the view on one axis so the picture keeps its aspect and
        // fills the view, and the overflow is cut evenly around the centre. For example, a 4:3
        // video (1.333) in a 1920x1080 view (1.778) gives scaleY = 1.778 / 1.333 = 1.333.
        if (videoAspect > viewAspect) {
            scaleX = videoAspect / viewAspect;
        } else {
            scaleY = viewAspect / videoAspect;
        }

        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, viewWidth / 2f, viewHeight / 2f);
        playerSurface.setTransform(matrix);
    }

    private void applyMobileVideoContainLayout(VideoSize videoSize) {
        View videoView = surfaceViewFallbackActive && playerSurfaceView != null
                ? playerSurfaceView
                : playerSurface;
        if (videoView == null) {
            return;
        }

        View parent = (View) videoView.getParent();
        int parentWidth = parent != null ? parent.getWidth() : videoView.getWidth();
        int parentHeight = parent != null ? parent.getHeight() : videoView.getHeight();
        int videoWidth = videoSize.width;
        int videoHeight = videoSize.height;
        if (parentWidth <= 0 || parentHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) {
            resetVideoSurfaceLayout();
            return;
        }

        float pixelRatio = videoSize.pixelWidthHeightRatio;
        if (!Float.isFinite(pixelRatio) || pixelRatio <= 0f) {
            pixelRatio = 1f;
        }
        float videoAspect = (videoWidth * pixelRatio) / Math.max(1f, videoHeight);
        if (!Float.isFinite(videoAspect) || videoAspect <= 0f) {
            resetVideoSurfaceLayout();
            return;
        }

        // This is a contain fit. For example, 16:9 video in a 1080x1920 parent gives 1080x608. In
        // a 2400x1080 parent the height would be 1350, so it becomes 1080x1920.
        int targetWidth = parentWidth;
        int targetHeight = Math.round(targetWidth / videoAspect);
        if (targetHeight > parentHeight) {
            targetHeight = parentHeight;
            targetWidth = Math.round(targetHeight * videoAspect);
        }
        // Rounding can overshoot the parent by a pixel. This keeps each side between 1 and the
        // parent size.
        targetWidth = Math.max(1, Math.min(targetWidth, parentWidth));
        targetHeight = Math.max(1, Math.min(targetHeight, parentHeight));

        // Both views get the same box, so switching to the fallback keeps the frame where it was.
        // Null views are skipped.
        updateVideoLayoutParams(playerSurface, targetWidth, targetHeight);
        updateVideoLayoutParams(playerSurfaceView, targetWidth, targetHeight);
    }

    private void resetVideoSurfaceLayout() {
        updateVideoLayoutParams(playerSurface, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        updateVideoLayoutParams(playerSurfaceView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void updateVideoLayoutParams(View view, int width, int height) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams rawParams = view.getLayoutParams();
        // Only views inside a FrameLayout are resized. Other parents are left untouched.
        if (!(rawParams instanceof FrameLayout.LayoutParams)) {
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rawParams;
        // The layout is skipped when nothing changed, so repeated video-size callbacks do not each
        // cause a relayout.
        if (params.width == width && params.height == height && params.gravity == Gravity.CENTER) {
            return;
        }
        params.width = width;
        params.height = height;
        params.gravity = Gravity.CENTER;
        view.setLayoutParams(params);
    }

    private void showLoading(String message) {
        // A plain loading message clears any operation stage shown before.
        activeLoadingOperationStage = null;
        scheduleLoading(message, 0L);
        if (loadingTitle != null) {
            loadingTitle.setText(getString(R.string.loading_title));
            loadingTitle.setVisibility(View.VISIBLE);
        }
        if (loadingText != null) {
            if (TextUtils.isEmpty(message)) {
                loadingText.setText("");
                loadingText.setVisibility(View.GONE);
            } else {
                loadingText.setText(message);
                loadingText.setVisibility(View.VISIBLE);
            }
        }
        if (loadingCancelButton != null) {
            loadingCancelButton.setVisibility(View.GONE);
            loadingCancelButton.setEnabled(false);
        }
        applyPlayerMobileChromeLayout();
        updatePlayerJankStateLabel();
    }

    private void applyOverlayListPerformanceConfig() {
        if (playerCountryListView == null || playerChannelListView == null) {
            return;
        }
        int listItemSpacingPx = getResources().getDimensionPixelOffset(R.dimen.browse_list_item_spacing);
        BrowseListViewConfigurer.configure(playerCountryListView, listItemSpacingPx, 8, 16);
        BrowseListViewConfigurer.configure(playerChannelListView, listItemSpacingPx, 12, 24);
    }

    private void scheduleLoading(String message, long delayMs) {
        // A request identical to the pending one is dropped. Otherwise the runnable is removed
        // first so at most one delayed show is queued. A delay of 0 or less shows the overlay
        // synchronously.
        if (shouldDeduplicateLoadingRequest(pendingLoadingVisible, pendingLoadingMessage, pendingLoadingDelayMs, message, delayMs)) {
            return;
        }
        pendingLoadingVisible = true;
        pendingLoadingMessage = message;
        pendingLoadingDelayMs = delayMs;
        handler.removeCallbacks(delayedLoadingRunnable);
        if (delayMs <= 0L) {
            delayedLoadingRunnable.run();
        } else {
            handler.postDelayed(delayedLoadingRunnable, delayMs);
        }
    }

    private void hideLoading() {
        cancelRebufferLoading();
        // The pending fields go back to their idle values (not visible, empty message, -1 delay)
        // so the next request is not compared against stale state. loadingOverlay must be non-null
        // here.
        pendingLoadingVisible = false;
        pendingLoadingMessage = "";
        pendingLoadingDelayMs = -1L;
        activeLoadingOperationStage = null;
        handler.removeCallbacks(delayedLoadingRunnable);
        if (loadingTitle != null) {
            loadingTitle.setVisibility(View.GONE);
        }
        if (loadingText != null) {
            loadingText.setVisibility(View.GONE);
        }
        if (loadingCancelButton != null) {
            loadingCancelButton.setVisibility(View.GONE);
            loadingCancelButton.setEnabled(false);
        }
        stopLoadingSpinner();
        loadingOverlay.setVisibility(View.GONE);
        applyPlayerMobileChromeLayout();
        updatePlayerJankStateLabel();
    }

    private void updatePlayerJankStateLabel() {
        if (uiJankTracker == null) {
            return;
        }
        // The label follows this precedence: loading, then the channel overlay (with search if it
        // is focused or navigating), then plain playback.
        if (loadingOverlay != null && loadingOverlay.getVisibility() == View.VISIBLE) {
            uiJankTracker.setStateLabel("player_buffering");
            return;
        }
        if (isChannelOverlayVisible()) {
            if (overlaySearchNavigationActive
                    || (playerChannelSearchInput != null && playerChannelSearchInput.hasFocus())) {
                uiJankTracker.setStateLabel("player_overlay_search");
            } else {
                uiJankTracker.setStateLabel("player_overlay");
            }
            return;
        }
        uiJankTracker.setStateLabel("player_playback");
    }

    private void startLoadingSpinner() {
        if (loadingSpinner == null) {
            return;
        }
        if (loadingSpinner.getDrawable() == null) {
            loadingSpinner.setImageResource(R.drawable.ic_loading_ring);
        }
        // The flag alone is not enough. If the animation was cleared elsewhere, the spinner is
        // restarted.
        if (loadingSpinnerRunning && loadingSpinner.getAnimation() != null) {
            return;
        }
        // The animation is loaded once and reused on every start.
        if (loadingSpinnerAnimation == null) {
            loadingSpinnerAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_ring_spin);
        }
        loadingSpinner.clearAnimation();
        loadingSpinner.startAnimation(loadingSpinnerAnimation);
        loadingSpinnerRunning = true;
    }

    private void stopLoadingSpinner() {
        if (loadingSpinner != null) {
            loadingSpinner.clearAnimation();
        }
        loadingSpinnerRunning = false;
    }

    private void showError(String message) {
        // Hiding the loading overlay first also removes any queued delayed show, so it cannot pop
        // up over the error.
        hideLoading();
        if (errorTitleView != null) {
            errorTitleView.setText(resolveRemoteText("error.playerUnavailable.title", "Ալիքը հասանելի չէ"));
        }
        if (errorHintView != null) {
            errorHintView.setText(resolveRemoteText("error.playerUnavailable.hint", "OK\u055d կրկնելու  •  Back\u055d վերադառնալու"));
        }
        errorMessageView.setText(message);
        errorOverlay.setVisibility(View.VISIBLE);
        applyPlayerMobileChromeLayout();
    }

    private void hideError() {
        errorOverlay.setVisibility(View.GONE);
        applyPlayerMobileChromeLayout();
    }

    private void applyNetworkProfile(long bitrateEstimateBps) {
        if (trackSelector == null) {
            return;
        }
        long nowMs = System.currentTimeMillis();
        // While a rebuffer clamp is active, bandwidth samples must not raise quality again.
        if (nowMs < qualityClampUntilMs) {
            return;
        }
        if (nowMs - lastNetworkProfileAppliedAt < getNetworkProfileCooldownMs()) {
            return;
        }
        // The timestamp is taken before the bucket is compared, so an unchanged sample still
        // restarts the cooldown.
        lastNetworkProfileAppliedAt = nowMs;
        // With the default thresholds, below 500 kbps is bucket 0 and below 2 Mbps is bucket 1.
        // For example, 1.2 Mbps falls in bucket 1, which caps video at 1.5 Mbps.
        int profileBucket;
        if (bitrateEstimateBps < networkSlowThresholdBps) {
            profileBucket = 0;
        } else if (bitrateEstimateBps < networkFastThresholdBps) {
            profileBucket = 1;
        } else {
            profileBucket = 2;
        }
        if (profileBucket == lastAppliedNetworkProfileBucket) {
            return;
        }
        lastAppliedNetworkProfileBucket = profileBucket;

        if (profileBucket == 0) {
            Log.d(LOG_TAG, "Network profile: SLOW (" + bitrateEstimateBps / 1000 + " kbps)");
            trackSelector.setParameters(
                    buildTrackSelectorParameters(
                            trackSelector.buildUponParameters(),
                            slowMaxVideoBitrate,
                            true,
                            bitrateEstimateBps));
        } else if (profileBucket == 1) {
            Log.d(LOG_TAG, "Network profile: MEDIUM (" + bitrateEstimateBps / 1000 + " kbps)");
            trackSelector.setParameters(
                    buildTrackSelectorParameters(
                            trackSelector.buildUponParameters(),
                            mediumMaxVideoBitrate,
                            false,
                            bitrateEstimateBps));
        } else {
            Log.d(LOG_TAG, "Network profile: FAST (" + bitrateEstimateBps / 1000 + " kbps)");
            trackSelector.setParameters(
                    buildTrackSelectorParameters(
                            trackSelector.buildUponParameters(),
                            fastMaxVideoBitrate,
                            false,
                            bitrateEstimateBps));
        }
    }

    private boolean shouldDeferEarlyNetworkProfileSample(long elapsedMs, long bytesLoaded, long bitrateEstimateBps) {
        // Early samples are only held back on weak devices and only until the first frame of the
        // current item. Before that, less than 4 s or less than 256 KiB of data gives an
        // unreliable estimate.
        if (!weakStreamingDevice || firstFrameRenderedForCurrentItem) {
            return false;
        }
        if (elapsedMs < INITIAL_PROFILE_DEFER_MIN_ELAPSED_MS) {
            return true;
        }
        if (bytesLoaded < INITIAL_PROFILE_DEFER_MIN_BYTES) {
            return true;
        }
        // This is a floor on the estimate. It is 350 kbps with the default 500 kbps slow
        // threshold, and 500 kbps if the slow threshold is 1 Mbps.
        long minStableEstimate = Math.max(350_000L, networkSlowThresholdBps / 2L);
        return bitrateEstimateBps < minStableEstimate;
    }

    private int resolveTargetBufferBytes(
            @Nullable AppConfig.Player playerConfig,
            boolean weakStreamingDevice,
            boolean isLive,
            boolean constrainedMemoryDevice
    ) {
        // C.LENGTH_UNSET means no target-size override. Non-live streams without a positive
        // configured value keep that.
        if (!weakStreamingDevice) {
            return C.LENGTH_UNSET;
        }
        Integer configuredLive = playerConfig != null ? playerConfig.weakLiveTargetBufferBytes : null;
        Integer configuredNonLive = playerConfig != null ? playerConfig.weakNonLiveTargetBufferBytes : null;
        if (isLive) {
            return resolveWeakLiveTargetBufferBytes(configuredLive, constrainedMemoryDevice);
        }
        int resolvedNonLive = coerceTargetBufferBytes(configuredNonLive, C.LENGTH_UNSET);
        if (resolvedNonLive != C.LENGTH_UNSET) {
            return resolvedNonLive;
        }
        return C.LENGTH_UNSET;
    }

    static int resolveWeakLiveTargetBufferBytes(
            @Nullable Integer configuredBytes,
            boolean constrainedMemoryDevice
    ) {
        // Live streams fall back to 6 MiB when nothing is configured.
        return coerceTargetBufferBytes(configuredBytes, DEFAULT_WEAK_LIVE_TARGET_BUFFER_BYTES);
    }

    private void maybeClampQualityOnRepeatedRebuffers() {
        if (trackSelector == null || !weakStreamingDevice) {
            return;
        }
        long nowMs = System.currentTimeMillis();
        if (nowMs < qualityClampUntilMs) {
            return;
        }
        // The window is fixed and starts at the first rebuffer, not a sliding one. A start time of
        // 0 means no window is open. Three rebuffers within 60 s of that start trigger a 90 s
        // clamp.
        if (rebufferWindowStartedAtMs <= 0L || nowMs - rebufferWindowStartedAtMs > REBUFFER_LOOP_WINDOW_MS) {
            rebufferWindowStartedAtMs = nowMs;
            rebufferEventsInWindow = 0;
        }
        rebufferEventsInWindow++;
        if (rebufferEventsInWindow < REBUFFER_LOOP_THRESHOLD) {
            return;
        }

        qualityClampUntilMs = nowMs + REBUFFER_LOOP_CLAMP_MS;
        rebufferEventsInWindow = 0;
        rebufferWindowStartedAtMs = 0L;

        long estimate = bandwidthMeter != null ? bandwidthMeter.getBitrateEstimate() : initialBitrateEstimate;
        Log.w(LOG_TAG,
                "Rebuffer recovery: clamping quality for "
                        + channelName
                        + " estimate="
                        + (estimate / 1000L)
                        + "kbps");
        trackSelector.setParameters(
                buildTrackSelectorParameters(
                        trackSelector.buildUponParameters(),
                        slowMaxVideoBitrate,
                        true,
                        estimate));
        // No real bucket is -1, so once the clamp ends the next applyNetworkProfile call always
        // re-applies a profile and lifts the slow cap.
        lastAppliedNetworkProfileBucket = -1;
    }

    /**
     * A null value means not configured and yields the default. Zero or a negative value
     * explicitly turns the override off. Anything else is clamped to 4–64 MiB, so 1 MiB becomes 4
     * MiB and 100 MiB becomes 64 MiB.
     */
    static int coerceTargetBufferBytes(@Nullable Integer configuredBytes, int defaultValue) {
        if (configuredBytes == null) {
            return defaultValue;
        }
        if (configuredBytes <= 0) {
            return C.LENGTH_UNSET;
        }
        return Math.max(MIN_TARGET_BUFFER_BYTES, Math.min(MAX_TARGET_BUFFER_BYTES, configuredBytes));
    }

    private DefaultTrackSelector.Parameters buildTrackSelectorParameters(
            DefaultTrackSelector.Parameters.Builder builder,
            int maxVideoBitrate,
            boolean lowQualityOnly,
            long bitrateEstimateBps
    ) {
        boolean forceLowerBitrate = lowQualityOnly;
        if (weakStreamingDevice) {
            forceLowerBitrate = true;
        }
        // This only applies when an estimate exists (greater than 0) and is below the slow
        // threshold. Weak devices are always forced to the lowest bitrate.
        if (ultraLowCacheMode && bitrateEstimateBps > 0L && bitrateEstimateBps < networkSlowThresholdBps) {
            forceLowerBitrate = true;
        }
        builder.setPreferredVideoMimeType(MimeTypes.VIDEO_H264)
                .setExceedRendererCapabilitiesIfNecessary(true)
                .setMaxVideoBitrate(maxVideoBitrate)
                .setForceLowestBitrate(forceLowerBitrate);
        if (ultraLowCacheMode || weakStreamingDevice) {
            builder.setMaxVideoFrameRate(30);
        }
        // Text tracks are never rendered by the player.
        int textRenderer = findRendererIndex(C.TRACK_TYPE_TEXT);
        if (textRenderer >= 0) {
            builder.setRendererDisabled(textRenderer, true);
        }
        return builder.build();
    }

    private void updateTrialUi() {
        long remainingMs = subscriptionManager.getTrialRemainingMs();
        if ("active".equals(accessStatus.status)) {
            trialChip.setVisibility(View.GONE);
        } else {
            trialChip.setVisibility(View.VISIBLE);
            // The {remaining} placeholder is replaced with the formatted trial time. The paywall
            // check below runs whether or not the chip is shown.
            String template = resolveRemoteText("chip.trialRemaining", "Անվճար մուտք {remaining}");
            trialChip.setText(template.replace("{remaining}", formatRemainingTime(remainingMs)));
        }
        if (isPlaybackLocked()) {
            showPaywall();
        }
    }

    private void pauseAndClearPlaybackForAccessGate() {
        if (exoPlayer == null) {
            return;
        }
        exoPlayer.pause();
        // Clearing items leaves an empty timeline. pollAccessState uses that to restart playback
        // once access is active again.
        if (!exoPlayer.getCurrentTimeline().isEmpty()) {
            exoPlayer.clearMediaItems();
        }
    }

    private void pollAccessState() {
        pollAccessState(null);
    }

    private PlayerPlaybackContext buildPlaybackContext() {
        // Null identifiers become empty strings and an unset index (-1) is reported as 0.
        return new PlayerPlaybackContext(
            channelId != null ? channelId : "",
            channelName != null ? channelName : "",
            countryCode != null ? countryCode : "",
            listCode != null ? listCode : "",
            Math.max(currentChannelIndex, 0),
                hasWindowFocus(),
                exoPlayer != null && exoPlayer.isPlaying() ? "playing" : "idle"
        );
    }

    private void pollAccessState(Runnable onStateUpdated) {
        subscriptionManager.fetchRemoteDeviceState(
            hasWindowFocus() ? "foreground" : "background",
            channelId != null ? channelId : "",
            channelName != null ? channelName : "",
            exoPlayer != null && exoPlayer.isPlaying() ? "playing" : "idle",
            state -> {
                // The check is repeated on the UI thread because the activity can finish between
                // the callback and the posted runnable.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    // With no usable state the previous accessStatus stays in place. The paywall
                    // UI is still refreshed and the caller's callback still runs.
                    if (state == null || state.accessStatus == null) {
                        updatePaywallUi();
                        if (onStateUpdated != null) {
                            onStateUpdated.run();
                        }
                        return;
                    }
                    accessStatus = state.accessStatus;
                    subscriptionManager.setLocalAccessOverride(accessStatus.status, accessStatus.reason);
                    updateAdminPostBanner(state.postText, state.postUrl, state.postButtonLabel);
                    updateTrialUi();
                    updatePaywallUi();
                    if ("active".equals(accessStatus.status)) {
                        hidePaywall();
                        if (!isYoutubeChannel() && exoPlayer != null) {
                            // Playback is only restarted when the player is idle or empty, so an
                            // already running stream is not interrupted.
                            if (exoPlayer.getPlaybackState() == Player.STATE_IDLE || exoPlayer.getCurrentTimeline().isEmpty()) {
                                playCurrentChannel();
                            }
                        }
                    } else if (isPlaybackLocked()) {
                        showPaywall();
                    }
                    if (onStateUpdated != null) {
                        onStateUpdated.run();
                    }
                });
            }
        );
    }

    private boolean isStoppedByAdmin() {
        return "inactive".equals(accessStatus.status) && "stopped".equals(accessStatus.reason);
    }

    private boolean isPlaybackLocked() {
        AppConfig appConfig = appConfigRepository != null ? appConfigRepository.getConfig() : null;
        if (appConfig != null && appConfig.features != null && Boolean.TRUE.equals(appConfig.features.forcePaywall)) {
            return true;
        }
        // accessStatus must be non-null. The forced paywall flag overrides everything. Otherwise
        // playback is locked when stopped by admin, or when the trial has run out and the status
        // is not "active".
        return isStoppedByAdmin() || (subscriptionManager.getTrialRemainingMs() <= 0L && !"active".equals(accessStatus.status));
    }

    private void showPaywall() {
        // The texts are filled while the overlay is still hidden, so updatePaywallUi skips its own
        // QR load. The explicit call after the overlay becomes visible then loads the QR once. The
        // focus chain below relies on the button visibilities set in that first call.
        updatePaywallUi();
        paywallOverlay.setVisibility(View.VISIBLE);
        applyPaywallBranding(appConfigRepository != null ? appConfigRepository.getConfig() : null);
        updatePaywallRemoteAssets();
        hideLoading();
        pauseAndClearPlaybackForAccessGate();
        // Focus goes to the first visible button in the order post, Telegram, copy. If none is
        // visible, the overlay itself takes focus so remote keys still reach the activity.
        if (paywallPostButton != null && paywallPostButton.getVisibility() == View.VISIBLE) {
            paywallPostButton.requestFocus();
        } else if (paywallTelegramButton != null && paywallTelegramButton.getVisibility() == View.VISIBLE) {
            paywallTelegramButton.requestFocus();
        } else if (paywallCopyButton != null && paywallCopyButton.getVisibility() == View.VISIBLE) {
            paywallCopyButton.requestFocus();
        } else {
            paywallOverlay.requestFocus();
        }
        subscriptionManager.notifyPaymentIntent();
    }

    private void hidePaywall() {
        paywallOverlay.setVisibility(View.GONE);
    }

    private void updatePaywallUi() {
        SubscriptionManager.Config cfg = subscriptionManager.getConfig();
        AppConfig.Paywall paywallConfig = getPaywallConfig();
        AppConfig appConfig = appConfigRepository != null ? appConfigRepository.getConfig() : null;
        boolean stoppedByAdmin = isStoppedByAdmin();

        paywallTitle.setText(resolvePaywallText(
                stoppedByAdmin ? paywallConfig.titleStopped : paywallConfig.title, null, cfg));
        paywallSubtitle.setText(resolvePaywallText(
                stoppedByAdmin ? paywallConfig.subtitleStopped : paywallConfig.subtitle, null, cfg));
        if (paywallIdentifierLabel != null) {
            paywallIdentifierLabel.setText(resolvePaywallText(
                    paywallConfig.identifierLabel,
                    null,
                    cfg
            ));
        }
        paywallIdentifier.setText(resolvePaywallText(paywallConfig.identifierText, null, cfg));
        if (paywallContactLabel != null) {
            paywallContactLabel.setText(resolvePaywallText(
                    paywallConfig.contactLabel, null, cfg
            ));
        }
        paywallContact.setText(resolvePaywallText(
                stoppedByAdmin ? paywallConfig.contactTextStopped : paywallConfig.contactText,
                null,
                cfg
        ));
        // A bot that is not configured always shows the missing-bot text. Otherwise "active" wins
        // over the admin stop, and pending is the remaining case. accessStatus must be non-null
        // whenever cfg.botConfigured is true.
        paywallState.setText(
                cfg.botConfigured
                        ? ("active".equals(accessStatus.status)
                        ? resolvePaywallText(paywallConfig.stateActiveText, null, cfg)
                        : stoppedByAdmin
                        ? resolvePaywallText(paywallConfig.stateStoppedText, null, cfg)
                        : resolvePaywallText(paywallConfig.statePendingText, null, cfg))
                        : resolvePaywallText(paywallConfig.stateBotMissingText, null, cfg)
        );

        paywallTelegramButton.setText(resolvePaywallText(paywallConfig.telegramButtonText, null, cfg));
        paywallCopyButton.setText(resolvePaywallText(paywallConfig.copyButtonText, null, cfg));
        SubscriptionManager.DeviceState deviceState = subscriptionManager.getLocalDeviceState();
        String postUrl = deviceState != null ? safeString(deviceState.postUrl).trim() : "";
        String postButtonText = deviceState != null ? safeString(deviceState.postButtonLabel).trim() : "";
        // An absent app config or feature block shows the post button whenever a URL exists. Once
        // features are present, the flag must be explicitly TRUE, so a null flag hides it.
        boolean showPostButton = paywallPostButton != null
                && !TextUtils.isEmpty(postUrl)
                && (appConfig == null
                || appConfig.features == null
                || Boolean.TRUE.equals(appConfig.features.showPaywallPostButton));
        if (paywallPostButton != null) {
            paywallPostButton.setVisibility(showPostButton ? View.VISIBLE : View.GONE);
            paywallPostButton.setText(TextUtils.isEmpty(postButtonText)
                    ? resolveRemoteText("paywall_post_button", postUrl)
                    : postButtonText);
            paywallPostButton.setEnabled(showPostButton);
            paywallPostButton.setFocusable(showPostButton);
            // An impression is reported on every refresh that shows the button, not once per
            // paywall display.
            if (showPostButton && subscriptionManager != null) {
                subscriptionManager.reportPostImpression("android_paywall");
            }
        }

        // Without app config or features, the Telegram, copy, QR and identifier views keep
        // whatever visibility they already had.
        if (paywallTelegramButton != null && appConfig != null && appConfig.features != null) {
            boolean enabled = Boolean.TRUE.equals(appConfig.features.showPaywallTelegramButton);
            paywallTelegramButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
            paywallTelegramButton.setEnabled(enabled);
        }

        if (paywallCopyButton != null && appConfig != null && appConfig.features != null) {
            boolean enabled = Boolean.TRUE.equals(appConfig.features.showPaywallCopyButton);
            paywallCopyButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
            paywallCopyButton.setEnabled(enabled);
        }

        if (paywallQr != null && appConfig != null && appConfig.features != null) {
            paywallQr.setVisibility(Boolean.TRUE.equals(appConfig.features.showPaywallQr) ? View.VISIBLE : View.GONE);
        }

        if (paywallIdentifier != null && appConfig != null && appConfig.features != null) {
            boolean showIdentifier = Boolean.TRUE.equals(appConfig.features.showInstallationId);
            paywallIdentifier.setVisibility(showIdentifier ? View.VISIBLE : View.GONE);
            if (paywallIdentifierLabel != null) {
                paywallIdentifierLabel.setVisibility(showIdentifier ? View.VISIBLE : View.GONE);
            }
        }

        // The QR is reloaded only while the overlay is on screen; showPaywall loads it itself
        // after making the overlay visible.
        if (paywallOverlay != null && paywallOverlay.getVisibility() == View.VISIBLE) {
            updatePaywallRemoteAssets();
        }
        applyPlayerMobileChromeLayout();
    }

    private void updatePaywallRemoteAssets() {
        if (paywallQr == null) return;
        SubscriptionManager.Config cfg = subscriptionManager.getConfig();
        QrCodeLoader.loadInto(
                paywallQr,
                cfg.qrImageUrl,
                cfg.telegramLink,
                getResources().getDimensionPixelSize(R.dimen.paywall_qr_size)
        );
    }

    /**
     * Rounds up to whole seconds and clamps negatives to zero, then prints minutes:seconds without
     * wrapping to hours. Examples: 61001 ms gives 62 s, "01:02"; 59999 ms gives "01:00"; 3600000
     * ms gives "60:00"; -5 ms gives "00:00".
     */
    private static String formatRemainingTime(long millis) {
        long totalSeconds = Math.max((long) Math.ceil(millis / 1000d), 0L);
        long mm = totalSeconds / 60;
        long ss = totalSeconds % 60;
        // Locale.US keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.US, "%02d:%02d", mm, ss);
    }

    private void openTelegramBot() {
        // The payment intent is reported before the link is opened, so it counts even when no app
        // can open the link.
        subscriptionManager.notifyPaymentIntent();
        SubscriptionManager.Config cfg = subscriptionManager.getConfig();
        AppConfig.Paywall paywallConfig = getPaywallConfig();
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(cfg.telegramLink));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception ignored) {
            String message = resolvePaywallText(paywallConfig.telegramOpenErrorText, null, cfg);
            if (!TextUtils.isEmpty(message)) {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void openAdminPostUrl() {
        SubscriptionManager.DeviceState deviceState = subscriptionManager.getLocalDeviceState();
        String postUrl = deviceState != null ? safeString(deviceState.postUrl).trim() : "";
        if (TextUtils.isEmpty(postUrl)) return;
        try {
            // The click is reported before startActivity, so it is counted even if the launch then
            // fails. Failures are otherwise silent.
            if (subscriptionManager != null) {
                subscriptionManager.reportPostClick("android_paywall");
            }
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(postUrl));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception ignored) {
        }
    }

    private void copyInstallationId() {
        SubscriptionManager.Config cfg = subscriptionManager.getConfig();
        AppConfig.Paywall paywallConfig = getPaywallConfig();
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cm != null) {
                ClipData clip = ClipData.newPlainText("installationId", cfg.installationId);
                cm.setPrimaryClip(clip);
                // After a successful copy, an empty toast text means no toast at all.
                String message = resolvePaywallText(paywallConfig.copyToastText, null, cfg);
                if (!TextUtils.isEmpty(message)) {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
                return;
            }
        } catch (Exception ignored) {
        }
        // Reached only when the clipboard service is absent or copying threw. The toast then
        // carries the ID so the user can still read it off the screen.
        Toast.makeText(
                this,
                resolveRemoteText("toast.copyInstallationId", cfg.installationId),
                Toast.LENGTH_SHORT
        ).show();
    }

    private AppConfig.Paywall getPaywallConfig() {
        AppConfig config = appConfigRepository != null ? appConfigRepository.getConfig() : null;
        // Never returns null; a fresh Paywall stands in when no config is loaded.
        return config != null && config.paywall != null ? config.paywall : new AppConfig.Paywall();
    }

    /**
     * Fills the five tokens in PAYWALL_TOKEN_PATTERN from cfg, each null field becoming "". An
     * empty template falls back to fallback, and an empty result or a null cfg returns the value
     * untouched. Example: "ID {installationId}" with ID "x9" gives "ID x9"; "{other}" stays as
     * typed.
     */
    private String resolvePaywallText(
            String template,
            String fallback,
            SubscriptionManager.Config cfg
    ) {
        String value = TextUtils.isEmpty(template) ? fallback : template;
        if (TextUtils.isEmpty(value) || cfg == null) {
            return value;
        }
        Matcher matcher = PAYWALL_TOKEN_PATTERN.matcher(value);
        if (!matcher.find()) {
            return value;
        }

        StringBuffer out = new StringBuffer(value.length() + 32);
        do {
            String token = matcher.group(1);
            // The pattern admits only the five names below, so this empty default is never what
            // gets inserted.
            String replacement = "";
            if ("installationId".equals(token)) {
                replacement = safeString(cfg.installationId);
            } else if ("priceText".equals(token)) {
                replacement = safeString(cfg.priceText);
            } else if ("supportContact".equals(token)) {
                replacement = safeString(cfg.supportContact);
            } else if ("supportPhone".equals(token)) {
                replacement = safeString(cfg.supportPhone);
            } else if ("telegramLink".equals(token)) {
                replacement = safeString(cfg.telegramLink);
            }
            // quoteReplacement is needed because appendReplacement treats "$" and "\" in the
            // replacement as group references and escapes. Without it an ID such as "ab$1" would
            // throw or be mangled instead of being inserted verbatim.
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        } while (matcher.find());
        matcher.appendTail(out);
        return out.toString();
    }

    private String safeString(String value) {
        return value != null ? value : "";
    }

    private void syncBackendFavoritesSnapshot() {
        if (isNonCriticalStartupLocked()) return;
        if (subscriptionManager == null || favoritesManager == null || channelRepository == null) return;
        List<String> favoriteKeys = favoritesManager.getFavoriteKeys();
        List<SubscriptionManager.FavoriteEntry> favorites = new ArrayList<>();
        // Empty keys are skipped. For unknown channels, or ones with an empty id or name, the key
        // itself stands in. An empty list is still sent.
        for (String channelKey : favoriteKeys) {
            if (TextUtils.isEmpty(channelKey)) continue;
            ChannelRepository.Channel channel = channelRepository.getChannelByKey(channelKey);
            String channelId = channel != null && !TextUtils.isEmpty(channel.id) ? channel.id : channelKey;
            String channelName = channel != null && !TextUtils.isEmpty(channel.name) ? channel.name : channelKey;
            favorites.add(new SubscriptionManager.FavoriteEntry(channelId, channelName));
        }
        subscriptionManager.syncFavoritesSnapshot(favorites);
    }

    private void syncBackendAnalyticsSnapshot() {
        if (isNonCriticalStartupLocked()) return;
        if (subscriptionManager == null || analyticsManager == null) return;
        analyticsManager.snapshotForBackend(snapshot -> {
            // The snapshot arrives asynchronously and may land after the activity has started
            // finishing, so it is dropped then.
            if (snapshot == null || isDestroyed() || isFinishing()) return;
            subscriptionManager.syncAnalyticsSnapshot(snapshot);
        });
    }

    private void finishPlayerActivity() {
        hideYoutubePlayer();
        cancelPendingChannelSwitch();
        hideChannelOverlay();
        // Playback is stopped and cleared before finish() so audio does not continue through
        // teardown.
        if (exoPlayer != null) {
            exoPlayer.pause();
            exoPlayer.clearMediaItems();
        }
        finish();
        // Called right after finish() with zero animations, so the player closes without an exit
        // transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Debounced events are consumed before anything else, key-ups included, and only for
        // legacy remotes. The window is the 140 ms given above.
        if (legacyRemoteInputDevice && remoteKeyDebouncer.shouldSuppress(event)) {
            return true;
        }
        // While the banner action holds focus, every key goes to the normal view path, so the
        // banner receives OK and Back itself.
        if (adminPostBannerView != null && adminPostBannerView.isActionFocused()) {
            return super.dispatchKeyEvent(event);
        }
        // Only key-downs are routed below; key-ups take the default path.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        int keyCode = event.getKeyCode();
        // The ad overlay takes precedence over the paywall and channel overlay; Back, Escape and
        // Menu close the ad and go no further.
        if (adOverlayController != null && adOverlayController.isVisible()) {
            if (keyCode == KeyEvent.KEYCODE_BACK
                    || keyCode == KeyEvent.KEYCODE_ESCAPE
                    || keyCode == KeyEvent.KEYCODE_MENU) {
                adOverlayController.close("back");
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
        // On the paywall, Back and Escape leave the player entirely; Menu and other keys go to the
        // focused paywall button.
        if (paywallOverlay.getVisibility() == View.VISIBLE) {
            if (keyCode == KeyEvent.KEYCODE_BACK
                    || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                finishPlayerActivity();
                return true;
            }
            return super.dispatchKeyEvent(event);
        }

        if (isChannelOverlayVisible()) {
            if (isSearchInputFocused()) {
                // While the on-screen keyboard is up, Back only closes the keyboard and leaves
                // focus on the search field.
                if (isOverlaySearchImeVisible()) {
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            || keyCode == KeyEvent.KEYCODE_MENU
                            || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                        dismissSearchKeyboardKeepFocus();
                        return true;
                    }
                    return super.dispatchKeyEvent(event);
                }
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_MENU:
                    case KeyEvent.KEYCODE_ESCAPE:
                        if (!compactChannelOverlay) {
                            exitOverlaySearchToCountries();
                        } else {
                            returnToCompactCategories();
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        focusChannelsFromSearch();
                        return true;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        showSearchKeyboard();
                        return true;
                    default:
                        return super.dispatchKeyEvent(event);
                }
            }

            if (compactChannelOverlay) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_MENU:
                    case KeyEvent.KEYCODE_ESCAPE:
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if (overlayBrowseStep == BrowseStep.CHANNELS) {
                            returnToCompactCategories();
                        } else {
                            hideChannelOverlay();
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (overlayBrowseStep == BrowseStep.CATEGORIES) {
                            setOverlayBrowseStep(BrowseStep.CHANNELS);
                            refreshBrowserOverlayChromeOnly();
                        } else {
                            showFavoriteDialogForBrowserChannel();
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        if (overlayBrowseStep == BrowseStep.CATEGORIES) {
                            moveBrowserCountry(-1);
                        } else {
                            // Only a fresh press on the first channel jumps to search. A held key
                            // repeating at the top stays in the list instead of bouncing into the
                            // field.
                            if (browserChannelIndex <= 0 && event.getRepeatCount() <= 0) {
                                focusSearchInput();
                                return true;
                            }
                            moveBrowserChannelByStep(-1, resolveTvChannelNavigationStep(event), event.getRepeatCount());
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if (overlayBrowseStep == BrowseStep.CATEGORIES) {
                            moveBrowserCountry(1);
                        } else {
                            moveBrowserChannelByStep(1, resolveTvChannelNavigationStep(event), event.getRepeatCount());
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        if (overlayBrowseStep == BrowseStep.CATEGORIES) {
                            setOverlayBrowseStep(BrowseStep.CHANNELS);
                            refreshBrowserOverlayChromeOnly();
                            // OK has just moved into the channel list. The matching key-up still
                            // reaches the views, so this flag marks that press as already used.
                            suppressOverlayOkOnKeyUp = true;
                            return true;
                        }
                        return super.dispatchKeyEvent(event);
                    default:
                        return super.dispatchKeyEvent(event);
                }
            }

            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    hideChannelOverlay();
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (!browserCountriesFocused) {
                        browserCountriesFocused = true;
                        refreshBrowserOverlayChromeOnly();
                        // Focus is synced on a later loop pass, after the chrome refresh has been
                        // applied to the views.
                        playerChannelOverlay.post(this::syncBrowserFocus);
                        return true;
                    }
                    hideChannelOverlay();
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (browserCountriesFocused) {
                        browserCountriesFocused = false;
                        refreshBrowserOverlayChromeOnly();
                        playerChannelOverlay.post(this::syncBrowserFocus);
                        return true;
                    }
                    showFavoriteDialogForBrowserChannel();
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (browserCountriesFocused) {
                        moveBrowserCountry(-1);
                    } else {
                        if (browserChannelIndex <= 0 && event.getRepeatCount() <= 0) {
                            focusSearchInput();
                            return true;
                        }
                        moveBrowserChannelByStep(-1, resolveTvChannelNavigationStep(event), event.getRepeatCount());
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (browserCountriesFocused) {
                        moveBrowserCountry(1);
                    } else {
                        moveBrowserChannelByStep(1, resolveTvChannelNavigationStep(event), event.getRepeatCount());
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    if (browserCountriesFocused) {
                        browserCountriesFocused = false;
                        refreshBrowserOverlayChromeOnly();
                        playerChannelOverlay.post(this::syncBrowserFocus);
                        suppressOverlayOkOnKeyUp = true;
                        return true;
                    }
                    // OK on a channel continues to onKeyDown, where it is tracked for a long
                    // press.
                    return super.dispatchKeyEvent(event);
                case KeyEvent.KEYCODE_MENU:
                    hideChannelOverlay();
                    return true;
                default:
                    return super.dispatchKeyEvent(event);
            }
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // OK on the error screen retries the current channel instead of opening the
                // browser.
                if (errorOverlay.getVisibility() == View.VISIBLE) {
                    hideError();
                    playCurrentChannel();
                } else {
                    showChannelOverlay(true);
                    // The key-up of this press reaches onKeyUp with the overlay open; it must not
                    // also play the focused channel.
                    suppressOverlayOkOnKeyUp = isChannelOverlayVisible();
                }
                return true;
            // DPAD up and CHANNEL_UP both step by -1; DPAD down and CHANNEL_DOWN both step by +1.
            case KeyEvent.KEYCODE_DPAD_UP:
                switchChannel(-1);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                switchChannel(1);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (!isChannelOverlayVisible()) {
                    showChannelOverlay(true);
                    return true;
                }
                return super.dispatchKeyEvent(event);
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_ESCAPE:
                finishPlayerActivity();
                return true;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                switchChannel(1);
                return true;
            case KeyEvent.KEYCODE_CHANNEL_UP:
                switchChannel(-1);
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (adminPostBannerView != null && adminPostBannerView.isActionFocused()) {
            return super.onKeyDown(keyCode, event);
        }
        // The condition must stay identical to the one in onKeyLongPress. Without startTracking
        // the long-press callback never fires for this key.
        if (isChannelOverlayVisible()
                && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                && ((compactChannelOverlay && overlayBrowseStep == BrowseStep.CHANNELS)
                || (!compactChannelOverlay && !browserCountriesFocused))) {
            // Reset on every new press so a previous long press does not mark this one as handled.
            overlayOkLongPressHandled = false;
            if (event != null) {
                event.startTracking();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (adminPostBannerView != null && adminPostBannerView.isActionFocused()) {
            return super.onKeyLongPress(keyCode, event);
        }
        if (isChannelOverlayVisible()
                && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                && ((compactChannelOverlay && overlayBrowseStep == BrowseStep.CHANNELS)
                || (!compactChannelOverlay && !browserCountriesFocused))) {
            // Records that this press was consumed as a long press, which opens the favorite
            // dialog for the selected channel.
            overlayOkLongPressHandled = true;
            showFavoriteDialogForBrowserChannel();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (adminPostBannerView != null && adminPostBannerView.isActionFocused()) {
            return super.onKeyUp(keyCode, event);
        }
        // OK on the channel overlay is handled on key-up, not key-down, so a long press can claim
        // the key first. The row that takes OK is the channel step in the compact overlay, or
        // whichever side is not the country list in the full overlay.
        if (isChannelOverlayVisible() && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
            boolean activeRow = compactChannelOverlay
                    ? overlayBrowseStep == BrowseStep.CHANNELS
                    : !browserCountriesFocused;
            if (activeRow) {
                // A single key-up is swallowed when this flag is set, and the flag is cleared so
                // the next OK press acts normally.
                if (suppressOverlayOkOnKeyUp) {
                    suppressOverlayOkOnKeyUp = false;
                    return true;
                }
                // A canceled key event or one already handled as a long press never starts
                // playback. A null event is still treated as a real press.
                if (!overlayOkLongPressHandled && (event == null || !event.isCanceled())) {
                    playBrowserSelectedChannel();
                    return true;
                }
                // A long press resets here so the following short press plays again. The key is
                // consumed either way so the activity does not also handle it.
                overlayOkLongPressHandled = false;
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyWindowMode();
        applyPlayerMobileChromeLayout();
        if (uiJankTracker == null) {
            uiJankTracker = new UiJankTracker("player", findViewById(android.R.id.content));
        }
        if (uiJankTracker != null) {
            uiJankTracker.start();
            updatePlayerJankStateLabel();
        }
        if (adminPostBannerView != null) {
            adminPostBannerView.onHostResume();
        }
        scheduleNonCriticalStartupWork(false);
        // Each ticker re-posts itself, so old callbacks are removed before posting. Otherwise a
        // resume after a pause that left a ticker queued would stack a second loop.
        handler.removeCallbacks(trialTicker);
        handler.removeCallbacks(accessTicker);
        handler.removeCallbacks(analyticsSnapshotTicker);
        handler.post(trialTicker);
        handler.post(accessTicker);
        handler.post(analyticsSnapshotTicker);
        // The snapshots are synced right away on resume as well, not only after the first ticker
        // delay.
        syncBackendFavoritesSnapshot();
        syncBackendAnalyticsSnapshot();
        if (youtubeWebViewController != null) {
            youtubeWebViewController.onResume();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyWindowMode();
            applyPlayerMobileChromeLayout();
            if (playerSurface != null) {
                // Posted to the surface so the scale is applied after the view has been laid out
                // with the new window size.
                playerSurface.post(() -> applyVideoScale(currentVideoSize));
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The metrics cache is refreshed first because the window-mode, overlay and scale steps
        // below size themselves from it.
        refreshDisplayMetricsCache();
        applyWindowMode();
        // Only the touch UI switches between compact and full overlay on a configuration change.
        // On TV the current mode stays.
        if (mobileTouchUi) {
            compactChannelOverlay = shouldUseCompactMobileOverlay(resolveOverlayDensityMode());
        }
        if (isChannelOverlayVisible()) {
            refreshBrowserOverlayChromeOnly();
        }
        applyPlayerMobileChromeLayout();
        applyOverlayListPerformanceConfig();
        if (playerSurface != null) {
            playerSurface.post(() -> applyVideoScale(currentVideoSize));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (uiJankTracker != null) {
            uiJankTracker.stop();
        }
        if (adminPostBannerView != null) {
            adminPostBannerView.onHostPause();
        }
        // The channel-close event is sent at most once. The flag stops onDestroy from closing and
        // flushing again after a pause.
        if (analyticsManager != null && !analyticsChannelClosed) {
            analyticsManager.onChannelClosed();
            analyticsManager.flushIfDirty("PlayerActivity onPause");
            analyticsChannelClosed = true;
        }
        handler.removeCallbacks(unlockNonCriticalStartupRunnable);
        handler.removeCallbacks(trialTicker);
        handler.removeCallbacks(accessTicker);
        handler.removeCallbacks(analyticsSnapshotTicker);
        handler.removeCallbacks(delayedAnalyticsSnapshotRunnable);
        handler.removeCallbacks(browserCountryFocusSelectionRunnable);
        cancelPendingChannelSwitch();
        cancelPendingChannelSearch();
        // A last snapshot is synced after the tickers are removed, so it is not cut off by the
        // pause.
        syncBackendAnalyticsSnapshot();
        if (exoPlayer != null) {
            exoPlayer.pause();
        }
        if (youtubeWebViewController != null) {
            youtubeWebViewController.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (startupHttpRecoveryRunnable != null) {
            handler.removeCallbacks(startupHttpRecoveryRunnable);
            startupHttpRecoveryRunnable = null;
        }
        cancelFirstFrameWatchdog();
        cancelRebufferLoading();
        cancelPendingChannelSwitch();
        handler.removeCallbacks(delayedLoadingRunnable);
        handler.removeCallbacks(relaxTrackQualityRunnable);
        handler.removeCallbacks(prewarmAdjacentChannelsRunnable);
        handler.removeCallbacks(hideToastRunnable);
        handler.removeCallbacks(browserCountryFocusSelectionRunnable);
        // Pending loading state is cleared before the spinner is hidden, so a delayed loading
        // runnable cannot show it again after the stop.
        pendingLoadingVisible = false;
        pendingLoadingMessage = "";
        hideLoading();
        hideYoutubePlayer();
        if (exoPlayer != null) {
            exoPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Every queued runnable is removed before the player and clients are released, so none of
        // them runs against released objects.
        handler.removeCallbacks(unlockNonCriticalStartupRunnable);
        if (analyticsManager != null && !analyticsChannelClosed) {
            analyticsManager.onChannelClosed();
            analyticsManager.flushIfDirty("PlayerActivity onDestroy");
            analyticsChannelClosed = true;
        }
        handler.removeCallbacks(trialTicker);
        handler.removeCallbacks(accessTicker);
        handler.removeCallbacks(analyticsSnapshotTicker);
        handler.removeCallbacks(delayedAnalyticsSnapshotRunnable);
        handler.removeCallbacks(hideToastRunnable);
        handler.removeCallbacks(relaxTrackQualityRunnable);
        handler.removeCallbacks(delayedLoadingRunnable);
        handler.removeCallbacks(prewarmAdjacentChannelsRunnable);
        handler.removeCallbacks(commitPendingChannelSwitchRunnable);
        handler.removeCallbacks(browserCountryFocusSelectionRunnable);
        if (playerConfigHotSwapRunnable != null) {
            handler.removeCallbacks(playerConfigHotSwapRunnable);
        }
        cancelFirstFrameWatchdog();
        cancelRebufferLoading();
        if (browserGridFocusController != null) {
            browserGridFocusController.dispose();
        }
        releaseExoPlayer();
        releaseYoutubeWebView();
        manifestWarmTimes.clear();
        closeOwnedHttpClients();
        if (adOverlayController != null) {
            adOverlayController.destroy();
            adOverlayController = null;
        }
        if (contentUpdatesSocket != null) {
            contentUpdatesSocket.stop();
            contentUpdatesSocket = null;
        }
        if (deviceCommandSocket != null) {
            deviceCommandSocket.stop();
            deviceCommandSocket = null;
        }
        stopLoadingSpinner();
        // The superclass is called last so the views stay valid while the controllers above tear
        // down.
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // TRIM_MEMORY_RUNNING_LOW and every higher level count here, including RUNNING_CRITICAL
        // and the background levels.
        if (level >= TRIM_MEMORY_RUNNING_LOW) {
            manifestWarmTimes.clear();
            RemoteConfigAssetStore.trimMemory(level);
            // The YouTube view is only released on weak devices while it is hidden, so a visible
            // video is never torn down.
            if (weakStreamingDevice && youtubeWebViewController != null && !youtubeWebViewController.isVisible()) {
                releaseYoutubeWebView();
            }
            if (weakStreamingDevice && exoPlayer != null && !hasWindowFocus()) {
                try {
                    exoPlayer.setForegroundMode(false);
                } catch (Exception ignored) {
                    // Ignore foreground mode failures on constrained devices.
                }
            }
            // A visible ad is kept. A hidden one is destroyed and nulled, so later null checks
            // skip it until it is created again.
            if (adOverlayController != null && !adOverlayController.isVisible()) {
                adOverlayController.destroy();
                adOverlayController = null;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_OVERLAY_VISIBLE, isChannelOverlayVisible());
        // The step is stored by enum name. Renaming a BrowseStep constant breaks restoring state
        // saved under the old name.
        outState.putString(STATE_OVERLAY_STEP, overlayBrowseStep.name());
        outState.putInt(STATE_BROWSER_COUNTRY_INDEX, browserCountryIndex);
        outState.putInt(STATE_BROWSER_CHANNEL_INDEX, browserChannelIndex);
        // Without a view model both search fields are saved as empty strings rather than left out.
        outState.putString(STATE_BROWSER_SEARCH_DRAFT, screenViewModel != null ? screenViewModel.getDraftQuery() : "");
        outState.putString(STATE_BROWSER_SEARCH_QUERY, screenViewModel != null ? screenViewModel.getAppliedQuery() : "");
    }

    @Override
    public void onBackPressed() {
        // Back is checked in order: a visible ad closes first, then the paywall leaves the player.
        // The touch overlay closes the keyboard, then the channel step goes back to categories,
        // then the overlay hides. Only after all of that does the activity finish.
        if (adOverlayController != null && adOverlayController.isVisible()) {
            adOverlayController.close("back");
            return;
        }
        if (paywallOverlay != null && paywallOverlay.getVisibility() == View.VISIBLE) {
            finishPlayerActivity();
            return;
        }
        if (mobileTouchUi && isChannelOverlayVisible()) {
            if (isSearchInputFocused() && isOverlaySearchImeVisible()) {
                dismissSearchKeyboardKeepFocus();
                return;
            }
            if (overlayBrowseStep == BrowseStep.CHANNELS) {
                returnToCompactCategories();
                return;
            }
            hideChannelOverlay();
            return;
        }
        finishPlayerActivity();
    }

    private boolean activateSurfaceViewFallback() {
        return false;
    }

    private void cancelPendingChannelSearch() {
    }

    private long getAccessPollIntervalMs() {
        return 30000L;
    }

    private boolean maybeSwitchVideoOutputForRecovery(String reason) {
        return false;
    }

    /**
     * Equal indices give false, so selecting the item that is already selected dispatches nothing.
     */
    static boolean shouldDispatchBrowserSelectionChange(int previousIndex, int newIndex) {
        return previousIndex != newIndex;
    }

    static boolean shouldPreferSurfaceViewOutput(boolean textureAvailable, boolean surfaceViewRequested) {
        return surfaceViewRequested || !textureAvailable;
    }

    /**
     * True only when a player exists and a surface view has been requested.
     */
    static boolean canSwitchVideoOutput(boolean hasPlayer, boolean surfaceViewRequested) {
        return hasPlayer && surfaceViewRequested;
    }
}
