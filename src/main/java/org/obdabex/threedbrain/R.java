package org.obdabex.threedbrain;

public final class R {
    public static final class array {
        public static final int countries_array=0x7f060000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int brainarea=0x7f070001;
        public static final int labelarea=0x7f070005;
        public static final int mycontent=0x7f070003;
        public static final int mycontent2=0x7f070004;
        public static final int mycontent3=0x7f070007;
        public static final int spinner=0x7f070002;
        public static final int spinner2=0x7f070006;
        public static final int tabhost=0x7f070000;
        public static final int text1=0x7f070008;
        public static final int text2=0x7f070009;
    }
    public static final class layout {
        public static final int list_view=0x7f030000;
        public static final int main=0x7f030001;
        public static final int searchresults=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int search_hint=0x7f050002;
        public static final int search_label=0x7f050001;
    }
    public static final class xml {
        public static final int searchable=0x7f040000;
    }
}
