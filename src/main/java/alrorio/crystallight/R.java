package alrorio.crystallight;

/** Автоматически сгенерированный класс. Не модифицируйте! */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int alert_dialog_icon=0x7f020000;
        public static final int error_dialog_icon=0x7f020001;
        public static final int help=0x7f020002;
        public static final int icon=0x7f020003;
        public static final int pause=0x7f020004;
        public static final int resume=0x7f020005;
        public static final int saveandexit=0x7f020006;
        public static final int scale_off=0x7f020007;
        public static final int scale_on=0x7f020008;
        public static final int soundoff=0x7f020009;
        public static final int soundon=0x7f02000a;
    }
    public static final class id {
        public static final int profilename_edit=0x7f070001;
        public static final int profilename_view=0x7f070000;
    }
    public static final class layout {
        public static final int alert_dialog_text_entry=0x7f030000;
    }
    public static final class raw {
        public static final int b_puddle=0x7f040000;
        public static final int b_tower=0x7f040001;
        public static final int b_vortex=0x7f040002;
        public static final int cg_ding1=0x7f040003;
        public static final int cg_ding2=0x7f040004;
        public static final int dmg_fire=0x7f040005;
        public static final int drop=0x7f040006;
        public static final int expl1=0x7f040007;
        public static final int expl2=0x7f040008;
        public static final int hit1=0x7f040009;
        public static final int hit2=0x7f04000a;
        public static final int hit3=0x7f04000b;
        public static final int kr_enchant=0x7f04000c;
        public static final int kr_mix=0x7f04000d;
        public static final int kr_plug=0x7f04000e;
        public static final int kr_select=0x7f04000f;
        public static final int map_bclick=0x7f040010;
        public static final int menu_arrival=0x7f040011;
        public static final int menu_btnclick=0x7f040012;
        public static final int menu_roll=0x7f040013;
        public static final int menu_short_fly=0x7f040014;
        public static final int otb_defeat=0x7f040015;
        public static final int otb_victory=0x7f040016;
        public static final int shd_click1=0x7f040017;
        public static final int shd_click2=0x7f040018;
        public static final int shd_dec=0x7f040019;
        public static final int thunder=0x7f04001a;
        public static final int wave_force=0x7f04001b;
        public static final int wave_next=0x7f04001c;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int menu_pause=0x7f050002;
        public static final int menu_resume=0x7f050003;
        public static final int menu_stop=0x7f050001;
    }
    public static final class style {
        public static final int Theme_NoBackground=0x7f060000;
    }
}
