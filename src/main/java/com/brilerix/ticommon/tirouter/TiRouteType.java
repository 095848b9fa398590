package com.brilerix.ticommon.tirouter;

/**
 * Chooses which server entry a router uses: picked by the From header, by the To header, at
 * random, or always the first entry.
 */
public enum TiRouteType {
    Default,
    From,
    To,
    Random,
}
