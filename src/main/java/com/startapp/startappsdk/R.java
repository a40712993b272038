package com.startapp.startappsdk;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int io_start_info = 0x7f06005d;

        private drawable() {
        }
    }

    public static final class id {
        public static int io_start_banner_description = 0x7f070066;
        public static int io_start_banner_download = 0x7f070067;
        public static int io_start_banner_photo = 0x7f070068;
        public static int io_start_banner_rating = 0x7f070069;
        public static int io_start_banner_title = 0x7f07006a;

        public static int io_start_fullscreen_info = 0x7f07006b;
        public static int io_start_fullscreen_main = 0x7f07006c;

        public static int io_start_list3d_close = 0x7f07006d;
        public static int io_start_list3d_description = 0x7f07006e;
        public static int io_start_list3d_download = 0x7f07006f;
        public static int io_start_list3d_photo = 0x7f070070;
        public static int io_start_list3d_rating = 0x7f070071;
        public static int io_start_list3d_title = 0x7f070072;

        public static int io_start_navigation_bar = 0x7f070073;
        public static int io_start_navigation_bar_back = 0x7f070074;
        public static int io_start_navigation_bar_close = 0x7f070075;
        public static int io_start_navigation_bar_external = 0x7f070076;
        public static int io_start_navigation_bar_forward = 0x7f070077;
        public static int io_start_navigation_bar_progress = 0x7f070078;
        public static int io_start_navigation_bar_title = 0x7f070079;
        public static int io_start_navigation_bar_title_url = 0x7f07007a;

        public static int io_start_video_main = 0x7f07007b;
        public static int io_start_video_view = 0x7f07007c;

        private id() {
        }
    }
}
