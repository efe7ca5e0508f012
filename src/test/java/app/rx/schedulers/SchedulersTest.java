package app.rx.schedulers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import io.reactivex.rxjava3.core.Completable;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SchedulersTest {
    // Backup, restore and Drive transfers subscribe on this scheduler: each runs off the main thread,
    // and more blocking jobs than there are cores run at once (the sync's parallel transfers).
    @Test
    public void backgroundWorkRunsOffMainThreadAndInParallel() throws Exception {
        int jobs = Runtime.getRuntime().availableProcessors() + 1;
        CountDownLatch allRunning = new CountDownLatch(jobs);
        AtomicBoolean ranOnMain = new AtomicBoolean();
        for (int i = 0; i < jobs; i++) {
            Completable.fromAction(() -> {
                if (Looper.getMainLooper().isCurrentThread()) {
                    ranOnMain.set(true);
                }
                allRunning.countDown();
                allRunning.await();
            }).subscribeOn(Schedulers.getScheduler()).subscribe();
        }
        assertTrue(allRunning.await(10, TimeUnit.SECONDS));
        assertFalse(ranOnMain.get());
    }
}
