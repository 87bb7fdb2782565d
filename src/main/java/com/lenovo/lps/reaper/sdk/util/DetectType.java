/*
 * Two probe kinds, used by name; Domain marks an unresolvable host.
 */
package com.lenovo.lps.reaper.sdk.util;

/**
 * What a NetworkDetectTask probes; the name is the detect event's action.
 */
public enum DetectType {
    Domain, Http
}
