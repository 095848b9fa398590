package com.brilerix.im.util;

/**
 * The enum is package-private, so it is usable only within com.brilerix.im.util.
 */
enum PermissionStatus {
    GRANTED,
    DENIED,
    NOT_FOUND
}
