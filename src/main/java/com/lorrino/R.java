package com.lorrino;

public final class R {
    public static final class attr {
        public static final int centered = 2130771970;
        /**  The padding around the titles. 
         */
        public static final int clipPadding = 2130772338;
        /**  Defines the delay before the fade starts in milliseconds. 
         */
        public static final int fadeDelay = 2130772365;
        /**  Defines how long the fade should last in milliseconds. 
         */
        public static final int fadeLength = 2130772366;
        /**  Whether to fade out the underline when idle. 
         */
        public static final int fades = 2130772364;
        public static final int fillColor = 2130772062;
        /**  Color for the footer line. 
         */
        public static final int footerColor = 2130772339;
        /**  Height of the footer indicator in pixels. 
         */
        public static final int footerIndicatorHeight = 2130772342;
        /**  Line style for the footer indicator. 
         */
        public static final int footerIndicatorStyle = 2130772341;
        /**  Padding between the underline and the footer indicator in pixels. 
         */
        public static final int footerIndicatorUnderlinePadding = 2130772343;
        /**  Height of the footer line in pixels. 
         */
        public static final int footerLineHeight = 2130772340;
        /**  Padding in pixels between the bottom of the View and the footer line/indicator. 
         */
        public static final int footerPadding = 2130772344;
        /**  Position of the line with respect to the titles. 
         */
        public static final int linePosition = 2130772345;
        /**  Style for the selected title. 
         */
        public static final int selectedBold = 2130772346;
        public static final int selectedColor = 2130771995;
        /**  Padding between titles. 
         */
        public static final int titlePadding = 2130772347;
        /**  Padding between the top of the view and the text. 
         */
        public static final int topPadding = 2130772348;
        public static final int pageColor = 2130772063;
        public static final int radius = 2130772064;
        public static final int snap = 2130772065;
        public static final int strokeColor = 2130772066;
        public static final int strokeWidth = 2130771996;
        public static final int unselectedColor = 2130771998;
        public static final int lineWidth = 2130772113;
        public static final int gapWidth = 2130772114;
        public static final int vpiLinePageIndicatorStyle = 2130772374;
        public static final int vpiCirclePageIndicatorStyle = 2130772372;
        public static final int vpiIconPageIndicatorStyle = 2130772373;
        public static final int vpiTitlePageIndicatorStyle = 2130772375;
        public static final int vpiTabPageIndicatorStyle = 2130772376;
        public static final int vpiUnderlinePageIndicatorStyle = 2130772377;
    }
    public static final class bool {
        public static final int default_circle_indicator_centered = 2131296265;
        public static final int default_circle_indicator_snap = 2131296266;
        public static final int default_line_indicator_centered = 2131296267;
        public static final int default_title_indicator_selected_bold = 2131296268;
        public static final int default_underline_indicator_fades = 2131296269;
    }
    public static final class color {
        public static final int default_circle_indicator_fill_color = 2131623988;
        public static final int default_circle_indicator_page_color = 2131623989;
        public static final int default_circle_indicator_stroke_color = 2131623990;
        public static final int default_line_indicator_selected_color = 2131623991;
        public static final int default_line_indicator_unselected_color = 2131623992;
        public static final int default_title_indicator_footer_color = 2131623993;
        public static final int default_title_indicator_selected_color = 2131623994;
        public static final int default_title_indicator_text_color = 2131623995;
        public static final int default_underline_indicator_selected_color = 2131623996;
        public static final int vpi__background_holo_dark = 2131624080;
        public static final int vpi__background_holo_light = 2131624081;
        public static final int vpi__bright_foreground_disabled_holo_dark = 2131624082;
        public static final int vpi__bright_foreground_disabled_holo_light = 2131624083;
        public static final int vpi__bright_foreground_holo_dark = 2131624084;
        public static final int vpi__bright_foreground_holo_light = 2131624085;
        public static final int vpi__bright_foreground_inverse_holo_dark = 2131624086;
        public static final int vpi__bright_foreground_inverse_holo_light = 2131624087;
        public static final int vpi__dark_theme = 2131624107;
        public static final int vpi__light_theme = 2131624108;
    }
    public static final class dimen {
        public static final int default_circle_indicator_radius = 2131361905;
        public static final int default_circle_indicator_stroke_width = 2131361906;
        public static final int default_line_indicator_gap_width = 2131361907;
        public static final int default_line_indicator_line_width = 2131361908;
        public static final int default_line_indicator_stroke_width = 2131361909;
        public static final int default_title_indicator_clip_padding = 2131361910;
        public static final int default_title_indicator_footer_indicator_height = 2131361911;
        public static final int default_title_indicator_footer_indicator_underline_padding = 2131361912;
        public static final int default_title_indicator_footer_line_height = 2131361913;
        public static final int default_title_indicator_footer_padding = 2131361914;
        public static final int default_title_indicator_text_size = 2131361915;
        public static final int default_title_indicator_title_padding = 2131361916;
        public static final int default_title_indicator_top_padding = 2131361917;
    }
    public static final class drawable {
        public static final int li_item_favorite = 2130837886;
        public static final int ic_close = 2130837705;
        public static final int ic_mail = 2130837803;
        public static final int vpi__tab_indicator = 2130837968;
        public static final int vpi__tab_selected_focused_holo = 2130837969;
        public static final int vpi__tab_selected_holo = 2130837970;
        public static final int vpi__tab_selected_pressed_holo = 2130837971;
        public static final int vpi__tab_unselected_focused_holo = 2130837972;
        public static final int vpi__tab_unselected_holo = 2130837973;
        public static final int vpi__tab_unselected_pressed_holo = 2130837974;
    }
    public static final class id {
        public static final int ic_close = 2131689716;
        public static final int txt_faq_title = 2131689717;
        public static final int ic_mail = 2131689718;
        public static final int listView = 2131689719;
        public static final int txt_faq_header_title = 2131689751;
        public static final int txt_faq_header_description = 2131689752;
        public static final int lt_whole_item = 2131689753;
        public static final int v_divider = 2131689754;
        public static final int lt_item = 2131689755;
        public static final int txt_item_title = 2131689756;
        public static final int txt_item_description = 2131689757;
        public static final int triangle = 2131689551;
        public static final int underline = 2131689552;
        public static final int top = 2131689522;
        public static final int bottom = 2131689513;
        public static final int none = 2131689501;
        public static final int et_search = 2131689750;
        public static final int lt_search = 2131689749;
        public static final int progressBar = 2131689676;
        public static final int lt_action_bar = 2131689715;
    }
    public static final class integer {
        public static final int default_circle_indicator_orientation = 2131492870;
        public static final int default_title_indicator_footer_indicator_style = 2131492871;
        public static final int default_title_indicator_line_position = 2131492872;
        public static final int default_underline_indicator_fade_delay = 2131492873;
        public static final int default_underline_indicator_fade_length = 2131492874;
    }
    public static final class layout {
        public static final int faq_dlg = 2130903102;
        public static final int li_header = 2130903117;
        public static final int li_item_faq = 2130903118;
    }

    public static final class style {
        public static final int DialogTheme = 2131427520;
        public static final int TextAppearance_TabPageIndicator = 2131427587;
        public static final int Theme_PageIndicatorDefaults = 2131427610;
        public static final int Widget = 2131427617;
        public static final int Widget_IconPageIndicator = 2131427694;
        public static final int Widget_TabPageIndicator = 2131427714;
    }
    public static final class string {
        public static final int app_name  = 2131230830;
    }
    public static final class styleable {
        public static final int[] CirclePageIndicator = {0x010100c4, 0x010100d4, 0x7f010002, 0x7f01001c, 0x7f01005e, 0x7f01005f, 0x7f010060, 0x7f010061, 0x7f010062};
        public static final int CirclePageIndicator_android_background = 1;
        public static final int CirclePageIndicator_android_orientation = 0;
        public static final int CirclePageIndicator_centered = 2;
        public static final int CirclePageIndicator_fillColor = 4;
        public static final int CirclePageIndicator_pageColor = 5;
        public static final int CirclePageIndicator_radius = 6;
        public static final int CirclePageIndicator_snap = 7;
        public static final int CirclePageIndicator_strokeColor = 8;
        public static final int CirclePageIndicator_strokeWidth = 3;
        public static final int[] LinePageIndicator = {0x010100d4, 0x7f010002, 0x7f01001b, 0x7f01001c, 0x7f01001e, 0x7f010091, 0x7f010092};
        public static final int LinePageIndicator_android_background = 0;
        public static final int LinePageIndicator_centered = 1;
        public static final int LinePageIndicator_gapWidth = 6;
        public static final int LinePageIndicator_lineWidth = 5;
        public static final int LinePageIndicator_selectedColor = 2;
        public static final int LinePageIndicator_strokeWidth = 3;
        public static final int LinePageIndicator_unselectedColor = 4;
        public static final int[] TitlePageIndicator = {0x01010095, 0x01010098, 0x010100d4, 0x7f01001b, 0x7f010172, 0x7f010173, 0x7f010174, 0x7f010175, 0x7f010176, 0x7f010177, 0x7f010178, 0x7f010179, 0x7f01017a, 0x7f01017b, 0x7f01017c};
        public static final int TitlePageIndicator_android_background = 2;
        public static final int TitlePageIndicator_android_textColor = 1;
        public static final int TitlePageIndicator_android_textSize = 0;
        public static final int TitlePageIndicator_clipPadding = 4;
        public static final int TitlePageIndicator_footerColor = 5;
        public static final int TitlePageIndicator_footerIndicatorHeight = 8;
        public static final int TitlePageIndicator_footerIndicatorStyle = 7;
        public static final int TitlePageIndicator_footerIndicatorUnderlinePadding = 9;
        public static final int TitlePageIndicator_footerLineHeight = 6;
        public static final int TitlePageIndicator_footerPadding = 10;
        public static final int TitlePageIndicator_linePosition = 11;
        public static final int TitlePageIndicator_selectedBold = 12;
        public static final int TitlePageIndicator_selectedColor = 3;
        public static final int TitlePageIndicator_titlePadding = 13;
        public static final int TitlePageIndicator_topPadding = 14;
        public static final int[] UnderlinePageIndicator = {0x010100d4, 0x7f01001b, 0x7f01018c, 0x7f01018d, 0x7f01018e};
        public static final int UnderlinePageIndicator_android_background = 0;
        public static final int UnderlinePageIndicator_fadeDelay = 3;
        public static final int UnderlinePageIndicator_fadeLength = 4;
        public static final int UnderlinePageIndicator_fades = 2;
        public static final int UnderlinePageIndicator_selectedColor = 1;
        public static final int[] ViewPagerIndicator = {0x7f010194, 0x7f010195, 0x7f010196, 0x7f010197, 0x7f010198, 0x7f010199};
        public static final int ViewPagerIndicator_vpiCirclePageIndicatorStyle = 0;
        public static final int ViewPagerIndicator_vpiIconPageIndicatorStyle = 1;
        public static final int ViewPagerIndicator_vpiLinePageIndicatorStyle = 2;
        public static final int ViewPagerIndicator_vpiTabPageIndicatorStyle = 4;
        public static final int ViewPagerIndicator_vpiTitlePageIndicatorStyle = 3;
        public static final int ViewPagerIndicator_vpiUnderlinePageIndicatorStyle = 5;
    }
}
