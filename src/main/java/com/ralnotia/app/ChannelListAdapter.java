/*
 * Backs a RecyclerView of channel rows that are driven by D-pad focus and by clicks. submit()
 * builds the new list's keys and ids and runs a DiffUtil pass on a background executor, then posts
 * the result to the main thread. A generation counter drops stale results before the items, keys,
 * ids and version are swapped together. Selection, density and remote UI config changes are sent
 * as marker payloads, so a bind can restyle a row without setting its text again. Each holder
 * records the density key, UI version and background kind it has applied, so repeated binds skip
 * that work.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;


import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;
import java.util.concurrent.ExecutorService;

public class ChannelListAdapter extends RecyclerView.Adapter<ChannelListAdapter.ViewHolder> {

    /**
     * Callbacks receive adapter positions read when the event fires. onChannelWrapRequest gets -1
     * for D-pad up on the first row and 1 for D-pad down on the last row.
     */
    public interface Listener {
        void onChannelFocused(int position);
        void onChannelPressed(int position);
        void onChannelWrapRequest(int direction);
    }

    /**
     * Used to move a finished diff from the executor thread back to the main thread, where adapter
     * state may change.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * The payload markers are matched by reference in onBindViewHolder. Any other payload object
     * forces a full bind.
     */
    private static final Object PAYLOAD_SELECTION = new Object();
    private static final Object PAYLOAD_CONFIG = new Object();
    private static final Object PAYLOAD_DENSITY = new Object();

    private final Listener listener;

    private AppConfig uiConfig;
    private AppConfig.UiElementConfig channelItemRootConfig;
    private AppConfig.UiElementConfig channelNumberConfig;
    private AppConfig.UiElementConfig channelNameConfig;
    private AppConfig.UiElementConfig channelFavoriteStarConfig;
    private AppConfig.UiElementConfig channelArrowConfig;
    private AppConfig.UiElementConfig channelAccentLineConfig;
    private int colorNameFocus;
    private int colorNameSelected;
    private int colorNameNormal;
    private int colorNumberFocus;
    private int colorArrowFocus;
    private int colorNumberSelected;
    private int colorArrowSelected;
    private int colorNumberNormal;
    private int colorArrowNormal;
    /**
     * Colors are resolved once, from the context of the first view that needs them. After that,
     * ensureColors returns early and never reads them again.
     */
    private boolean colorsReady = false;
    /**
     * items, itemKeys and itemIds are parallel by position. They are replaced together, and only
     * inside the posted diff result, so they always describe the same list.
     */
    private List<ChannelRowModel> items = Collections.emptyList();
    private List<String> itemKeys = Collections.emptyList();
    private long[] itemIds = new long[0];
    private int selectedIndex = 0;
    /**
     * Focus is tracked by stable id rather than position, so a bind can tell whether its row is
     * the focused one. It is cleared whenever a new list is applied.
     */
    private long focusedItemId = RecyclerView.NO_ID;
    /**
     * Long.MIN_VALUE marks that no version has been applied yet. submit() skips the diff only when
     * the incoming version equals this field.
     */
    private long itemsVersion = Long.MIN_VALUE;
    private BrowseDensityMode densityMode = BrowseDensityMode.TV;
    private DensitySpec cachedDensitySpec;
    private String uiConfigLanguageCode = "";
    /**
     * densityLayoutVersion is bumped on every mode change. Together with the display density bits
     * it forms the DensitySpec key, so holders detect stale sizing.
     */
    private int densityLayoutVersion = 0;
    private float cachedDisplayDensity = Float.NaN;
    private int cachedDisplayDensityBits = 0;
    private final ExecutorService diffExecutor = AppTaskSchedulers.adapterDiffExecutor();
    /**
     * Volatile because the executor thread reads it. It is written only from main-thread methods.
     */
    private volatile int submitGeneration = 0;

    public ChannelListAdapter(Listener listener) {
        this.listener = listener;
        // Stable ids are needed because getItemId feeds both focusedItemId and each holder's
        // boundItemId.
        setHasStableIds(true);
    }

    /**
     * Must be called on the main thread. For example, requestedSelectedIndex 7 with 5 new items is
     * clamped to 4, and with an empty list it becomes 0.
     */
    public void submit(List<ChannelRowModel> newItems, long version, int requestedSelectedIndex) {
        MainThreadGuard.assertMainThread("ChannelListAdapter.submit");

        final List<ChannelRowModel> effectiveItems = newItems == null ? Collections.emptyList() : newItems;
        // The clamp uses the size of the incoming list, not the list currently shown.
        final int safeSelectedIndex = clamp(requestedSelectedIndex, 0, Math.max(effectiveItems.size() - 1, 0));

        // When the version matches the list already applied, only the selection can differ, so the
        // diff is skipped, and a diff still pending for another version is dropped. itemsVersion
        // changes only when a posted result is applied, so repeating a version whose diff is still
        // pending diffs again.
        if (version == itemsVersion) {
            ++submitGeneration;
            setSelectedIndex(safeSelectedIndex);
            return;
        }

        // Each diff task captures its own generation, and the result is discarded if any later
        // submit or dispose has bumped the counter.
        final int generation = ++submitGeneration;

        // The old list and keys are captured on the main thread before the task starts, so the
        // diff compares against what was shown when submit was called.
        final List<ChannelRowModel> oldItems = items;
        final List<String> oldKeys = itemKeys;

        diffExecutor.execute(() -> {
            // A list without RandomAccess is copied into an ArrayList, because the diff callbacks
            // and the key loop call get(i) many times.
            final List<ChannelRowModel> nextItems = effectiveItems instanceof RandomAccess
                    ? effectiveItems
                    : new ArrayList<>(effectiveItems);

            final int nextSize = nextItems.size();
            final List<String> nextKeys = new ArrayList<>(nextSize);
            final long[] nextIds = new long[nextSize];
            // Keys and ids are computed once here, so the diff callbacks and getItemId never have
            // to call back into the models.
            for (int i = 0; i < nextSize; i++) {
                ChannelRowModel item = nextItems.get(i);
                nextKeys.add(item.getIdentityKey());
                long stableId = item.getStableId();
                // A model that reports NO_ID is given its position plus one as its id. For
                // example, the row at index 3 gets id 4.
                nextIds[i] = stableId == RecyclerView.NO_ID ? i + 1L : stableId;
            }

            final DiffUtil.Callback callback = new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return oldItems.size();
                }

                @Override
                public int getNewListSize() {
                    return nextItems.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    // Rows count as the same item when their identity keys are equal. The old key
                    // is the receiver of equals, so old keys must be non-null.
                    return oldKeys.get(oldItemPosition).equals(nextKeys.get(newItemPosition));
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    // Content equality decides whether DiffUtil reports a change for a matched
                    // row, which then leads to a rebind without payloads.
                    return sameVisualContent(
                            oldItems.get(oldItemPosition),
                            nextItems.get(newItemPosition)
                    );
                }
            };
            // This is the expensive step, and it is the reason the work runs on the executor
            // instead of the main thread.
            final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(callback);

            // A newer submit or dispose() makes this result stale.
            if (generation != submitGeneration) {
                return;
            }

            MAIN_HANDLER.post(() -> {
                // Checked again on the main thread, because a submit or dispose may have run
                // between the post and this callback.
                if (generation != submitGeneration) {
                    return;
                }

                // All state is swapped before dispatchUpdatesTo, so getItemCount and getItemId
                // already reflect the new list when the notifications fire.
                items = Collections.unmodifiableList(nextItems);
                itemKeys = Collections.unmodifiableList(nextKeys);
                itemIds = nextIds;
                itemsVersion = version;
                selectedIndex = safeSelectedIndex;
                // Focus is cleared because the old id may not exist in the new list. The focus
                // listener sets it again when a row gains focus.
                focusedItemId = RecyclerView.NO_ID;
                diffResult.dispatchUpdatesTo(this);
            });
        });
    }

    /**
     * Main thread only. For example, moving the selection from 2 to 5 sends PAYLOAD_SELECTION to
     * rows 2 and 5. On an empty list the index is reset to 0 and no notification is sent.
     */
    public void setSelectedIndex(int index) {
        MainThreadGuard.assertMainThread("ChannelListAdapter.setSelectedIndex");

        if (items.isEmpty()) {
            selectedIndex = 0;
            return;
        }

        int safeIndex = clamp(index, 0, items.size() - 1);
        if (safeIndex == selectedIndex) {
            return;
        }

        final int previous = selectedIndex;
        selectedIndex = safeIndex;

        // This guards against a previous index that no longer fits the current list size.
        if (previous >= 0 && previous < items.size()) {
            notifyItemChanged(previous, PAYLOAD_SELECTION);
        }
        if (safeIndex >= 0 && safeIndex < items.size()) {
            notifyItemChanged(safeIndex, PAYLOAD_SELECTION);
        }
    }

    public void setDensityMode(BrowseDensityMode mode) {
        MainThreadGuard.assertMainThread("ChannelListAdapter.setDensityMode");

        // A null mode is treated as TV. An unchanged mode sends no notification.
        BrowseDensityMode safeMode = mode == null ? BrowseDensityMode.TV : mode;
        if (densityMode == safeMode) {
            return;
        }

        densityMode = safeMode;
        // Bumping the version changes the next spec key, so every holder's appliedDensityKey no
        // longer matches and the rows are resized on their density payload.
        densityLayoutVersion++;
        cachedDensitySpec = null;
        if (!items.isEmpty()) {
            notifyItemRangeChanged(0, items.size(), PAYLOAD_DENSITY);
        }
    }

    public void setUiConfig(AppConfig config) {
        MainThreadGuard.assertMainThread("ChannelListAdapter.setUiConfig");

        // The config counts as changed when its reference differs or the current language code
        // differs. The element configs are looked up again even when nothing changed.
        boolean changed = refreshUiConfigCache(config);
        if (changed && !items.isEmpty()) {
            notifyItemRangeChanged(0, items.size(), PAYLOAD_CONFIG);
        }
    }

    /**
     * Invalidates any pending diff and resets the version, so the next submit runs a full diff.
     * The current items are left in place.
     */
    public void dispose() {
        MainThreadGuard.assertMainThread("ChannelListAdapter.dispose");
        submitGeneration++;
        itemsVersion = Long.MIN_VALUE;
    }

    /**
     * Returns null for any position outside the current list, rather than throwing.
     */
    public ChannelRowModel getItem(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_channel, parent, false);
        ViewHolder holder = new ViewHolder(view);

        // The listeners are attached once per holder and read the holder's position when the event
        // fires, so they stay correct after the holder is rebound.
        view.setOnFocusChangeListener((v, hasFocus) -> {
            ensureColors(v);
            int position = holder.getBindingAdapterPosition();
            boolean selected = position != RecyclerView.NO_POSITION && position == selectedIndex;
            // boundItemId is preferred so the row keeps its id while its adapter position is
            // NO_POSITION. getItemId is used only as a fallback.
            long itemId = holder.boundItemId != RecyclerView.NO_ID
                    ? holder.boundItemId
                    : (position == RecyclerView.NO_POSITION ? RecyclerView.NO_ID : getItemId(position));
            if (hasFocus) {
                focusedItemId = itemId;
            } else if (focusedItemId == itemId) {
                focusedItemId = RecyclerView.NO_ID;
            }
            v.setSelected(hasFocus || selected);
            applyColorState(holder, hasFocus, selected);
            if (hasFocus && listener != null && position != RecyclerView.NO_POSITION) {
                listener.onChannelFocused(position);
            }
        });

        view.setOnClickListener(v -> {
            int position = holder.getBindingAdapterPosition();
            if (position != RecyclerView.NO_POSITION && listener != null) {
                listener.onChannelPressed(position);
            }
        });

        // Only ACTION_DOWN events are handled. Returning true consumes the key for a wrap. With a
        // single row, up is checked first, so up gives -1 and down gives 1.
        view.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN || listener == null) {
                return false;
            }

            int position = holder.getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return false;
            }

            int lastIndex = getItemCount() - 1;
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && position == 0) {
                listener.onChannelWrapRequest(-1);
                return true;
            }

            // For example, with 10 rows, D-pad down on position 9 requests a wrap with direction
            // 1.
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && position >= lastIndex) {
                listener.onChannelWrapRequest(1);
                return true;
            }

            return false;
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // With no payloads, the three-argument overload takes its full-bind path.
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Colors must be ready before any path below calls applyColorState or bindRowVisuals.
        ensureColors(holder.itemView);
        // The focused state is decided by comparing stable ids, so it stays right even when
        // positions shift.
        holder.boundItemId = getItemId(position);
        boolean focused = holder.boundItemId == focusedItemId;
        boolean selected = position == selectedIndex;
        ChannelRowModel model = items.get(position);

        if (payloads == null || payloads.isEmpty()) {
            holder.number.setText(model.getNumberLabel());
            holder.name.setText(model.getDisplayText());
            applyItemDensity(holder);
            bindRowVisuals(holder, model, false, focused, selected);
            return;
        }

        boolean needsFullBind = false;
        boolean hasSelectionPayload = false;
        boolean hasConfigPayload = false;
        boolean hasDensityPayload = false;
        // Payloads from several notifications can arrive together. For example, [SELECTION,
        // DENSITY] resizes the row and then restyles it without forcing a refresh, while
        // [SELECTION, CONFIG] restyles it with forceUiRefresh set to true.
        for (Object payload : payloads) {
            if (payload == PAYLOAD_SELECTION) {
                hasSelectionPayload = true;
            } else if (payload == PAYLOAD_CONFIG) {
                hasConfigPayload = true;
            } else if (payload == PAYLOAD_DENSITY) {
                hasDensityPayload = true;
            } else {
                needsFullBind = true;
            }
        }

        // An unrecognized payload is treated like no payload at all, so the text and every visual
        // are bound again.
        if (needsFullBind) {
            holder.number.setText(model.getNumberLabel());
            holder.name.setText(model.getDisplayText());
            applyItemDensity(holder);
            bindRowVisuals(holder, model, false, focused, selected);
            return;
        }

        if (hasDensityPayload) {
            applyItemDensity(holder);
        }

        // The fast path is taken only for a selection-only change on a real row. Placeholders
        // always go through bindRowVisuals, so they stay blank and unfocusable.
        if (!hasSelectionPayload || hasConfigPayload || hasDensityPayload || model.isPlaceholder()) {
            bindRowVisuals(holder, model, hasConfigPayload, focused, selected);
            return;
        }

        // Selection-only change: update highlight state without rebinding the row.
        boolean shouldHighlight = focused || selected;
        if (holder.itemView.isSelected() != shouldHighlight) {
            holder.itemView.setSelected(shouldHighlight);
        }
        applyColorState(holder, focused, selected);
    }

    @Override
    public boolean onFailedToRecycleView(@NonNull ViewHolder holder) {
        // Resets scale and alpha before the holder goes back to the pool. Returning true tells
        // RecyclerView to recycle the holder anyway.
        holder.itemView.setScaleX(1f);
        holder.itemView.setScaleY(1f);
        holder.itemView.setAlpha(1f);
        return true;
    }

    /**
     * Focus takes precedence over selection. The accent line alpha steps down from 1.0 when
     * focused, to 0.85 when selected, to 0.35 otherwise.
     */
    private void applyColorState(ViewHolder holder, boolean focused, boolean selected) {
        if (focused) {
            holder.name.setTextColor(colorNameFocus);
            holder.number.setTextColor(colorNumberFocus);
            holder.arrow.setTextColor(colorArrowFocus);
            holder.accentLine.setAlpha(1.0f);
        } else if (selected) {
            holder.name.setTextColor(colorNameSelected);
            holder.number.setTextColor(colorNumberSelected);
            holder.arrow.setTextColor(colorArrowSelected);
            holder.accentLine.setAlpha(0.85f);
        } else {
            holder.name.setTextColor(colorNameNormal);
            holder.number.setTextColor(colorNumberNormal);
            holder.arrow.setTextColor(colorArrowNormal);
            holder.accentLine.setAlpha(0.35f);
        }
    }

    private void ensureColors(View anchorView) {
        if (colorsReady) {
            return;
        }
        colorNameFocus = ContextCompat.getColor(anchorView.getContext(), R.color.tv_channel_name_focus);
        colorNameSelected = ContextCompat.getColor(anchorView.getContext(), R.color.tv_channel_name_selected);
        colorNameNormal = ContextCompat.getColor(anchorView.getContext(), R.color.tv_channel_name_normal);
        colorNumberFocus = ContextCompat.getColor(anchorView.getContext(), R.color.tv_channel_number_focus);
        colorArrowFocus = ContextCompat.getColor(anchorView.getContext(), R.color.tv_channel_arrow_focus);
        colorNumberSelected = ContextCompat.getColor(anchorView.getContext(), R.color.tv_channel_number_selected);
        colorArrowSelected = ContextCompat.getColor(anchorView.getContext(), R.color.tv_channel_arrow_selected);
        colorNumberNormal = ContextCompat.getColor(anchorView.getContext(), R.color.tv_channel_number_normal);
        colorArrowNormal = ContextCompat.getColor(anchorView.getContext(), R.color.tv_channel_arrow_normal);
        colorsReady = true;
    }

    /**
     * Skips all work when the holder already carries the current spec key. For example, after a
     * mode change bumps densityLayoutVersion, every holder's key differs and the row is resized.
     */
    private void applyItemDensity(ViewHolder holder) {
        DensitySpec spec = resolveDensitySpec(holder.itemView);
        if (holder.appliedDensityKey == spec.key) {
            return;
        }

        // The layout params below are changed in place instead of being set again, so the
        // requestLayout at the end is what makes the new sizes take effect.
        holder.itemView.setMinimumHeight(spec.rowMinHeight);
        holder.itemView.setPaddingRelative(
                spec.horizontalPadding,
                spec.verticalPadding,
                spec.horizontalPadding,
                spec.verticalPadding
        );

        ViewGroup.MarginLayoutParams accentParams =
                (ViewGroup.MarginLayoutParams) holder.accentLine.getLayoutParams();
        // Each set of layout params is null-checked, so a view without params keeps its current
        // size.
        if (accentParams != null) {
            accentParams.width = spec.accentWidth;
            accentParams.height = spec.accentHeight;
            accentParams.setMarginEnd(spec.internalGap);
        }

        ViewGroup.LayoutParams numberParams = holder.number.getLayoutParams();
        if (numberParams != null) {
            numberParams.width = spec.numberWidth;
            numberParams.height = spec.numberHeight;
        }

        ViewGroup.MarginLayoutParams nameParams =
                (ViewGroup.MarginLayoutParams) holder.name.getLayoutParams();
        if (nameParams != null) {
            nameParams.setMarginStart(spec.internalGap);
        }

        ViewGroup.MarginLayoutParams favoriteParams =
                (ViewGroup.MarginLayoutParams) holder.favoriteStar.getLayoutParams();
        if (favoriteParams != null) {
            favoriteParams.width = spec.favoriteWidth;
            // The favorite star takes its height from arrowSize, so the two icons line up in
            // height.
            favoriteParams.height = spec.arrowSize;
            favoriteParams.setMarginStart(spec.internalGap);
        }

        ViewGroup.MarginLayoutParams arrowParams =
                (ViewGroup.MarginLayoutParams) holder.arrow.getLayoutParams();
        if (arrowParams != null) {
            arrowParams.width = spec.arrowSize;
            arrowParams.height = spec.arrowSize;
            arrowParams.setMarginStart(spec.internalGap);
        }

        // Text sizes are given in sp, so they also follow the user's font scale.
        holder.number.setTextSize(TypedValue.COMPLEX_UNIT_SP, spec.numberTextSizeSp);
        holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, spec.nameTextSizeSp);
        holder.favoriteStar.setTextSize(TypedValue.COMPLEX_UNIT_SP, spec.favoriteTextSizeSp);
        holder.arrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, spec.arrowTextSizeSp);
        holder.itemView.requestLayout();
        holder.appliedDensityKey = spec.key;
    }

    /**
     * Placeholder rows are blanked, have their icons hidden, and are made unfocusable and
     * unclickable. Real rows get those flags back. Each setter is guarded so unchanged views are
     * not touched.
     */
    private void bindRowVisuals(ViewHolder holder, ChannelRowModel model, boolean forceUiRefresh, boolean focused, boolean selected) {
        applyBackgroundKind(holder, model);
        if (model.isPlaceholder()) {
            holder.number.setText("");
            holder.name.setText("");
            if (holder.favoriteStar.getVisibility() != View.GONE) {
                holder.favoriteStar.setVisibility(View.GONE);
            }
            if (holder.arrow.getVisibility() != View.GONE) {
                holder.arrow.setVisibility(View.GONE);
            }
            if (holder.accentLine.getVisibility() != View.INVISIBLE) {
                holder.accentLine.setVisibility(View.INVISIBLE);
            }
            if (holder.itemView.isFocusable()) {
                holder.itemView.setFocusable(false);
            }
            if (holder.itemView.isFocusableInTouchMode()) {
                holder.itemView.setFocusableInTouchMode(false);
            }
            if (holder.itemView.isClickable()) {
                holder.itemView.setClickable(false);
            }
            if (holder.itemView.isSelected()) {
                holder.itemView.setSelected(false);
            }
            holder.name.setTextColor(colorNameNormal);
            holder.number.setTextColor(colorNumberNormal);
            holder.arrow.setTextColor(colorArrowNormal);
            // The UI version is reset so that when this holder later binds a real row, the remote
            // overrides are applied again.
            holder.appliedUiVersion = Integer.MIN_VALUE;
            return;
        }

        // The visibility and focus flags are set after the overrides, so the values this method
        // sets are the last ones applied.
        applyRemoteOverrides(holder, model, forceUiRefresh);
        int favoriteVisibility = model.getFavoriteVisible() ? View.VISIBLE : View.GONE;
        if (holder.favoriteStar.getVisibility() != favoriteVisibility) {
            holder.favoriteStar.setVisibility(favoriteVisibility);
        }
        int numberVisibility = shouldShowNumber(model) ? View.VISIBLE : View.GONE;
        if (holder.number.getVisibility() != numberVisibility) {
            holder.number.setVisibility(numberVisibility);
        }
        int arrowVisibility = shouldShowArrow(model) ? View.VISIBLE : View.GONE;
        if (holder.arrow.getVisibility() != arrowVisibility) {
            holder.arrow.setVisibility(arrowVisibility);
        }
        if (holder.accentLine.getVisibility() != View.VISIBLE) {
            holder.accentLine.setVisibility(View.VISIBLE);
        }
        if (!holder.itemView.isFocusable()) {
            holder.itemView.setFocusable(true);
        }
        if (!holder.itemView.isFocusableInTouchMode()) {
            holder.itemView.setFocusableInTouchMode(true);
        }
        if (!holder.itemView.isClickable()) {
            holder.itemView.setClickable(true);
        }
        boolean shouldHighlight = focused || selected;
        if (holder.itemView.isSelected() != shouldHighlight) {
            holder.itemView.setSelected(shouldHighlight);
        }
        applyColorState(holder, focused, selected);
    }

    /**
     * The background is cached per holder and changes only when the model's kind differs from the
     * one last applied.
     */
    private void applyBackgroundKind(ViewHolder holder, ChannelRowModel model) {
        if (holder.appliedBackgroundKind == model.getBackgroundKind()) {
            return;
        }

        // Background kind 2 is the skeleton (loading) style.
        if (model.getBackgroundKind() == BrowseRowBackgroundKind.CHANNEL_PLACEHOLDER) {
            holder.itemView.setBackgroundResource(R.drawable.bg_channel_item_skeleton);
            holder.number.setBackgroundResource(R.drawable.bg_skeleton_block);
            holder.name.setBackgroundResource(R.drawable.bg_skeleton_text_block);
            holder.arrow.setBackgroundResource(R.drawable.bg_skeleton_block);
            holder.accentLine.setBackgroundResource(R.drawable.bg_skeleton_block);
        } else {
            holder.itemView.setBackgroundResource(R.drawable.bg_channel_item);
            holder.number.setBackgroundResource(R.drawable.bg_number_badge);
            holder.name.setBackground(null);
            holder.arrow.setBackgroundResource(R.drawable.bg_arrow_badge);
            holder.accentLine.setBackgroundResource(R.drawable.bg_channel_accent_line_selector);
        }
        holder.appliedBackgroundKind = model.getBackgroundKind();
    }

    /**
     * The number is hidden in both mobile modes. If no spec has been resolved yet, it is shown
     * whenever the model asks for it.
     */
    private boolean shouldShowNumber(ChannelRowModel model) {
        if (!model.getShowNumber()) {
            return false;
        }
        DensitySpec spec = cachedDensitySpec;
        return spec == null || !spec.mobile;
    }

    private boolean shouldShowArrow(ChannelRowModel model) {
        if (!model.getShowArrow()) {
            return false;
        }
        DensitySpec spec = cachedDensitySpec;
        return spec == null || !spec.mobile;
    }

    /**
     * The display density is read once, from the first view, and cached. The spec is rebuilt only
     * when the packed key changes. For example, layout version 2 at density 2.0f (bits 0x40000000)
     * gives the key 0x0000000240000000.
     */
    private DensitySpec resolveDensitySpec(View anchorView) {
        float displayDensity = cachedDisplayDensity;
        int displayDensityBits = cachedDisplayDensityBits;
        // NaN means the display density has not been read yet.
        if (displayDensity != displayDensity) {
            displayDensity = anchorView.getResources().getDisplayMetrics().density;
            displayDensityBits = Float.floatToIntBits(displayDensity);
            cachedDisplayDensity = displayDensity;
            cachedDisplayDensityBits = displayDensityBits;
        }

        // Key packs the layout version (high 32 bits) with the density bits (low 32 bits).
        long densityKey = ((long) densityLayoutVersion << 32) | (displayDensityBits & 0xffffffffL);
        DensitySpec cached = cachedDensitySpec;
        if (cached != null && cached.key == densityKey) {
            return cachedDensitySpec;
        }

        // There are three size tiers: TV, mobile and mobile landscape. For example, TV at density
        // 2.0 gives rowMinHeight dp(50) = 100px, and mobile landscape at density 1.5 gives dp(32)
        // = 48px.
        boolean mobile = densityMode == BrowseDensityMode.MOBILE || densityMode == BrowseDensityMode.MOBILE_LANDSCAPE;
        boolean mobileLandscape = densityMode == BrowseDensityMode.MOBILE_LANDSCAPE;
        int rowMinHeight = mobileLandscape ? dp(32, displayDensity) : dp(mobile ? 38 : 50, displayDensity);
        int verticalPadding = mobileLandscape ? dp(1, displayDensity) : (mobile ? dp(2, displayDensity) : dp(3, displayDensity));
        int horizontalPadding = dp(mobileLandscape ? 7 : (mobile ? 8 : 10), displayDensity);
        int internalGap = mobileLandscape ? dp(3, displayDensity) : (mobile ? dp(4, displayDensity) : dp(6, displayDensity));
        int accentHeight = mobileLandscape ? dp(14, displayDensity) : (mobile ? dp(16, displayDensity) : dp(26, displayDensity));
        int accentWidth = mobileLandscape ? dp(3, displayDensity) : (mobile ? dp(4, displayDensity) : dp(5, displayDensity));
        int numberWidth = dp(mobileLandscape ? 34 : (mobile ? 40 : 52), displayDensity);
        int numberHeight = mobileLandscape ? dp(18, displayDensity) : (mobile ? dp(20, displayDensity) : dp(26, displayDensity));
        int arrowSize = dp(mobileLandscape ? 20 : (mobile ? 22 : 32), displayDensity);
        int favoriteWidth = mobileLandscape ? dp(14, displayDensity) : (mobile ? dp(16, displayDensity) : dp(26, displayDensity));
        float numberTextSize = mobileLandscape ? 9.5f : (mobile ? 10.5f : 14f);
        float nameTextSize = mobileLandscape ? 13f : (mobile ? 14.5f : 20f);
        float favoriteTextSize = mobileLandscape ? 11.5f : (mobile ? 13f : 18f);
        float arrowTextSize = mobileLandscape ? 13f : (mobile ? 15f : 20f);
        cachedDensitySpec = new DensitySpec(
                densityKey,
                mobile,
                rowMinHeight,
                verticalPadding,
                horizontalPadding,
                internalGap,
                accentHeight,
                accentWidth,
                numberWidth,
                numberHeight,
                arrowSize,
                favoriteWidth,
                numberTextSize,
                nameTextSize,
                favoriteTextSize,
                arrowTextSize
        );
        return cachedDensitySpec;
    }

    /**
     * Converts dp to pixels with rounding. For example, 5dp at density 1.5 is 7.5, which rounds to
     * 8px.
     */
    private int dp(int value, float density) {
        return Math.round(value * density);
    }

    /**
     * Content equality relies on ChannelRowModel.equals, with a shortcut for the same reference
     * and false when only one side is null.
     */
    private boolean sameVisualContent(ChannelRowModel oldItem, ChannelRowModel newItem) {
        if (oldItem == newItem) {
            return true;
        }
        if (oldItem == null || newItem == null) {
            return false;
        }
        return oldItem.equals(newItem);
    }

    /**
     * Does nothing without a config. Otherwise it skips only when not forced and the holder
     * already applied the model's UI version. For example, holder version 3 with model version 3
     * and no force means skip.
     */
    private void applyRemoteOverrides(ViewHolder holder, ChannelRowModel model, boolean forceRefresh) {
        if (uiConfig == null) {
            return;
        }
        if (!forceRefresh && holder.appliedUiVersion == model.getUiVersion()) {
            return;
        }

        RemoteUiHelper.apply(holder.itemView, channelItemRootConfig);
        RemoteUiHelper.apply(holder.number, channelNumberConfig);
        RemoteUiHelper.apply(holder.name, channelNameConfig);
        RemoteUiHelper.apply(holder.favoriteStar, channelFavoriteStarConfig);
        RemoteUiHelper.apply(holder.arrow, channelArrowConfig);
        RemoteUiHelper.apply(holder.accentLine, channelAccentLineConfig);
        holder.appliedUiVersion = model.getUiVersion();
    }

    private boolean refreshUiConfigCache(AppConfig config) {
        // The language is part of the change check, so the same config object still counts as
        // changed after a language switch.
        String languageCode = normalizeLanguageCode(AppLanguageManager.getCurrentLanguageCode());
        boolean languageChanged = !TextUtils.equals(uiConfigLanguageCode, languageCode);
        boolean configChanged = uiConfig != config;
        boolean changed = configChanged || languageChanged;
        uiConfig = config;
        uiConfigLanguageCode = languageCode;
        channelItemRootConfig = RemoteUiHelper.getElement(config, "channel_item_root");
        channelNumberConfig = RemoteUiHelper.getElement(config, "channel_number");
        channelNameConfig = RemoteUiHelper.getElement(config, "channel_name");
        channelFavoriteStarConfig = RemoteUiHelper.getElement(config, "channel_favorite_star");
        channelArrowConfig = RemoteUiHelper.getElement(config, "channel_arrow");
        channelAccentLineConfig = RemoteUiHelper.getElement(config, "channel_accent_line");
        return changed;
    }

    private String normalizeLanguageCode(String languageCode) {
        return languageCode == null ? "" : languageCode.trim();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        // The applied markers are reset to MIN_VALUE so the next bind applies density, UI
        // overrides and background again. The flags a placeholder bind cleared are restored.
        holder.boundItemId = RecyclerView.NO_ID;
        holder.appliedDensityKey = Long.MIN_VALUE;
        holder.appliedUiVersion = Integer.MIN_VALUE;
        holder.appliedBackgroundKind = Integer.MIN_VALUE;
        holder.itemView.setSelected(false);
        holder.itemView.setFocusable(true);
        holder.itemView.setFocusableInTouchMode(true);
        holder.itemView.setClickable(true);
        holder.name.setBackground(null);
    }

    @Override
    public long getItemId(int position) {
        // Returns NO_ID for any position outside the current id array.
        return position >= 0 && position < itemIds.length ? itemIds[position] : RecyclerView.NO_ID;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Holds immutable pixel sizes and sp text sizes for one density mode at one display density.
     * The key ties the spec to that combination.
     */
    private static final class DensitySpec {
        final long key;
        final boolean mobile;
        final int rowMinHeight;
        final int verticalPadding;
        final int horizontalPadding;
        final int internalGap;
        final int accentHeight;
        final int accentWidth;
        final int numberWidth;
        final int numberHeight;
        final int arrowSize;
        final int favoriteWidth;
        final float numberTextSizeSp;
        final float nameTextSizeSp;
        final float favoriteTextSizeSp;
        final float arrowTextSizeSp;

        DensitySpec(
                long key,
                boolean mobile,
                int rowMinHeight,
                int verticalPadding,
                int horizontalPadding,
                int internalGap,
                int accentHeight,
                int accentWidth,
                int numberWidth,
                int numberHeight,
                int arrowSize,
                int favoriteWidth,
                float numberTextSizeSp,
                float nameTextSizeSp,
                float favoriteTextSizeSp,
                float arrowTextSizeSp
        ) {
            this.key = key;
            this.mobile = mobile;
            this.rowMinHeight = rowMinHeight;
            this.verticalPadding = verticalPadding;
            this.horizontalPadding = horizontalPadding;
            this.internalGap = internalGap;
            this.accentHeight = accentHeight;
            this.accentWidth = accentWidth;
            this.numberWidth = numberWidth;
            this.numberHeight = numberHeight;
            this.arrowSize = arrowSize;
            this.favoriteWidth = favoriteWidth;
            this.numberTextSizeSp = numberTextSizeSp;
            this.nameTextSizeSp = nameTextSizeSp;
            this.favoriteTextSizeSp = favoriteTextSizeSp;
            this.arrowTextSizeSp = arrowTextSizeSp;
        }
    }

    /**
     * The applied fields are per-holder caches compared against the current adapter state.
     * MIN_VALUE means nothing has been applied yet.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView number;
        final TextView name;
        final TextView favoriteStar;
        final TextView arrow;
        final View accentLine;
        long boundItemId = RecyclerView.NO_ID;
        long appliedDensityKey = Long.MIN_VALUE;
        int appliedUiVersion = Integer.MIN_VALUE;
        int appliedBackgroundKind = Integer.MIN_VALUE;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            number = itemView.findViewById(R.id.channel_number);
            name = itemView.findViewById(R.id.channel_name);
            favoriteStar = itemView.findViewById(R.id.channel_favorite_star);
            arrow = itemView.findViewById(R.id.channel_arrow);
            accentLine = itemView.findViewById(R.id.channel_accent_line);
        }
    }
}
