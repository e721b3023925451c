/*
 * Checks what the code expects of AccountRunnable: it calls its login listener exactly once and
 * cancels the future it was given, either once the receive flag is set or on its fiftieth run
 * without the flag. The first test drives it on a real scheduler. The second calls run directly
 * against a FutureTask that is never executed, so only the runnable's own cancel can change that
 * future's state.
 */
package com.brilavan.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AccountRunnableTest {

    @Test
    public void channelFlagFiresOnResultOnceAndCancelsTheSchedule() throws Exception {
        AtomicInteger results = new AtomicInteger();
        AccountRunnable runnable = new AccountRunnable();
        // The listener only counts calls, so an exact count of one would catch a second call.
        runnable.setLoginListener(results::incrementAndGet);
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        try {
            // With zero initial delay, runs may happen before the flag is set below; the test only
            // needs the flag to be seen on some later run.
            ScheduledFuture<?> future = executor.scheduleAtFixedRate(runnable, 0, 10, TimeUnit.MILLISECONDS);
            runnable.setFuture(future);
            runnable.setReceiveMMCChanel(true);
            try {
                // A periodic future never completes normally, so get returns only through
                // cancellation; the five-second bound turns a runnable that never cancels into a
                // TimeoutException that fails the test.
                future.get(5, TimeUnit.SECONDS);
            } catch (CancellationException expected) {
                // the runnable cancelled its own schedule
            }
            // Lets a run already in progress finish, so a late second listener call would still
            // show in the count.
            Thread.sleep(50);
            assertTrue(future.isCancelled());
            assertEquals(1, results.get());
        } finally {
            executor.shutdownNow();
        }
    }

    @Test
    public void withoutTheFlagItGivesUpOnTheFiftiethRun() {
        AtomicInteger results = new AtomicInteger();
        // The task is never executed; it only records whether cancel was called.
        FutureTask<Void> future = new FutureTask<>(() -> null);
        AccountRunnable runnable = new AccountRunnable();
        runnable.setLoginListener(results::incrementAndGet);
        runnable.setFuture(future);
        // Forty-nine runs without the flag must leave the listener untouched and the future live,
        // which puts the cut-off exactly at the fiftieth run.
        for (int i = 0; i < 49; i++) {
            runnable.run();
        }
        assertEquals(0, results.get());
        assertFalse(future.isCancelled());
        runnable.run();
        assertEquals(1, results.get());
        assertTrue(future.isCancelled());
    }
}
