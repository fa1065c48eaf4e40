package androidx.recyclerview;

public final class R {
    private R() {}
    
    public static final class attr {
        public static int fastScrollEnabled = 2130968830;
        public static int fastScrollHorizontalThumbDrawable = 2130968831;
        public static int fastScrollHorizontalTrackDrawable = 2130968832;
        public static int fastScrollVerticalThumbDrawable = 2130968833;
        public static int fastScrollVerticalTrackDrawable = 2130968834;
        public static int layoutManager = 2130968976;
        public static int recyclerViewStyle = 2130969195;
        public static int reverseLayout = 2130969211;
        public static int spanCount = 2130969271;
        public static int stackFromEnd = 2130969282;
        
        private attr() {}
    }
    
    public static final class id {
        public static int item_touch_helper_previous_elevation = 2131427732;
        
        private id() {}
    }
    
    public static final class dimen {
        public static int fastscroll_default_thickness = 2131165309;
        public static int fastscroll_margin = 2131165310;
        public static int fastscroll_minimum_range = 2131165311;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131165319;
        public static int item_touch_helper_swipe_escape_max_velocity = 2131165320;
        public static int item_touch_helper_swipe_escape_velocity = 2131165321;
        
        private dimen() {}
    }
    
    public static final class styleable {
        public static int[] RecyclerView = { 16842948, 16842987, 16842993, 2130968830, 2130968831, 2130968832, 2130968833, 2130968834, 2130968976, 2130969211, 2130969271, 2130969282 };
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;
        
        private styleable() {}
    }
}
