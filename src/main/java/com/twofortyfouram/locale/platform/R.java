package com.twofortyfouram.locale.platform;

public final class R {

    public static final class drawable {
        public static final int twofortyfouram_locale_ic_menu_dontsave = 2130837706;
        public static final int twofortyfouram_locale_ic_menu_help = 2130837707;
        public static final int twofortyfouram_locale_ic_menu_save = 2130837708;
    }

    public static final class id {
        public static final int twofortyfouram_locale_menu_dontsave = 2131296292;
        public static final int twofortyfouram_locale_menu_help = 2131296293;
        public static final int twofortyfouram_locale_menu_save = 2131296294;
    }

    public static final class integer {
        public static final int twofortyfouram_locale_maximum_blurb_length = 2131427333;
    }

    public static final class menu {
        public static final int twofortyfouram_locale_help_save_dontsave = 2131623945;
    }

    public static final class string {
        public static final int twofortyfouram_locale_application_not_available = 2131493248;
        public static final int twofortyfouram_locale_breadcrumb_format = 2131493249;
        public static final int twofortyfouram_locale_breadcrumb_separator = 2131493250;
        public static final int twofortyfouram_locale_marketactivity_dialog_button_search = 2131493251;
        public static final int twofortyfouram_locale_marketactivity_dialog_message = 2131493252;
        public static final int twofortyfouram_locale_marketactivity_dialog_title = 2131493253;
        public static final int twofortyfouram_locale_menu_dontsave = 2131493254;
        public static final int twofortyfouram_locale_menu_help = 2131493255;
        public static final int twofortyfouram_locale_menu_save = 2131493256;
    }

    public static final class style {
        public static final int Theme_Locale_Dark = 2131558449;
        public static final int Theme_Locale_Dialog = 2131558450;
        public static final int Theme_Locale_Light = 2131558451;
    }
}
