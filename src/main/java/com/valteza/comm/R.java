package com.valteza.comm;

public final class R {
    public static final class anim {
        public static final int slide_in_from_bottom=0x7f040000;
        public static final int slide_in_from_top=0x7f040001;
        public static final int slide_out_to_bottom=0x7f040002;
        public static final int slide_out_to_top=0x7f040003;
    }
    public static final class attr {
        public static final int hasStickyHeaders=0x7f010014;
        public static final int isDrawingListUnderStickyHeader=0x7f010015;
        public static final int ptrAdapterViewBackground=0x7f010010;
        public static final int ptrAnimationStyle=0x7f01000c;
        public static final int ptrDrawable=0x7f010006;
        public static final int ptrDrawableBottom=0x7f010012;
        public static final int ptrDrawableEnd=0x7f010008;
        public static final int ptrDrawableStart=0x7f010007;
        public static final int ptrDrawableTop=0x7f010011;
        public static final int ptrHeaderBackground=0x7f010001;
        public static final int ptrHeaderSubTextColor=0x7f010003;
        public static final int ptrHeaderTextAppearance=0x7f01000a;
        public static final int ptrHeaderTextColor=0x7f010002;
        public static final int ptrListViewExtrasEnabled=0x7f01000e;
        public static final int ptrMode=0x7f010004;
        public static final int ptrOverScroll=0x7f010009;
        public static final int ptrRefreshableViewBackground=0x7f010000;
        public static final int ptrRotateDrawableWhilePulling=0x7f01000f;
        public static final int ptrScrollingWhileRefreshingEnabled=0x7f01000d;
        public static final int ptrShowIndicator=0x7f010005;
        public static final int ptrSubHeaderTextAppearance=0x7f01000b;
        public static final int stickyListHeadersListViewStyle=0x7f010013;
    }
    public static final class color {
        public static final int fragment_skin_bg=0x7f080000;
        public static final int titleBar_bg=0x7f080001;
    }
    public static final class dimen {
        public static final int indicator_corner_radius=0x7f060001;
        public static final int indicator_internal_padding=0x7f060002;
        public static final int indicator_right_padding=0x7f060000;
        public static final int header_footer_left_right_padding=0x7f060003;
        public static final int header_footer_top_bottom_padding=0x7f060004;
    }
    public static final class drawable {
        public static final int ball_disable=0x7f020011;
        public static final int ball_pressed=0x7f020012;
        public static final int default_ptr_flip=0x7f020074;
        public static final int default_ptr_rotate=0x7f020075;
        public static final int disconnected=0x7f020081;
        public static final int ic_launcher=0x7f020118;
        public static final int indicator_arrow=0x7f02011b;
        public static final int indicator_bg_bottom=0x7f02011c;
        public static final int indicator_bg_top=0x7f02011d;
        public static final int progressbar=0x7f02013b;
    }
    public static final class id {
        public static final int accelerate_decelerate_interpolator=0x7f0501b6;
        public static final int accelerate_interpolator=0x7f0501b7;
        public static final int anticipate_interpolator=0x7f0501b8;
        public static final int anticipate_overshoot_interpolator=0x7f0501b9;
        public static final int both=0x7f050003;
        public static final int bounce_interpolator=0x7f0501ba;
        public static final int btn_play=0x7f0500c3;
        public static final int button=0x7f0500c1;
        public static final int cbox=0x7f050141;
        public static final int complexViewPagerFragment=0x7f0500d4;
        public static final int content_container=0x7f050128;
        public static final int content_frame=0x7f050136;
        public static final int cycle_interpolator=0x7f0501bb;
        public static final int decelerate_interpolator=0x7f0501bc;
        public static final int disabled=0x7f050000;
        public static final int drawer_layout=0x7f0500d3;
        public static final int fl_inner=0x7f050180;
        public static final int flip=0x7f050008;
        public static final int fragment1=0x7f050023;
        public static final int fragment_container=0x7f05000c;
        public static final int gridview=0x7f050009;
        public static final int imageView1=0x7f05007d;
        public static final int left_drawer=0x7f0500d5;
        public static final int leftMenu=0x7f050010;
        public static final int linear_interpolator=0x7f0501bd;
        public static final int listView=0x7f050021;
        public static final int loading=0x7f05000e;
        public static final int manualOnly=0x7f050004;
        public static final int menuListFragment=0x7f050130;
        public static final int networkError_container=0x7f050127;
        public static final int open_downloadList=0x7f0501c1;
        public static final int open_syncTaskList=0x7f0501c2;
        public static final int overshoot_interpolator=0x7f0501be;
        public static final int progressBar1=0x7f050080;
        public static final int progress_container=0x7f050125;
        public static final int progress_text=0x7f050126;
        public static final int pull_to_refresh_image=0x7f050181;
        public static final int pull_to_refresh_progress=0x7f050182;
        public static final int pull_to_refresh_sub_text=0x7f050184;
        public static final int pull_to_refresh_text=0x7f050183;
        public static final int pullDownFromTop=0x7f050005;
        public static final int pullFromEnd=0x7f050002;
        public static final int pullFromStart=0x7f050001;
        public static final int pullUpFromBottom=0x7f050006;
        public static final int refresh=0x7f05000d;
        public static final int rightMenu=0x7f050011;
        public static final int rotate=0x7f050007;
        public static final int scrollview=0x7f05000b;
        public static final int simpleTitleBarView1=0x7f050022;
        public static final int stopAllDownload=0x7f0501bf;
        public static final int stopAllSyncTask=0x7f0501c0;
        public static final int success=0x7f05000f;
        public static final int textView1=0x7f05007e;
        public static final int textView2=0x7f05007f;
        public static final int tgBtn_audioCapture=0x7f0500c2;
        public static final int titleMenu=0x7f050012;
        public static final int toggleButton1=0x7f050140;
        public static final int tv_msg=0x7f050135;
        public static final int videoFragment=0x7f05003b;
        public static final int viewPager=0x7f05009b;
        public static final int webview=0x7f05000a;
    }
    public static final class layout {
        public static final int activity=0x7f030001;
        public static final int activity_download=0x7f03000a;
        public static final int activity_synctask=0x7f03000f;
        public static final int activity_video=0x7f030010;
        public static final int activity_web=0x7f030011;
        public static final int custom_notification=0x7f030033;
        public static final int fragment_animation=0x7f03004a;
        public static final int fragment_audiocapture=0x7f03004b;
        public static final int fragment_audioplay=0x7f03004c;
        public static final int fragment_complexviewpager=0x7f030053;
        public static final int fragment_drawerlayout=0x7f030057;
        public static final int fragment_progress=0x7f030064;
        public static final int fragment_skin=0x7f030067;
        public static final int fragment_sliding=0x7f030068;
        public static final int fragment_text=0x7f03006a;
        public static final int fragment_viewpager=0x7f03006b;
        public static final int fragmentview_progress=0x7f03006c;
        public static final int item_download=0x7f030071;
        public static final int item_synctask=0x7f030072;
        public static final int pull_to_refresh_header_horizontal=0x7f030098;
        public static final int pull_to_refresh_header_vertical=0x7f030099;
        public static final int view_progress=0x7f0300b0;
    }
    public static final class menu {
        public static final int animation_menu=0x7f0a0000;
        public static final int download_menu=0x7f0a0001;
        public static final int synctask_menu=0x7f0a0002;
        public static final int web_menu=0x7f0a0003;
    }
    public static final class string {
        public static final int app_name=0x7f07000a;
        public static final int click2refresh=0x7f07000b;
        public static final int downloadList=0x7f070006;
        public static final int internal_open_helper_classname=0x7f070011;
        public static final int loading=0x7f07000e;
        public static final int open_helper_classname=0x7f070010;
        public static final int pleaseCheckNetwork=0x7f07000c;
        public static final int pull_to_refresh_from_bottom_pull_label=0x7f070003;
        public static final int pull_to_refresh_from_bottom_refreshing_label=0x7f070005;
        public static final int pull_to_refresh_from_bottom_release_label=0x7f070004;
        public static final int pull_to_refresh_pull_label=0x7f070000;
        public static final int pull_to_refresh_refreshing_label=0x7f070002;
        public static final int pull_to_refresh_release_label=0x7f070001;
        public static final int refresh=0x7f07000d;
        public static final int stopAllDownload=0x7f070008;
        public static final int stopAllSyncTask=0x7f070009;
        public static final int success=0x7f07000f;
        public static final int syncTaskList=0x7f070007;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090000;
        public static final int AppTheme=0x7f090001;
    }
    public static final class styleable {
        public static final int[] DirectionalViewPager = { 0x010100c4 };
        public static final int DirectionalViewPager_android_orientation = 0;
        public static final int[] PullToRefresh = { 0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011, 0x7f010012 };
        public static final int PullToRefresh_ptrAdapterViewBackground = 16;
        public static final int PullToRefresh_ptrAnimationStyle = 12;
        public static final int PullToRefresh_ptrDrawable = 6;
        public static final int PullToRefresh_ptrDrawableBottom = 18;
        public static final int PullToRefresh_ptrDrawableEnd = 8;
        public static final int PullToRefresh_ptrDrawableStart = 7;
        public static final int PullToRefresh_ptrDrawableTop = 17;
        public static final int PullToRefresh_ptrHeaderBackground = 1;
        public static final int PullToRefresh_ptrHeaderSubTextColor = 3;
        public static final int PullToRefresh_ptrHeaderTextAppearance = 10;
        public static final int PullToRefresh_ptrHeaderTextColor = 2;
        public static final int PullToRefresh_ptrListViewExtrasEnabled = 14;
        public static final int PullToRefresh_ptrMode = 4;
        public static final int PullToRefresh_ptrOverScroll = 9;
        public static final int PullToRefresh_ptrRefreshableViewBackground = 0;
        public static final int PullToRefresh_ptrRotateDrawableWhilePulling = 15;
        public static final int PullToRefresh_ptrScrollingWhileRefreshingEnabled = 13;
        public static final int PullToRefresh_ptrShowIndicator = 5;
        public static final int PullToRefresh_ptrSubHeaderTextAppearance = 11;
        public static final int[] StickyListHeadersListView = { 0x0101007f, 0x010100d5, 0x010100d6, 0x010100d7, 0x010100d8, 0x010100d9, 0x010100de, 0x010100e0, 0x010100eb, 0x010100fb, 0x010100fc, 0x010100fd, 0x010100fe, 0x01010100, 0x01010101, 0x01010129, 0x0101012a, 0x0101012b, 0x01010226, 0x010102c1, 0x01010335, 0x010103a5, 0x7f010013, 0x7f010014, 0x7f010015 };
        public static final int StickyListHeadersListView_android_cacheColorHint = 14;
        public static final int StickyListHeadersListView_android_choiceMode = 17;
        public static final int StickyListHeadersListView_android_clipToPadding = 8;
        public static final int StickyListHeadersListView_android_divider = 15;
        public static final int StickyListHeadersListView_android_dividerHeight = 16;
        public static final int StickyListHeadersListView_android_drawSelectorOnTop = 10;
        public static final int StickyListHeadersListView_android_fadingEdgeLength = 7;
        public static final int StickyListHeadersListView_android_fastScrollAlwaysVisible = 20;
        public static final int StickyListHeadersListView_android_fastScrollEnabled = 18;
        public static final int StickyListHeadersListView_android_listSelector = 9;
        public static final int StickyListHeadersListView_android_overScrollMode = 19;
        public static final int StickyListHeadersListView_android_padding = 1;
        public static final int StickyListHeadersListView_android_paddingBottom = 5;
        public static final int StickyListHeadersListView_android_paddingLeft = 2;
        public static final int StickyListHeadersListView_android_paddingRight = 4;
        public static final int StickyListHeadersListView_android_paddingTop = 3;
        public static final int StickyListHeadersListView_android_requiresFadingEdge = 21;
        public static final int StickyListHeadersListView_android_scrollbarStyle = 0;
        public static final int StickyListHeadersListView_android_scrollbars = 6;
        public static final int StickyListHeadersListView_android_scrollingCache = 12;
        public static final int StickyListHeadersListView_android_stackFromBottom = 11;
        public static final int StickyListHeadersListView_android_transcriptMode = 13;
        public static final int StickyListHeadersListView_hasStickyHeaders = 23;
        public static final int StickyListHeadersListView_isDrawingListUnderStickyHeader = 24;
        public static final int StickyListHeadersListView_stickyListHeadersListViewStyle = 22;
    }
}
