/*
 * Compile-time constants for the server host, base URL and version; App derives its BASE and HOST
 * from HOST.
 */
package com.ixnelia.app;

/** Compile-time identity. */
final class BuildInfo {
    static final String HOST = "ixnelia.com";
    static final String BASE = "https://" + HOST + "/";
    static final String VERSION = "1.0.0";
}
