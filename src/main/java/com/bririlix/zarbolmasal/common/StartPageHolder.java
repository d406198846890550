/*
 * Keeps the fallback screen class in a non-final static field.
 */
package com.bririlix.zarbolmasal.common;

import com.bririlix.zarbolmasal.StartPage;

// The screen AppHelper opens when a push has no URL
public class StartPageHolder {
    public static Class<?> startPage = StartPage.class;
}
