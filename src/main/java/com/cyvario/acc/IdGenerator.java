/*
 * Counts up from one in a shared atomic counter, so calls from any thread always get distinct
 * codes.
 */
package com.cyvario.acc;

import java.util.concurrent.atomic.AtomicInteger;

//Hands out request codes, a new one each call, so no two PendingIntents of the app match.
public class IdGenerator {
  private static final AtomicInteger last = new AtomicInteger();

  public static int next() {
    return last.incrementAndGet();
  }
}
