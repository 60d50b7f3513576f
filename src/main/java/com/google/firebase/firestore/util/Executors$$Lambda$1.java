package com.google.firebase.firestore.util;

import java.util.concurrent.Executor;

/** An executor that executes tasks immediately on the calling thread. */
final class Executors$$Lambda$1 implements Executor {

  /**
   * Stateless, so one shared instance serves every caller; no per-call allocation is needed.
   */
  private static final Executors$$Lambda$1 instance = new Executors$$Lambda$1();

  public static Executor lambdaFactory$() {
    return instance;
  }

  private Executors$$Lambda$1() {}

  @Override
  public void execute(Runnable r) {
    r.run();
  }
}
