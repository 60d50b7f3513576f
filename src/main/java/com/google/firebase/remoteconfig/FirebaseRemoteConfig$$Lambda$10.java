/*
 * A stateless SuccessContinuation that passes each successful ConfigContainer result to
 * FirebaseRemoteConfig._lambda$setDefaultsWithStringsMapAsync$8 and returns that Task;
 * lambdaFactory$ always hands out one shared instance.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.internal.ConfigContainer;

final class FirebaseRemoteConfig$$Lambda$10 implements SuccessContinuation {
  private static final FirebaseRemoteConfig$$Lambda$10 instance =
      new FirebaseRemoteConfig$$Lambda$10();

  public static SuccessContinuation lambdaFactory$() {
    return instance;
  }

  private FirebaseRemoteConfig$$Lambda$10() {}

  @Override
  public Task then(Object configContainer) {
    // The cast throws ClassCastException if the preceding task yields anything but a
    // ConfigContainer.
    return FirebaseRemoteConfig._lambda$setDefaultsWithStringsMapAsync$8(
        (ConfigContainer) configContainer);
  }
}
