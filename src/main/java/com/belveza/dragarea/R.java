package com.belveza.dragarea;

public final class R {

    public static final class drawable {
        public static final int icon = 2130837665;
    }

    public static final class layout {
        public static final int main = 2130903111;
    }

    public static final class string {
        public static final int app_name = 2131492893;
    }
}
