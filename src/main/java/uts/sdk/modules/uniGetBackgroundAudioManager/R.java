package uts.sdk.modules.uniGetBackgroundAudioManager;

public final class R {
    private R() {}

    public static final class drawable {
        public static int uni_app_x_bgaudio_icon_next = 2131165445;
        public static int uni_app_x_bgaudio_icon_pause = 2131165446;
        public static int uni_app_x_bgaudio_icon_play = 2131165447;
        public static int uni_app_x_bgaudio_icon_previous = 2131165448;
        public static int icon = 2131165338;

        private drawable() {}
    }
    public static final class string {
        public static int uni_app_uni_getBackgroundAudioManager_notification_name = 2131689656;

        private string() {}
    }
    public static final class style {
        public static int DCUniAudioTranslucentTheme = 2131755298;

        private style() {}
    }
}
