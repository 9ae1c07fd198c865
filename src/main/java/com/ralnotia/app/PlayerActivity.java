package com.ralnotia.app;

import android.content.SharedPreferences;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;
import androidx.leanback.widget.VerticalGridView;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import okhttp3.OkHttpClient;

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
    private SubscriptionManager subscriptionManager;
    private DeviceCommandSocket deviceCommandSocket;
    private ContentUpdatesSocket contentUpdatesSocket;
    private YoutubeWebViewController youtubeWebViewController;
    private AdOverlayController adOverlayController;
    private FavoritesManager favoritesManager;
    private PlayerScreenViewModel screenViewModel;
    private UiPerformanceProfile performanceProfile;
    private ChannelListAdapter browserChannelAdapter;
    private CountryListAdapter browserCountryAdapter;
    private GridFocusController browserGridFocusController;
    private SharedPreferences playerPrefs;
    private String lastAdminPostText = null;
    private String lastAdminPostUrl = null;
    private String lastAdminPostButtonLabel = null;
    private String lastPlayerLogoUrl = null;
    private String lastPaywallLogoUrl = null;
    private String pendingPlayerLogoUrl = null;
    /**
     * Collections.emptyList() is immutable and adding to it throws UnsupportedOperationException,
     * so assign a new list instead of mutating this one.
     */
    private List<ChannelRowModel> countryChannels = Collections.emptyList();
    private List<CountryRowModel> availableCountries = Collections.emptyList();
    private SubscriptionManager.AccessStatus accessStatus;


}
