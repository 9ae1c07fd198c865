/*
 * Shows a list of country rows in a RecyclerView and reports focus, clicks and D-pad edge presses
 * to a Listener by adapter position. New data comes in through submit, which diffs on a background
 * executor and installs the result on the main thread only if no later submit or dispose has
 * bumped submitGeneration in the meantime. Changes to selection, density mode and UI config notify
 * rows with identity payload objects, so onBindViewHolder can rebind only part of a row. Each
 * ViewHolder records the density key, UI version and background kind it last applied, so unchanged
 * work is skipped; onViewRecycled clears those records.
 */
package com.ralnotia.app;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;


import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class CountryListAdapter extends RecyclerView.Adapter<CountryListAdapter.ViewHolder> {
    /**
     * These payload markers are compared by identity in onBindViewHolder. Any payload object other
     * than these three forces a full bind.
     */
    private static final Object PAYLOAD_SELECTION = new Object();
    private static final Object PAYLOAD_CONFIG = new Object();
    private static final Object PAYLOAD_DENSITY = new Object();

    private final Listener listener;
    /**
     * Diffs are computed on this executor, and their results are posted back through mainHandler,
     * so adapter state is only written on the main thread.
     */
    private final ExecutorService diffExecutor = AppTaskSchedulers.adapterDiffExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The colors are resolved once, from the context of the first view that needs them, and are
     * then reused for every row.
     */
    private boolean colorsReady = false;
    private int colorNameFocus;
    private int colorMetaFocus;
    private int colorNameSelected;
    private int colorMetaSelected;
    private int colorNameNormal;
    private int colorMetaNormal;

    /**
     * These three lists are parallel, with the same length and order, and are replaced together on
     * the main thread. Codes identify rows for the diff, and ids supply the stable ids.
     */
    private List<CountryRowModel> items = Collections.emptyList();
    private List<String> itemCodes = Collections.emptyList();
    private List<Long> itemIds = Collections.emptyList();
    /**
     * selectedIndex is kept in [0, size-1] by clamp, and is 0 when the list is empty.
     */
    private int selectedIndex = 0;
    /**
     * Stable id of the focused row, so that a rebind can keep the focus colors. It is cleared on
     * each installed submit and captured again from any bound view that still has focus.
     */
    private long focusedItemId = RecyclerView.NO_ID;
    /**
     * Version of the installed items. It starts at Long.MIN_VALUE and dispose resets it to that
     * value.
     */
    private long itemsVersion = Long.MIN_VALUE;
    private BrowseDensityMode densityMode = BrowseDensityMode.TV;
    private AppConfig uiConfig;
    private String uiConfigLanguageCode = "";
    /**
     * Bumped on every density mode change. It forms the high half of the density key, so the
     * cached spec and each holder's appliedDensityKey stop matching.
     */
    private int densityLayoutVersion = 0;
    private DensitySpec cachedDensitySpec;

    /**
     * Element configs are looked up once per config or language change in refreshUiConfigCache and
     * then reused on every bind.
     */
    private AppConfig.UiElementConfig countryItemRootConfig;
    private AppConfig.UiElementConfig countryFlagContainerConfig;
    private AppConfig.UiElementConfig countryFlagConfig;
    private AppConfig.UiElementConfig countryTextStripConfig;
    private AppConfig.UiElementConfig countryNameConfig;
    private AppConfig.UiElementConfig countryMetaConfig;
    private AppConfig.UiElementConfig countryIndicatorConfig;

    /**
     * Volatile because the diff task reads it on the executor thread while the main thread
     * increments it. A diff whose captured generation no longer matches is dropped twice: once
     * before posting, and again before installing.
     */
    private volatile int submitGeneration = 0;

    /**
     * Stable ids are turned on so RecyclerView keeps row identity through getItemId. The listener
     * may be null, and every callback checks for that.
     */
    public CountryListAdapter(Listener listener) {
        this.listener = listener;
        setHasStableIds(true);
    }

    /**
     * The requested selection is clamped against the incoming size. For example, with 5 rows a
     * request for 9 becomes 4; with an empty list, max(-1, 0) = 0 gives 0.
     */
    public void submit(List<CountryRowModel> newItems, long version, int requestedSelectedIndex) {
        MainThreadGuard.assertMainThread("CountryListAdapter.submit");
        List<CountryRowModel> incoming = newItems == null ? Collections.emptyList() : newItems;
        int safeSelectedIndex = clamp(requestedSelectedIndex, 0, Math.max(incoming.size() - 1, 0));
        // The same version means the same data, so only the selection is moved, no diff runs and a
        // diff still pending for another version is dropped. dispose resets itemsVersion so that
        // the next submit always diffs.
        if (version == itemsVersion) {
            ++submitGeneration;
            setSelectedIndex(safeSelectedIndex);
            return;
        }

        // The installed lists are captured on the main thread, so the diff runs against what is
        // shown now. A superseded pending list is never installed, so it is never the base of a
        // diff.
        final int generation = ++submitGeneration;
        final List<CountryRowModel> oldItems = items;
        final List<String> oldCodes = itemCodes;
        // Copied here, on the caller's thread, so that later changes to the caller's list cannot
        // alter what is diffed or what gets installed.
        final List<CountryRowModel> next = new ArrayList<>(incoming);
        diffExecutor.execute(() -> {
            // Codes and ids are pulled out on the executor, which keeps this per-row work off the
            // main thread.
            List<String> nextCodes = new ArrayList<>(next.size());
            List<Long> nextIds = new ArrayList<>(next.size());
            for (CountryRowModel model : next) {
                nextCodes.add(model.getCode());
                nextIds.add(model.getStableId());
            }
            DiffUtil.Callback callback = new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return oldItems.size();
                }

                @Override
                public int getNewListSize() {
                    return next.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    // Rows match when their codes are equal. equals is called on the installed
                    // code, so installed codes must be non-null.
                    return oldCodes.get(oldItemPosition).equals(nextCodes.get(newItemPosition));
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    return sameVisualContent(oldItems.get(oldItemPosition), next.get(newItemPosition));
                }
            };
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(callback);
            // This early exit skips posting a stale result. The check is repeated on the main
            // thread because a submit or dispose can run between the post and its execution.
            if (generation != submitGeneration) {
                return;
            }
            mainHandler.post(() -> {
                if (generation != submitGeneration) {
                    return;
                }
                // Lists and version are set before dispatchUpdatesTo, so the binds that dispatch
                // triggers read the new data. The selection is assigned directly instead of
                // through setSelectedIndex.
                items = Collections.unmodifiableList(next);
                itemCodes = Collections.unmodifiableList(nextCodes);
                itemIds = Collections.unmodifiableList(nextIds);
                itemsVersion = version;
                selectedIndex = safeSelectedIndex;
                focusedItemId = RecyclerView.NO_ID;
                result.dispatchUpdatesTo(this);
            });
        });
    }

    /**
     * The index is clamped, and then the old and new rows are notified with the selection payload,
     * which causes a partial bind. For example, with 3 rows, selection 0 and index 7: the index
     * clamps to 2, and rows 0 and 2 are notified. On an empty list the index is only reset to 0.
     */
    public void setSelectedIndex(int index) {
        MainThreadGuard.assertMainThread("CountryListAdapter.setSelectedIndex");
        if (items.isEmpty()) {
            selectedIndex = 0;
            return;
        }
        int normalized = clamp(index, 0, items.size() - 1);
        if (normalized == selectedIndex) {
            return;
        }
        int previous = selectedIndex;
        selectedIndex = normalized;
        if (previous >= 0 && previous < items.size()) {
            notifyItemChanged(previous, PAYLOAD_SELECTION);
        }
        if (normalized >= 0 && normalized < items.size()) {
            notifyItemChanged(normalized, PAYLOAD_SELECTION);
        }
    }

    /**
     * A null mode resolves to TV. Bumping the layout version and dropping the cache make the next
     * resolveDensitySpec recompute, and every row rebinds with the density payload.
     */
    public void setDensityMode(BrowseDensityMode newMode) {
        MainThreadGuard.assertMainThread("CountryListAdapter.setDensityMode");
        BrowseDensityMode resolved = newMode == null ? BrowseDensityMode.TV : newMode;
        if (densityMode == resolved) {
            return;
        }
        densityMode = resolved;
        densityLayoutVersion++;
        cachedDensitySpec = null;
        if (!items.isEmpty()) {
            notifyItemRangeChanged(0, items.size(), PAYLOAD_DENSITY);
        }
    }

    /**
     * Rows are notified only when the config reference or the current language differs from what
     * was last cached.
     */
    public void setUiConfig(AppConfig config) {
        MainThreadGuard.assertMainThread("CountryListAdapter.setUiConfig");
        boolean changed = refreshUiConfigCache(config);
        if (changed && !items.isEmpty()) {
            notifyItemRangeChanged(0, items.size(), PAYLOAD_CONFIG);
        }
    }

    /**
     * Bumping the generation discards any diff still in flight. Resetting the version makes the
     * next submit diff even when it repeats the last version. The installed items are left as they
     * are.
     */
    public void dispose() {
        MainThreadGuard.assertMainThread("CountryListAdapter.dispose");
        submitGeneration++;
        itemsVersion = Long.MIN_VALUE;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_country, parent, false);
        ViewHolder holder = new ViewHolder(view);

        // The position is read from the holder when the event fires, not captured at creation,
        // because holders are reused for other positions.
        view.setOnFocusChangeListener((v, hasFocus) -> {
            ensureColors(v);
            int position = holder.getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            boolean selected = position == selectedIndex;
            // The id recorded at bind time is used first; looking it up by position is the
            // fallback for a holder that has not been bound yet.
            long boundItemId = holder.boundItemId != RecyclerView.NO_ID ? holder.boundItemId : getItemId(position);
            if (hasFocus) {
                focusedItemId = boundItemId;
            } else if (focusedItemId == boundItemId) {
                focusedItemId = RecyclerView.NO_ID;
            }
            // The row shows as selected while it is focused or when it is the selected position.
            v.setSelected(hasFocus || selected);
            applyColorState(holder, hasFocus, selected);
            resetTransform(holder);
            if (hasFocus && listener != null) {
                listener.onCountryFocused(position);
            }
        });

        view.setOnClickListener(v -> {
            int position = holder.getBindingAdapterPosition();
            if (position != RecyclerView.NO_POSITION && listener != null) {
                listener.onCountryPressed(position);
            }
        });

        // Only ACTION_DOWN is handled. UP on the first row and DOWN on the last row are consumed
        // as wrap requests; every other key returns false, so normal focus search handles it.
        // Without a listener nothing is consumed.
        view.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }

            if (listener != null) {
                final int position = holder.getBindingAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return false;
                }
                final int itemCount = getItemCount();

                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && position == 0) {
                    listener.onCountryWrapRequest(-1);
                    return true;
                }

                // With a single row, UP is caught first by the check above, and DOWN gives 0 >= 0
                // and wraps with 1.
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && position >= itemCount - 1) {
                    listener.onCountryWrapRequest(1);
                    return true;
                }
            }
            return false;
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    /**
     * focused is true when the stable id matches the record or when the view holds focus right
     * now; in the second case the record is updated too.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        ensureColors(holder.itemView);
        long stableId = getItemId(position);
        holder.boundItemId = stableId;
        boolean focused = stableId == focusedItemId;
        if (holder.itemView.hasFocus()) {
            focusedItemId = stableId;
            focused = true;
        }
        boolean selected = position == selectedIndex;
        CountryRowModel item = items.get(position);

        // A partial bind needs every payload to be one of the markers. Selection alone rebinds
        // text and visuals; the config payload forces the overrides, and the density payload
        // reapplies the layout.
        boolean partialBind = payloads != null && !payloads.isEmpty();
        if (partialBind) {
            boolean fullBind = false;
            boolean configChanged = false;
            boolean densityChanged = false;
            for (Object payload : payloads) {
                if (payload == PAYLOAD_SELECTION) {
                    continue;
                } else if (payload == PAYLOAD_CONFIG) {
                    configChanged = true;
                } else if (payload == PAYLOAD_DENSITY) {
                    densityChanged = true;
                } else {
                    fullBind = true;
                    break;
                }
            }
            if (!fullBind) {
                if (densityChanged) {
                    applyItemDensity(holder);
                }
                bindCountryText(holder, item);
                bindRowVisuals(holder, item, configChanged, focused, selected);
                return;
            }
        }

        // In a full bind, density is applied before bindRowVisuals so shouldShowMeta sees a
        // computed spec. Overrides are not forced and are reapplied only when the UI version
        // differs.
        bindCountryText(holder, item);
        applyItemDensity(holder);
        bindRowVisuals(holder, item, false, focused, selected);
    }

    /**
     * Returning true tells RecyclerView to recycle the view even though it has transient state.
     * The transform is reset first so it is not carried over.
     */
    @Override
    public boolean onFailedToRecycleView(@NonNull ViewHolder holder) {
        resetTransform(holder);
        return true;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The applied records are reset to their MIN_VALUE sentinels so the next bind reapplies
     * density, overrides and background. Focusability is restored because placeholder binds turn
     * it off.
     */
    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        holder.boundItemId = RecyclerView.NO_ID;
        holder.appliedDensityKey = Long.MIN_VALUE;
        holder.appliedUiVersion = Integer.MIN_VALUE;
        holder.appliedBackgroundKind = Integer.MIN_VALUE;
        holder.itemView.setSelected(false);
        holder.itemView.setFocusable(true);
        holder.itemView.setFocusableInTouchMode(true);
        holder.itemView.setClickable(true);
        resetTransform(holder);
    }

    /**
     * Out-of-range positions give NO_ID. A model id equal to NO_ID is replaced by position + 1, so
     * position 0 gets 1; this fallback follows the position, not the row.
     */
    @Override
    public long getItemId(int position) {
        if (position < 0 || position >= itemIds.size()) {
            return RecyclerView.NO_ID;
        }
        long id = itemIds.get(position);
        return id == RecyclerView.NO_ID ? position + 1L : id;
    }

    /**
     * Focus takes priority over selection, and selection over normal. The indicator alpha is 1,
     * 0.85 or 0.35 to match.
     */
    private void applyColorState(ViewHolder holder, boolean hasFocus, boolean selected) {
        if (hasFocus) {
            holder.name.setTextColor(colorNameFocus);
            holder.meta.setTextColor(colorMetaFocus);
            holder.indicator.setAlpha(1f);
            return;
        }
        if (selected) {
            holder.name.setTextColor(colorNameSelected);
            holder.meta.setTextColor(colorMetaSelected);
            holder.indicator.setAlpha(0.85f);
            return;
        }
        holder.name.setTextColor(colorNameNormal);
        holder.meta.setTextColor(colorMetaNormal);
        holder.indicator.setAlpha(0.35f);
    }

    private void ensureColors(View anchor) {
        if (colorsReady) {
            return;
        }
        colorNameFocus = ContextCompat.getColor(anchor.getContext(), R.color.tv_country_name_focus);
        colorMetaFocus = ContextCompat.getColor(anchor.getContext(), R.color.tv_country_meta_focus);
        colorNameSelected = ContextCompat.getColor(anchor.getContext(), R.color.tv_country_name_selected);
        colorMetaSelected = ContextCompat.getColor(anchor.getContext(), R.color.tv_country_meta_selected);
        colorNameNormal = ContextCompat.getColor(anchor.getContext(), R.color.tv_country_name_normal);
        colorMetaNormal = ContextCompat.getColor(anchor.getContext(), R.color.tv_country_meta_normal);
        colorsReady = true;
    }

    /**
     * Clears any scale or alpha left on a reused or rebound view.
     */
    private void resetTransform(@NonNull ViewHolder holder) {
        holder.itemView.setScaleX(1.0f);
        holder.itemView.setScaleY(1.0f);
        holder.itemView.setAlpha(1.0f);
    }

    /**
     * The work is skipped when the holder already has this spec's key, which changes only with the
     * mode or the display density. Layout params are changed in place, so requestLayout is needed
     * for them to take effect. The casts require the parents to supply MarginLayoutParams.
     */
    private void applyItemDensity(@NonNull ViewHolder holder) {
        DensitySpec densitySpec = resolveDensitySpec(holder.itemView);
        if (holder.appliedDensityKey == densitySpec.key) {
            return;
        }

        holder.itemView.setMinimumHeight(densitySpec.rowMinHeight);
        holder.itemView.setPaddingRelative(
                densitySpec.horizontalPadding,
                densitySpec.verticalPadding,
                densitySpec.horizontalPadding,
                densitySpec.verticalPadding
        );

        ViewGroup.LayoutParams flagLp = holder.flagContainer.getLayoutParams();
        if (flagLp != null) {
            flagLp.width = densitySpec.flagTileSize;
            flagLp.height = densitySpec.flagTileSize;
        }

        ViewGroup.MarginLayoutParams textStripLp = (ViewGroup.MarginLayoutParams) holder.textStrip.getLayoutParams();
        if (textStripLp != null) {
            textStripLp.setMarginStart(densitySpec.internalGap);
        }

        ViewGroup.MarginLayoutParams indicatorLp = (ViewGroup.MarginLayoutParams) holder.indicator.getLayoutParams();
        if (indicatorLp != null) {
            indicatorLp.setMarginStart(densitySpec.internalGap);
            indicatorLp.height = densitySpec.indicatorHeight;
        }

        // On TV the name gets no bottom padding because the meta line below supplies it. On mobile
        // the meta line is hidden, so the name takes the bottom padding.
        holder.name.setPaddingRelative(
                densitySpec.textPaddingHorizontal,
                densitySpec.textPaddingVertical,
                densitySpec.textPaddingHorizontal,
                densitySpec.mobile ? densitySpec.textPaddingVertical : 0
        );
        holder.meta.setPaddingRelative(
                densitySpec.textPaddingHorizontal,
                0,
                densitySpec.textPaddingHorizontal,
                densitySpec.textPaddingVertical
        );

        holder.flag.setTextSize(TypedValue.COMPLEX_UNIT_SP, densitySpec.flagTextSizeSp);
        holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, densitySpec.nameTextSizeSp);
        holder.meta.setTextSize(TypedValue.COMPLEX_UNIT_SP, densitySpec.metaTextSizeSp);
        // bindRowVisuals sets meta visibility again through shouldShowMeta, which also hides it
        // while the cached spec is mobile.
        holder.meta.setVisibility(densitySpec.mobile ? View.GONE : View.VISIBLE);

        holder.itemView.requestLayout();
        holder.appliedDensityKey = densitySpec.key;
    }

    /**
     * Language changes are checked first. Without a config nothing is applied. Unless forced, work
     * is skipped when the holder already applied the model's UI version. A forced pass reapplies
     * all seven element configs.
     */
    private void applyRemoteOverrides(@NonNull ViewHolder holder, @NonNull CountryRowModel model, boolean force) {
        ensureUiConfigCache();
        if (uiConfig == null) {
            return;
        }
        if (!force && holder.appliedUiVersion == model.getUiVersion()) {
            return;
        }

        RemoteUiHelper.apply(holder.itemView, countryItemRootConfig);
        RemoteUiHelper.apply(holder.flagContainer, countryFlagContainerConfig);
        RemoteUiHelper.apply(holder.flag, countryFlagConfig);
        RemoteUiHelper.apply(holder.textStrip, countryTextStripConfig);
        RemoteUiHelper.apply(holder.name, countryNameConfig);
        RemoteUiHelper.apply(holder.meta, countryMetaConfig);
        RemoteUiHelper.apply(holder.indicator, countryIndicatorConfig);
        holder.appliedUiVersion = model.getUiVersion();
    }

    /**
     * One spec is cached for the whole adapter. For example, TV at density 2.0 gives rowMinHeight
     * 112, flagTileSize 96 and textPaddingHorizontal 52. MOBILE_LANDSCAPE at 1.5 gives
     * rowMinHeight round(51.0) = 51 and verticalPadding round(1.5) = 2.
     */
    private DensitySpec resolveDensitySpec(View anchor) {
        float density = anchor.getResources().getDisplayMetrics().density;
        // Cache key: layout version in the high 32 bits, display density bits in the low 32 bits.
        long densityBucket = Float.floatToIntBits(density) & 0xFFFFFFFFL;
        long densityKey = (((long) densityLayoutVersion) << 32) | densityBucket;
        if (cachedDensitySpec != null && cachedDensitySpec.key == densityKey) {
            return cachedDensitySpec;
        }

        // MOBILE_LANDSCAPE counts as both mobile and landscape, so every ternary tests landscape
        // first.
        boolean mobile = densityMode == BrowseDensityMode.MOBILE
                || densityMode == BrowseDensityMode.MOBILE_LANDSCAPE;
        boolean landscape = densityMode == BrowseDensityMode.MOBILE_LANDSCAPE;

        int rowMinHeight = dp(landscape ? 34 : (mobile ? 40 : 56), density);
        int verticalPadding = landscape ? dp(1, density) : (mobile ? dp(2, density) : dp(3, density));
        int horizontalPadding = landscape ? dp(7, density) : (mobile ? dp(8, density) : dp(10, density));
        int internalGap = landscape ? dp(3, density) : (mobile ? dp(4, density) : dp(6, density));
        int flagTileSize = landscape ? dp(28, density) : (mobile ? dp(32, density) : dp(48, density));
        int textPaddingHorizontal = dp(landscape ? 14 : (mobile ? 16 : 26), density);
        int textPaddingVertical = landscape ? dp(7, density) : (mobile ? dp(8, density) : dp(12, density));
        int indicatorHeight = landscape ? dp(2, density) : (mobile ? dp(4, density) : dp(8, density));
        float flagTextSizeSp = landscape ? 15f : (mobile ? 16f : 22f);
        float nameTextSizeSp = landscape ? 13.5f : (mobile ? 14.5f : 19f);
        // The meta text size has no separate landscape value.
        float metaTextSizeSp = mobile ? 10f : 15f;

        cachedDensitySpec = new DensitySpec(
                densityKey,
                mobile,
                rowMinHeight,
                verticalPadding,
                horizontalPadding,
                internalGap,
                flagTileSize,
                textPaddingHorizontal,
                textPaddingVertical,
                indicatorHeight,
                flagTextSizeSp,
                nameTextSizeSp,
                metaTextSizeSp
        );
        return cachedDensitySpec;
    }

    /**
     * Placeholder rows show empty text; their skeleton look comes from the backgrounds set in
     * applyBackgroundKind.
     */
    private void bindCountryText(@NonNull ViewHolder holder, @NonNull CountryRowModel model) {
        if (model.isPlaceholder()) {
            holder.flag.setText("");
            holder.name.setText("");
            holder.meta.setText("");
            return;
        }
        holder.flag.setText(model.getFlagText());
        holder.name.setText(model.getTitleText());
        holder.meta.setText(model.getMetaText());
    }

    /**
     * The background is set first. Placeholders become unfocusable and unclickable, so D-pad focus
     * and presses pass over them. Their appliedUiVersion is reset so overrides are reapplied once
     * the holder shows a real row.
     */
    private void bindRowVisuals(
            @NonNull ViewHolder holder,
            @NonNull CountryRowModel model,
            boolean force,
            boolean hasFocus,
            boolean selected
    ) {
        applyBackgroundKind(holder, model);
        if (model.isPlaceholder()) {
            holder.itemView.setFocusable(false);
            holder.itemView.setFocusableInTouchMode(false);
            holder.itemView.setClickable(false);
            holder.itemView.setSelected(false);
            holder.meta.setVisibility(View.GONE);
            holder.indicator.setVisibility(View.INVISIBLE);
            holder.name.setTextColor(colorNameNormal);
            holder.meta.setTextColor(colorMetaNormal);
            holder.appliedUiVersion = Integer.MIN_VALUE;
            resetTransform(holder);
            return;
        }

        applyRemoteOverrides(holder, model, force);
        holder.itemView.setFocusable(true);
        holder.itemView.setFocusableInTouchMode(true);
        holder.itemView.setClickable(true);
        holder.meta.setVisibility(shouldShowMeta(model) ? View.VISIBLE : View.GONE);
        holder.indicator.setVisibility(View.VISIBLE);
        holder.itemView.setSelected(hasFocus || selected);
        applyColorState(holder, hasFocus, selected);
        resetTransform(holder);
    }

    /**
     * Work is skipped by background kind. Favorites and default rows differ only in the root
     * drawable. Placeholders use skeleton drawables and clear the text strip background.
     */
    private void applyBackgroundKind(@NonNull ViewHolder holder, @NonNull CountryRowModel model) {
        if (holder.appliedBackgroundKind == model.getBackgroundKind()) {
            return;
        }
        switch (model.getBackgroundKind()) {
            case BrowseRowBackgroundKind.COUNTRY_FAVORITES:
                holder.itemView.setBackgroundResource(R.drawable.bg_country_item_favorites);
                holder.flagContainer.setBackgroundResource(R.drawable.bg_country_flag_tile_selector);
                holder.textStrip.setBackgroundResource(R.drawable.bg_country_text_strip);
                holder.name.setBackground(null);
                holder.meta.setBackground(null);
                holder.indicator.setBackgroundResource(R.drawable.bg_country_indicator_selector);
                break;
            case BrowseRowBackgroundKind.COUNTRY_PLACEHOLDER:
                holder.itemView.setBackgroundResource(R.drawable.bg_country_item_skeleton);
                holder.flagContainer.setBackgroundResource(R.drawable.bg_skeleton_tile);
                holder.textStrip.setBackground(null);
                holder.name.setBackgroundResource(R.drawable.bg_skeleton_text_block);
                holder.meta.setBackgroundResource(R.drawable.bg_skeleton_meta_block);
                holder.indicator.setBackgroundResource(R.drawable.bg_skeleton_block);
                break;
            default:
                holder.itemView.setBackgroundResource(R.drawable.bg_country_item);
                holder.flagContainer.setBackgroundResource(R.drawable.bg_country_flag_tile_selector);
                holder.textStrip.setBackgroundResource(R.drawable.bg_country_text_strip);
                holder.name.setBackground(null);
                holder.meta.setBackground(null);
                holder.indicator.setBackgroundResource(R.drawable.bg_country_indicator_selector);
                break;
        }
        holder.appliedBackgroundKind = model.getBackgroundKind();
    }

    /**
     * Content equality is delegated to CountryRowModel.equals, with a check for two nulls or the
     * same reference.
     */
    private boolean sameVisualContent(CountryRowModel oldItem, CountryRowModel newItem) {
        if (oldItem == newItem) {
            return true;
        }
        if (oldItem == null || newItem == null) {
            return false;
        }
        return oldItem.equals(newItem);
    }

    /**
     * Meta shows only when the model asks for it and the cached spec is not mobile. If no spec has
     * been computed yet, it shows.
     */
    private boolean shouldShowMeta(@NonNull CountryRowModel model) {
        if (!model.getShowMeta()) {
            return false;
        }
        DensitySpec densitySpec = cachedDensitySpec;
        return densitySpec == null || !densitySpec.mobile;
    }

    /**
     * Runs before each override pass, so a language switch after setUiConfig still refreshes the
     * element lookups. With no config set, a recorded language leads to a refresh with null.
     */
    private void ensureUiConfigCache() {
        String currentLanguage = normalizeLanguageCode(AppLanguageManager.getCurrentLanguageCode());
        if (uiConfig == null) {
            if (!uiConfigLanguageCode.isEmpty()) {
                refreshUiConfigCache(null);
            }
            return;
        }
        if (!TextUtils.equals(uiConfigLanguageCode, currentLanguage)) {
            refreshUiConfigCache(uiConfig);
        }
    }

    /**
     * The change test uses reference identity, not equals, together with the normalized language.
     * The lookups always run again, even when nothing changed.
     */
    private boolean refreshUiConfigCache(AppConfig config) {
        String currentLanguage = normalizeLanguageCode(AppLanguageManager.getCurrentLanguageCode());
        boolean changed = uiConfig != config || !TextUtils.equals(uiConfigLanguageCode, currentLanguage);
        uiConfig = config;
        uiConfigLanguageCode = currentLanguage;
        countryItemRootConfig = RemoteUiHelper.getElement(config, "country_item_root");
        countryFlagContainerConfig = RemoteUiHelper.getElement(config, "country_flag_container");
        countryFlagConfig = RemoteUiHelper.getElement(config, "country_flag");
        countryTextStripConfig = RemoteUiHelper.getElement(config, "country_text_strip");
        countryNameConfig = RemoteUiHelper.getElement(config, "country_name");
        countryMetaConfig = RemoteUiHelper.getElement(config, "country_meta");
        countryIndicatorConfig = RemoteUiHelper.getElement(config, "country_indicator");
        return changed;
    }

    /**
     * A null language becomes empty, so it compares equal to an empty recorded code.
     */
    private String normalizeLanguageCode(String languageCode) {
        return languageCode == null ? "" : languageCode.trim();
    }

    /**
     * Rounds to the nearest pixel; 7 at density 1.5 gives 10.5, which rounds to 11.
     */
    private int dp(int value, float density) {
        return Math.round(value * density);
    }

    /**
     * When max is below min, min wins: clamp(3, 0, -1) = max(0, -1) = 0.
     */
    private static int clamp(int value, int minValue, int maxValue) {
        return Math.max(minValue, Math.min(maxValue, value));
    }

    /**
     * Positions are binding adapter positions read when the event fires. The wrap direction is -1
     * for UP on the first row and 1 for DOWN on the last row.
     */
    public interface Listener {
        void onCountryFocused(int position);

        void onCountryPressed(int position);

        void onCountryWrapRequest(int direction);
    }

    /**
     * The applied fields are per-view memo keys compared before reapplying work; MIN_VALUE means
     * nothing has been applied yet.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final FrameLayout flagContainer;
        final LinearLayout textStrip;
        final TextView flag;
        final TextView name;
        final TextView meta;
        final View indicator;
        long boundItemId = RecyclerView.NO_ID;
        long appliedDensityKey = Long.MIN_VALUE;
        int appliedUiVersion = Integer.MIN_VALUE;
        int appliedBackgroundKind = Integer.MIN_VALUE;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            flagContainer = itemView.findViewById(R.id.country_flag_container);
            textStrip = itemView.findViewById(R.id.country_text_strip);
            flag = itemView.findViewById(R.id.country_flag);
            name = itemView.findViewById(R.id.country_name);
            meta = itemView.findViewById(R.id.country_meta);
            indicator = itemView.findViewById(R.id.country_indicator);
        }
    }

    /**
     * Immutable bundle in which the pixel fields are already converted from dp and text sizes stay
     * in sp. The key ties it to one layout version and one display density.
     */
    private static final class DensitySpec {
        final long key;
        final boolean mobile;
        final int rowMinHeight;
        final int verticalPadding;
        final int horizontalPadding;
        final int internalGap;
        final int flagTileSize;
        final int textPaddingHorizontal;
        final int textPaddingVertical;
        final int indicatorHeight;
        final float flagTextSizeSp;
        final float nameTextSizeSp;
        final float metaTextSizeSp;

        DensitySpec(
                long key,
                boolean mobile,
                int rowMinHeight,
                int verticalPadding,
                int horizontalPadding,
                int internalGap,
                int flagTileSize,
                int textPaddingHorizontal,
                int textPaddingVertical,
                int indicatorHeight,
                float flagTextSizeSp,
                float nameTextSizeSp,
                float metaTextSizeSp
        ) {
            this.key = key;
            this.mobile = mobile;
            this.rowMinHeight = rowMinHeight;
            this.verticalPadding = verticalPadding;
            this.horizontalPadding = horizontalPadding;
            this.internalGap = internalGap;
            this.flagTileSize = flagTileSize;
            this.textPaddingHorizontal = textPaddingHorizontal;
            this.textPaddingVertical = textPaddingVertical;
            this.indicatorHeight = indicatorHeight;
            this.flagTextSizeSp = flagTextSizeSp;
            this.nameTextSizeSp = nameTextSizeSp;
            this.metaTextSizeSp = metaTextSizeSp;
        }
    }
}
