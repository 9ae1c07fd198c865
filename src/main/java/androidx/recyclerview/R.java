package androidx.recyclerview;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        static {
            R.attr.fastScrollEnabled = 2130968771;
            R.attr.fastScrollHorizontalThumbDrawable = 2130968772;
            R.attr.fastScrollHorizontalTrackDrawable = 2130968773;
            R.attr.fastScrollVerticalThumbDrawable = 2130968774;
            R.attr.fastScrollVerticalTrackDrawable = 2130968775;
            R.attr.layoutManager = 2130968890;
            R.attr.recyclerViewStyle = 2130969019;
            R.attr.reverseLayout = 2130969031;
            R.attr.spanCount = 2130969089;
            R.attr.stackFromEnd = 2130969096;
        }

        public static int fastScrollEnabled;
        public static int fastScrollHorizontalThumbDrawable;
        public static int fastScrollHorizontalTrackDrawable;
        public static int fastScrollVerticalThumbDrawable;
        public static int fastScrollVerticalTrackDrawable;
        public static int layoutManager;
        public static int recyclerViewStyle;
        public static int reverseLayout;
        public static int spanCount;
        public static int stackFromEnd;
    }

    public static final class dimen {
        private dimen() {
        }

        static {
            R.dimen.fastscroll_default_thickness = 2131165371;
            R.dimen.fastscroll_margin = 2131165372;
            R.dimen.fastscroll_minimum_range = 2131165373;
            R.dimen.item_touch_helper_max_drag_scroll_per_frame = 2131165381;
            R.dimen.item_touch_helper_swipe_escape_max_velocity = 2131165382;
            R.dimen.item_touch_helper_swipe_escape_velocity = 2131165383;
        }

        public static int fastscroll_default_thickness;
        public static int fastscroll_margin;
        public static int fastscroll_minimum_range;
        public static int item_touch_helper_max_drag_scroll_per_frame;
        public static int item_touch_helper_swipe_escape_max_velocity;
        public static int item_touch_helper_swipe_escape_velocity;
    }

    public static final class id {
        private id() {
        }

        static {
            R.id.item_touch_helper_previous_elevation = 2131427629;
        }

        public static int item_touch_helper_previous_elevation;
    }

    public static final class styleable {
        private styleable() {
        }

        static {
            R.styleable.RecyclerView_android_orientation = 0;
            R.styleable.RecyclerView_android_clipToPadding = 1;
            R.styleable.RecyclerView_android_descendantFocusability = 2;
            R.styleable.RecyclerView_fastScrollEnabled = 3;
            R.styleable.RecyclerView_fastScrollHorizontalThumbDrawable = 4;
            R.styleable.RecyclerView_fastScrollHorizontalTrackDrawable = 5;
            R.styleable.RecyclerView_fastScrollVerticalThumbDrawable = 6;
            R.styleable.RecyclerView_fastScrollVerticalTrackDrawable = 7;
            R.styleable.RecyclerView_layoutManager = 8;
            R.styleable.RecyclerView_reverseLayout = 9;
            R.styleable.RecyclerView_spanCount = 10;
            R.styleable.RecyclerView_stackFromEnd = 11;
            R.styleable.RecyclerView = new int[]{16842948, 16842987, 16842993, 2130968771, 2130968772, 2130968773, 2130968774, 2130968775, 2130968890, 2130969031, 2130969089, 2130969096};
        }

        public static int[] RecyclerView;
        public static int RecyclerView_android_clipToPadding;
        public static int RecyclerView_android_descendantFocusability;
        public static int RecyclerView_android_orientation;
        public static int RecyclerView_fastScrollEnabled;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable;
        public static int RecyclerView_fastScrollVerticalThumbDrawable;
        public static int RecyclerView_fastScrollVerticalTrackDrawable;
        public static int RecyclerView_layoutManager;
        public static int RecyclerView_reverseLayout;
        public static int RecyclerView_spanCount;
        public static int RecyclerView_stackFromEnd;
    }
}
