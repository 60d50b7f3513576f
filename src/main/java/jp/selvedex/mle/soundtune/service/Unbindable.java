/*
 * A package-private contract with one method; SoundTuneServiceClient implements unbind() by ending
 * its binding.
 */
package jp.selvedex.mle.soundtune.service;

interface Unbindable {
void unbind();
}
