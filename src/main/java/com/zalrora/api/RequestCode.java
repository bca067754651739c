/*
 * Tag handed back with each Volley reply to tell requests apart.
 */
package com.zalrora.api;

public enum RequestCode {
    ChatUserID
}
