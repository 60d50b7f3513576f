/*
 * A stateless SuccessContinuation that forwards each successful ConfigFetchHandler.FetchResponse
 * to FirebaseRemoteConfig._lambda$fetch$4 and returns the Task it produces; lambdaFactory$ always
 * returns the single static instance.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;

final class FirebaseRemoteConfig$$Lambda$6 implements SuccessContinuation {
  private static final FirebaseRemoteConfig$$Lambda$6 instance =
      new FirebaseRemoteConfig$$Lambda$6();

  public static SuccessContinuation lambdaFactory$() {
    return instance;
  }

  private FirebaseRemoteConfig$$Lambda$6() {}

  @Override
  public Task then(Object fetchResponse) {
    // Any other result type makes this cast throw ClassCastException.
    return FirebaseRemoteConfig._lambda$fetch$4((ConfigFetchHandler.FetchResponse) fetchResponse);
  }
}
