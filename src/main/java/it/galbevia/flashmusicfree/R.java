package it.galbevia.flashmusicfree;

/* AUTO-GENERATED FILE.  DO NOT MODIFY. */

public final class R {
    public static final class anim {
        public static final int fade_effect=0x7f040000;
        public static final int fade_effect2=0x7f040001;
        public static final int fade_effect3=0x7f040002;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int bkg=0x7f020001;
        public static final int button=0x7f020002;
        public static final int button_pressed=0x7f020003;
        public static final int ic_action_search=0x7f020004;
        public static final int ic_launcher=0x7f020005;
        public static final int logo=0x7f020006;
        public static final int logo_crystal=0x7f020007;
        public static final int logo_music=0x7f020008;
    }
    public static final class id {
        public static final int ad=0x7f08000d;
        public static final int alternative=0x7f080008;
        public static final int bassFilter=0x7f080009;
        public static final int bpm=0x7f080006;
        public static final int flashCount=0x7f080005;
        public static final int flashCountTitle=0x7f080004;
        public static final int logo=0x7f080001;
        public static final int logoCrystal=0x7f08000e;
        public static final int logoMusic=0x7f080002;
        public static final int menu_settings=0x7f080010;
        public static final int power=0x7f080003;
        public static final int sensivity=0x7f08000a;
        public static final int sensivityTitle=0x7f080007;
        public static final int sensivityTitle1=0x7f08000b;
        public static final int sensivityTitle2=0x7f08000c;
        public static final int splash_layout=0x7f080000;
        public static final int surfaceCam=0x7f08000f;
    }
    public static final class layout {
        public static final int activity_splash=0x7f030000;
    }
    public static final class menu {
        public static final int activity_splash=0x7f070000;
    }
    public static final class string {
        public static final int alternative=0x7f050006;
        public static final int app_name=0x7f050000;
        public static final int bassFilter=0x7f050005;
        public static final int flashCount=0x7f050004;
        public static final int menu_settings=0x7f050001;
        public static final int sensivity=0x7f050003;
        public static final int title_activity_splash=0x7f050002;
    }
    public static final class style {
        public static final int AppTheme=0x7f060000;
    }
}
