/*
 * A process-wide counter, starting again from 1 in each new process.
 */
package com.syriVan;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on every call, for PendingIntents that differ only in their extras.
 */
public final class RequestCodes {
  private static final AtomicInteger last = new AtomicInteger();

  private RequestCodes() {
  }

  public static int next() {
    // After Integer.MAX_VALUE the atomic increment wraps round to negative codes.
    return last.incrementAndGet();
  }
}
