/*
 * Immutable set of tuning values for a device tier, built only through normalProfile or
 * weakProfile. The weak tier lowers browse and asset-IO parallelism from 2 to 1 and shrinks the
 * bitmap memory cache from 4 MB to 1 MB and the disk cache from 24 MB to 12 MB. It also turns on
 * the SurfaceView preference, flat drawables and reduced motion. Adapter-diff parallelism is 1 in
 * both tiers. lowRam and weakStreamingHardware are stored unchanged and play no part in choosing a
 * tier here.
 */
package com.ralnotia.app;

public final class UiPerformanceProfile {

    public enum Tier {
        NORMAL,
        WEAK
    }

    private static final int NORMAL_BROWSE_PARALLELISM = 2;
    private static final int WEAK_BROWSE_PARALLELISM = 1;
    private static final int NORMAL_ASSET_IO_PARALLELISM = 2;
    private static final int WEAK_ASSET_IO_PARALLELISM = 1;
    private static final int SHARED_ADAPTER_DIFF_PARALLELISM = 1;
    /**
     * Sizes are bytes, e.g. 4 * 1024 * 1024 = 4194304.
     */
    private static final int NORMAL_BITMAP_MEMORY_CACHE_BYTES = 4 * 1024 * 1024;
    private static final int WEAK_BITMAP_MEMORY_CACHE_BYTES = 1024 * 1024;
    private static final int NORMAL_BITMAP_DISK_CACHE_BYTES = 24 * 1024 * 1024;
    private static final int WEAK_BITMAP_DISK_CACHE_BYTES = 12 * 1024 * 1024;

    private final Tier tier;
    private final boolean lowRam;
    private final boolean weakStreamingHardware;
    private final boolean preferSurfaceView;
    private final int browseComputeParallelism;
    private final int assetIoParallelism;
    private final int adapterDiffParallelism;
    private final int bitmapMemoryCacheBytes;
    private final int bitmapDiskCacheBytes;
    private final boolean useFlatWeakDrawables;
    private final boolean reduceMotion;

    /**
     * Enforces floors: a null tier becomes NORMAL, each parallelism is at least 1, the memory
     * cache is at least 256 KB and the disk cache at least 1 MB. The current constants are all
     * above these floors, so the floors only take effect if a constant is lowered.
     */
    private UiPerformanceProfile(Tier tier,
                                 boolean lowRam,
                                 boolean weakStreamingHardware,
                                 boolean preferSurfaceView,
                                 int browseComputeParallelism,
                                 int assetIoParallelism,
                                 int adapterDiffParallelism,
                                 int bitmapMemoryCacheBytes,
                                 int bitmapDiskCacheBytes,
                                 boolean useFlatWeakDrawables,
                                 boolean reduceMotion) {
        // Because tier is never null, isWeakTier and isNormalTier are exact opposites.
        this.tier = tier != null ? tier : Tier.NORMAL;
        this.lowRam = lowRam;
        this.weakStreamingHardware = weakStreamingHardware;
        this.preferSurfaceView = preferSurfaceView;
        this.browseComputeParallelism = Math.max(1, browseComputeParallelism);
        this.assetIoParallelism = Math.max(1, assetIoParallelism);
        this.adapterDiffParallelism = Math.max(1, adapterDiffParallelism);
        this.bitmapMemoryCacheBytes = Math.max(256 * 1024, bitmapMemoryCacheBytes);
        this.bitmapDiskCacheBytes = Math.max(1024 * 1024, bitmapDiskCacheBytes);
        this.useFlatWeakDrawables = useFlatWeakDrawables;
        this.reduceMotion = reduceMotion;
    }

    /**
     * Everything except the two hardware flags is fixed: no SurfaceView preference, full drawables
     * and normal motion.
     */
    public static UiPerformanceProfile normalProfile(boolean lowRam, boolean weakStreamingHardware) {
        return new UiPerformanceProfile(
                Tier.NORMAL,
                lowRam,
                weakStreamingHardware,
                false,
                NORMAL_BROWSE_PARALLELISM,
                NORMAL_ASSET_IO_PARALLELISM,
                SHARED_ADAPTER_DIFF_PARALLELISM,
                NORMAL_BITMAP_MEMORY_CACHE_BYTES,
                NORMAL_BITMAP_DISK_CACHE_BYTES,
                false,
                false);
    }

    /**
     * The weak profile always enables the SurfaceView preference, flat drawables and reduced
     * motion, whatever flags are passed in.
     */
    public static UiPerformanceProfile weakProfile(boolean lowRam, boolean weakStreamingHardware) {
        return new UiPerformanceProfile(
                Tier.WEAK,
                lowRam,
                weakStreamingHardware,
                true,
                WEAK_BROWSE_PARALLELISM,
                WEAK_ASSET_IO_PARALLELISM,
                SHARED_ADAPTER_DIFF_PARALLELISM,
                WEAK_BITMAP_MEMORY_CACHE_BYTES,
                WEAK_BITMAP_DISK_CACHE_BYTES,
                true,
                true);
    }

    public Tier getTier() {
        return tier;
    }

    public boolean isLowRam() {
        return lowRam;
    }

    public boolean isWeakStreamingHardware() {
        return weakStreamingHardware;
    }

    public boolean getPreferSurfaceView() {
        return preferSurfaceView;
    }

    public boolean isWeakTier() {
        return tier == Tier.WEAK;
    }

    public boolean isNormalTier() {
        return tier == Tier.NORMAL;
    }

    public int getBrowseComputeParallelism() {
        return browseComputeParallelism;
    }

    public int getAssetIoParallelism() {
        return assetIoParallelism;
    }

    public int getAdapterDiffParallelism() {
        return adapterDiffParallelism;
    }

    public int getBitmapMemoryCacheBytes() {
        return bitmapMemoryCacheBytes;
    }

    public int getBitmapDiskCacheBytes() {
        return bitmapDiskCacheBytes;
    }

    /**
     * RemoteUiHelper reads this to turn gradients into solid colors and to draw borders at a fixed
     * 1 px.
     */
    public boolean getUseFlatWeakDrawables() {
        return useFlatWeakDrawables;
    }

    public boolean getReduceMotion() {
        return reduceMotion;
    }

    /**
     * Memory is shown in KB and disk in MB using integer division, e.g. 4194304 bytes gives 4096KB
     * and 25165824 bytes gives 24MB; adapter-diff parallelism is not included.
     */
    @Override
    public String toString() {
        return "UiPerformanceProfile{"
                + "tier=" + tier
                + ", lowRam=" + lowRam
                + ", weakStreaming=" + weakStreamingHardware
                + ", preferSurfaceView=" + preferSurfaceView
                + ", browseParallelism=" + browseComputeParallelism
                + ", assetIoParallelism=" + assetIoParallelism
                + ", bitmapMemCache=" + (bitmapMemoryCacheBytes / 1024) + "KB"
                + ", bitmapDiskCache=" + (bitmapDiskCacheBytes / 1024 / 1024) + "MB"
                + ", flatDrawables=" + useFlatWeakDrawables
                + ", reduceMotion=" + reduceMotion
                + "}";
    }
}
