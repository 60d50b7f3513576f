/*
 * Declares the single id accessor that each database record class here implements.
 */
package jp.selvedex.mle.soundtune.database;

public interface Identifiable
{
    public long getId();
}
