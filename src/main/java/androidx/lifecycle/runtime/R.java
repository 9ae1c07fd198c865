package androidx.lifecycle.runtime;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        static {
            R.id.view_tree_lifecycle_owner = 2131427889;
        }

        public static int view_tree_lifecycle_owner;
    }
}
