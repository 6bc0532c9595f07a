package com.calmetra.wmc.webaccesslibrary;

public final class R {
    public static final class attr {
        public static final int circleCrop = 2130772280;
        public static final int imageAspectRatio = 2130772279;
        public static final int imageAspectRatioAdjust = 2130772278;
    }

    public static final class id {
        public static final int none = 2131755070;
        public static final int adjust_height = 2131755113;
        public static final int adjust_width = 2131755114;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131558421;
    }

    public static final class string {
        public static final int app_name = 2131230959;
        public static final int common_google_play_services_unknown_issue = 2131230745;
    }

    public static final class styleable {
        public static final int[] LoadingImageView = {2130772278, 2130772279, 2130772280};
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_circleCrop = 2;
    }
}
