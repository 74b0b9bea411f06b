import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;

public class AudioPlayerTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        // The event thread and the emulator's record stores exist once the MIDlet runs.
        MidletHost.start();
    }

    /** Records the order in which the event thread reads the sound item of each source. */
    static final class Probe extends MenuScreen {
        static final List<Integer> seen = new ArrayList<Integer>();
        static final List<Thread> threads = new ArrayList<Thread>();
        final int tag;

        Probe(int tag) {
            super("probe", -1);
            this.tag = tag;
        }

        public int getItemValue(int index) {
            synchronized (seen) {
                seen.add(tag);
                threads.add(Thread.currentThread());
            }
            // 0 turns the sound off: command 2 then does nothing else.
            return 0;
        }
    }

    @Test
    public void eventsReachTheControllerInPostOrderOnOneThread() throws Exception {
        final int n = 30;
        Probe[] probes = new Probe[n];
        for (int i = 0; i < n; i++) {
            probes[i] = new Probe(i);
        }
        for (int i = 0; i < n; i++) {
            // All 30 events are posted from the test thread before any is checked, so the recorded
            // order shows whether post order is kept.
            AudioPlayer.postEvent(2, probes[i]);
        }
        MidletHost.waitFor("all events", 10000, new MidletHost.Condition() {
            public boolean holds() {
                synchronized (Probe.seen) {
                    return Probe.seen.size() >= n;
                }
            }
        });
        synchronized (Probe.seen) {
            for (int i = 0; i < n; i++) {
                assertEquals(Integer.valueOf(i), Probe.seen.get(i));
                // Every read must come from the same thread as the first one.
                assertEquals(Probe.threads.get(0), Probe.threads.get(i));
            }
            // Exactly n reads: no event was handled twice.
            assertEquals(n, Probe.seen.size());
        }
    }
}
