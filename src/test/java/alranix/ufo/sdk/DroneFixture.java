package alranix.ufo.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import drone.DroneStandIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The drone stand-in on 127.0.0.1 for the tests, with what it printed. */
public final class DroneFixture {
    /**
     * Shared by all tests. Each test clears it first, so said() sees only its own lines.
     */
    private static final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private static DroneStandIn drone;

    public static void start() throws IOException {
        // Set first, so the host property already names the loopback address when a test connects.
        System.setProperty("ufo.host", "127.0.0.1");
        // Autoflush puts each printed line into the output at once, where said() can see it.
        drone = new DroneStandIn("127.0.0.1", new PrintStream(output, true));
    }

    public static void stop() throws IOException {
        drone.close();
    }

    public static void command(String line) throws IOException {
        drone.command(line);
    }

    public static void clearOutput() {
        output.reset();
    }

    public static boolean said(String text) {
        return output.toString().contains(text);
    }

    public static String output() {
        return output.toString();
    }

    /** Runs the main looper, its clock in step with real time, until the condition holds, for up to 15 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            // Each round moves the looper's clock 20 ms and then sleeps 20 ms. Posted delays such
            // as the 50 ms send interval come due while network threads run in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // Reached only after 15 s without the condition. This throws.
        fail("timed out waiting for " + what);
    }

    /** Lets the given time pass on the main looper. */
    public static void pass(long millis) {
        // Measured in real time, while the looper keeps being run.
        long end = System.currentTimeMillis() + millis;
        waitFor("time to pass", () -> System.currentTimeMillis() >= end);
    }
}
