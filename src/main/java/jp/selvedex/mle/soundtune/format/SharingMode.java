/*
 * Three sharing modes; declaration order fixes each constant's ordinal.
 */
package jp.selvedex.mle.soundtune.format;

public enum SharingMode {
    DEV,
    MULTI_SHARING,
    SINGLE_SHARING
}
