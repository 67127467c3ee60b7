package com.obnomex.p4p.core;

/**
 * Registry of the app's sessions; App keeps one, created on first use.
 */
public class P4PSessionRegistry {
}
