/*
 * Names the two modes an app can run in: foreground or background.
 */
package com.dranotia.android;

public enum AppMode {
    FOREGROUND,
    BACKGROUND
}
