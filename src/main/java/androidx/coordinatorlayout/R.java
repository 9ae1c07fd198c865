package androidx.coordinatorlayout;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        static {
            R.attr.coordinatorLayoutStyle = 2130968711;
            R.attr.keylines = 2130968886;
            R.attr.layout_anchor = 2130968891;
            R.attr.layout_anchorGravity = 2130968892;
            R.attr.layout_behavior = 2130968893;
            R.attr.layout_dodgeInsetEdges = 2130968894;
            R.attr.layout_insetEdge = 2130968895;
            R.attr.layout_keyline = 2130968896;
            R.attr.statusBarBackground = 2130969098;
        }

        public static int coordinatorLayoutStyle;
        public static int keylines;
        public static int layout_anchor;
        public static int layout_anchorGravity;
        public static int layout_behavior;
        public static int layout_dodgeInsetEdges;
        public static int layout_insetEdge;
        public static int layout_keyline;
        public static int statusBarBackground;
    }

    public static final class id {
        private id() {
        }

        static {
            R.id.bottom = 2131427419;
            R.id.end = 2131427516;
            R.id.left = 2131427667;
            R.id.none = 2131427706;
            R.id.right = 2131427789;
            R.id.start = 2131427842;
            R.id.top = 2131427875;
        }

        public static int bottom;
        public static int end;
        public static int left;
        public static int none;
        public static int right;
        public static int start;
        public static int top;
    }

    public static final class style {
        private style() {
        }

        static {
            R.style.Widget_Support_CoordinatorLayout = 2131952174;
        }

        public static int Widget_Support_CoordinatorLayout;
    }

    public static final class styleable {
        private styleable() {
        }

        static {
            R.styleable.CoordinatorLayout_keylines = 0;
            R.styleable.CoordinatorLayout_statusBarBackground = 1;
            R.styleable.CoordinatorLayout = new int[]{2130968886, 2130969098};
            R.styleable.CoordinatorLayout_Layout_layout_anchor = 1;
            R.styleable.CoordinatorLayout_Layout_layout_anchorGravity = 2;
            R.styleable.CoordinatorLayout_Layout_layout_behavior = 3;
            R.styleable.CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
            R.styleable.CoordinatorLayout_Layout_layout_insetEdge = 5;
            R.styleable.CoordinatorLayout_Layout_layout_keyline = 6;
            R.styleable.CoordinatorLayout_Layout = new int[]{16842931, 2130968891, 2130968892, 2130968893, 2130968894, 2130968895, 2130968896};
        }

        public static int[] CoordinatorLayout;
        public static int[] CoordinatorLayout_Layout;
        public static int CoordinatorLayout_Layout_android_layout_gravity;
        public static int CoordinatorLayout_Layout_layout_anchor;
        public static int CoordinatorLayout_Layout_layout_anchorGravity;
        public static int CoordinatorLayout_Layout_layout_behavior;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges;
        public static int CoordinatorLayout_Layout_layout_insetEdge;
        public static int CoordinatorLayout_Layout_layout_keyline;
        public static int CoordinatorLayout_keylines;
        public static int CoordinatorLayout_statusBarBackground;
    }
}
