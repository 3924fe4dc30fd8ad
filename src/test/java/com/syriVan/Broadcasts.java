/*
 * Records local broadcasts of chosen actions and lets tests wait for them by running the
 * Robolectric main looper, where LocalBroadcastManager delivers them. Intents go into a
 * copy-on-write list, so the test thread can stream it while other threads' work leads to more
 * broadcasts. until is the shared polling loop: idle the looper, test the condition, sleep 10 ms,
 * and fail after ten seconds. await and has build on it, and InfoTaskTest uses until for callbacks
 * too.
 */
package com.syriVan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Records the local broadcasts of the given actions, and runs the main looper until one arrives. */
final class Broadcasts extends BroadcastReceiver {
  final List<Intent> received = new CopyOnWriteArrayList<>();

  Broadcasts(Context _context, String... _actions) {
    final IntentFilter filter = new IntentFilter();

    for (String action : _actions) {
      filter.addAction(action);
    }

    // An intent filter rejects an intent whose categories it does not list, so adding DEFAULT also
    // lets broadcasts that carry that category through.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(_context).registerReceiver(this, filter);
  }

  @Override
  public void onReceive(Context _context, Intent _intent) {
    received.add(_intent);
  }

  /** The first broadcast of the action, waiting up to ten seconds for it. */
  Intent await(String _action) {
    return await(intent -> _action.equals(intent.getAction()));
  }

  Intent await(Predicate<Intent> _match) {
    until(() -> received.stream().anyMatch(_match), () -> "no broadcast matched among " + received);
    // findFirst has a value here because until returns only after anyMatch has held.
    return received.stream().filter(_match).findFirst().get();
  }

  /** Runs the main looper until _done holds, ten seconds at most, then fails with _why. */
  static void until(BooleanSupplier _done, Supplier<String> _why) {
    final long end = System.currentTimeMillis() + 10000;

    while (true) {
      idle();

      if (_done.getAsBoolean()) {
        return;
      }

      // The condition is tested before the deadline, so a broadcast that arrives on the last pass
      // still counts.
      if (System.currentTimeMillis() > end) {
        fail(_why.get());
      }

      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        // Rethrowing as an AssertionError fails the test without adding InterruptedException to
        // every caller's signature.
        throw new AssertionError(e);
      }
    }
  }

  boolean has(String _action) {
    // Idles first, so broadcasts that are posted but not yet delivered are counted before
    // answering.
    idle();
    return received.stream().anyMatch(intent -> _action.equals(intent.getAction()));
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
