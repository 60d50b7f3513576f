/*
 * Enumerates unit installation types, each with an integer value, and resolves integer values back
 * to constants with NONE as the fallback.
 */
package jp.selvedex.mle.soundtune.model;

import androidx.annotation.NonNull;

public enum InstallationType {
  NONE(-1),
  GENERAL(0),  // 一般的なユニット
  CARROZZERIA(1),
  ;
  private final int value;
  InstallationType(int value) { this.value = value; }
  public int getValue() { return value; }
  @NonNull
  public static InstallationType fromValue(int value) {
    InstallationType type = null;
    for (InstallationType t : InstallationType.values()) {
      if (t.getValue() == value) type = t;
    }
    if (type == null) type = NONE;
    return type;
  }
}
