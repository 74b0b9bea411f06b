/*
 * Runs the game as a MIDlet: the first startApp creates the canvas, records the screen size,
 * builds the controller and starts three threads: the canvas frame loop, the event loop in run,
 * and a one-shot thread for lifecycle event 1. Screens queue commands with postEvent, and run
 * hands them to the controller on its own thread in posting order. The running flag ends both
 * loops; destroyApp clears it, then wakes the queue so a waiting run returns.
 */
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AudioPlayer extends MIDlet implements Runnable {

    public static GameCanvas canvas;
    /**
     * Volatile because the frame loop, the key handlers and the event thread read it while others
     * replace it.
     */
    public static volatile BaseScreen currentScreen;

    static volatile boolean running;
    private static AudioPlayer midlet;
    private static GameController controller;
    // Pending events, each an Object[] {Integer cmd, source}.
    private static final Vector events = new Vector();

    /**
     * With no canvas yet only the field changes; a null screen clears both soft-key labels but
     * leaves labelMode as it was.
     */
    static void setScreen(BaseScreen screen) {
        currentScreen = screen;
        if (canvas == null) {
            return;
        }
        if (screen == null) {
            canvas.showLabel(null, 0);
            canvas.showLabel(null, 1);
            return;
        }
        canvas.showLabel(screen.labels[0], 0);
        canvas.showLabel(screen.labels[1], 1);
        canvas.labelMode = screen.mode;
    }

    static BaseScreen getScreen() {
        return currentScreen;
    }

    static void postEvent(int cmd, Object src) {
        synchronized (events) {
            events.addElement(new Object[] {new Integer(cmd), src});
            events.notify();
        }
    }

    /**
     * The event thread: hands the events to the controller one at a time, in the order posted.
     */
    public void run() {
        while (running) {
            Object[] event;
            synchronized (events) {
                // Loops because wait may also end through an interrupt; testing running here lets
                // destroyApp's notify end the thread.
                while (running && events.isEmpty()) {
                    try {
                        events.wait();
                    } catch (InterruptedException ignored) {}
                }
                if (!running) {
                    return;
                }
                event = (Object[])events.elementAt(0);
                events.removeElementAt(0);
            }
            // Called after the lock is released, so other threads can keep posting while a command
            // runs.
            controller.onCommand(((Integer)event[0]).intValue(), event[1]);
        }
    }

    /**
     * Record 1 of the record store with that name; throws when the store or the record is absent.
     */
    static byte[] readRecord(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    static void writeRecord(byte[] data, String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // addRecord on an empty store creates record 1, which readRecord reads; later writes
            // overwrite it, so each store holds one record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    static void deleteRecord(String name) {
        try {
            // A store that does not exist makes deleteRecordStore throw, and that is ignored.
            RecordStore.deleteRecordStore(name);
        } catch (Exception ignored) {}
    }

    static void quit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    protected void startApp() {
        // A later startApp, such as after pauseApp, only sends lifecycle event 3.
        if (midlet != null) {
            controller.onLifecycleEvent(3);
            return;
        }
        midlet = this;
        canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        // GameController and BattleScene copy the size into static finals when first touched.
        BaseScreen.screenWidth = canvas.getWidth();
        BaseScreen.screenHeight = canvas.getHeight();
        controller = new GameController();
        // Set before the threads start, otherwise both loops would exit at once.
        running = true;
        new Thread(canvas).start();
        new Thread(this).start();
        // Blocks until the prompts and the splash screens are over.
        new Thread() {
            public void run() {
                controller.onLifecycleEvent(1);
            }
        }.start();
    }

    protected void pauseApp() {
        controller.onLifecycleEvent(2);
    }

    protected void destroyApp(boolean unconditional) {
        // controller is still null if the MIDlet is destroyed before its first startApp.
        if (controller != null) {
            controller.onLifecycleEvent(4);
        }
        running = false;
        synchronized (events) {
            events.notify();
        }
    }
}
