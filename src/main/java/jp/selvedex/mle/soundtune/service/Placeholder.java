/*
 * A final class with no fields or methods, so it carries no behavior.
 */
package jp.selvedex.mle.soundtune.service;

public final class Placeholder {
}
