package com.zalrora.utils;

public class constants {
    // Set from the login response.
    public static int RestaurantID;
    public static String RestaurantLogo = "";

    public static final String ACTION_NEW_ORDER = "com.zalrora.NEW_ORDER";
    public static final String ACTION_CHAT_USER = "com.zalrora.CHAT_USER";
    public static final String ACTION_CHAT_HOME = "com.zalrora.CHAT_HOME";

    // HttpHelper method word of the chat photo upload (HttpHelper matches "POST"/"GET" with contains).
    public static final String POST_IMAGE = "MULTIPART";

    public static final String getCustomerDetailByQRCode = "http://backend.example/RestaurantAPI.asmx/getCustomerDetailByQRCode";
    public static final String earnStamp = "http://backend.example/RestaurantAPI.asmx/earnStamp";
    public static final String stampRedeem = "http://backend.example/RestaurantAPI.asmx/stampRedeem";

    // The ordinal is the chatType the server sends and receives.
    public enum CHAT_MSG_TYPE {
        TEXT, IMAGE
    }
}
