package ru.selletix.utils;

public final class R {
    
    private R() {
    }
    
    public static final class drawable {
        
        public static final int close_button = 2130968576;
        
        public static final int ic_close_black_36dp = 2130968598;
        
        private drawable() {
        }
    }
    
    public static final class string {
        
        public static final int app_name = 2131296256;
        
        private string() {
        }
    }
}
