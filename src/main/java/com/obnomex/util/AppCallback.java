package com.obnomex.util;

/**
 * Told about the app's launch info once it is known (AppUtil.LaunchInfo).
 */
interface AppCallback {
}
