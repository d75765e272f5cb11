package ru.garnotra.pressure;

public final class R {
    private R() {}
    public static final class drawable { private drawable() {}
        public static int ic_launcher = 2131165292; }
    public static final class string { private string() {}
        public static int app_name = 2131492892; }
    public static final class style { private style() {}
        public static int AppTheme = 2131558405;
        public static int BaseTheme = 2131558562; }
    public static final class xml { private xml() {}
        public static int data_extraction_rules = 2131689472; }
}
