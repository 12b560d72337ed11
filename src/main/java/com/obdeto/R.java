package com.obdeto;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131099713;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_back = 2131230837;
        public static int ic_camera = 2131230844;
        public static int ic_gallery = 2131230845;
        public static int ic_history = 2131230846;
        public static int ic_launcher_foreground = 2131230847;
        public static int ic_mark = 2131230848;
        public static int ic_mic = 2131230849;
        public static int ic_paperclip = 2131230850;
        public static int ic_send = 2131230851;
        public static int ic_stop = 2131230852;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
    }

    public static final class string {
        private string() {}

        public static int accessibility_disclosure_body = 2131623963;
        public static int accessibility_disclosure_title = 2131623964;
        public static int accessibility_service_description = 2131623965;
        public static int app_name = 2131623967;
    }

    public static final class xml {
        private xml() {}

        public static int accessibility_service_config = 2131820544;
        public static int file_paths = 2131820545;
    }
}
