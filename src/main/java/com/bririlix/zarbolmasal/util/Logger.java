/*
 * Static logging entry points taking either an event name or a tag and message, callable without
 * any instance.
 */
package com.bririlix.zarbolmasal.util;

// Logging hooks; all of them do nothing.
public class Logger {


    public static void logEvent(String eventName){
    }

    public static void logDebug(String tag, String msg){
    }

    public static void logInfo(String tag, String msg){
    }

    public static void logWarning(String tag, String msg){
    }
}
