/*
 * A stateless SuccessContinuation that forwards each successful ConfigFetchHandler.FetchResponse
 * to FirebaseRemoteConfig._lambda$fetch$5 and returns that Task, reusing one static instance from
 * lambdaFactory$.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;

final class FirebaseRemoteConfig$$Lambda$7 implements SuccessContinuation {
  private static final FirebaseRemoteConfig$$Lambda$7 instance =
      new FirebaseRemoteConfig$$Lambda$7();

  public static SuccessContinuation lambdaFactory$() {
    return instance;
  }

  private FirebaseRemoteConfig$$Lambda$7() {}

  @Override
  public Task then(Object fetchResponse) {
    // A result that is not a FetchResponse fails here with ClassCastException.
    return FirebaseRemoteConfig._lambda$fetch$5((ConfigFetchHandler.FetchResponse) fetchResponse);
  }
}
