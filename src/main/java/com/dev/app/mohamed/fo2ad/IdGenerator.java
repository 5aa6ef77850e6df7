/*
 * Counts up from 1 for each process run; the atomic increment gives concurrent callers distinct
 * values.
 */
package com.dev.app.mohamed.fo2ad;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique request codes, so that pending intents with different extras stay apart.
 */
public final class IdGenerator {

  private static final AtomicInteger last = new AtomicInteger();

  private IdGenerator() {
  }

  public static int next() {
    return last.incrementAndGet();
  }
}
