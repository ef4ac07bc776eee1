package me.twig.twigme;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubs.TwigmeStubServer;

/**
 * Runs the stub server of stubs/ on the port that Constants.URL_HOST names, for each test.
 */
public abstract class StubServerTest {

    protected TwigmeStubServer server;

    @Before
    public void startServer() throws Exception {
        server = TwigmeStubServer.start(8089, Paths.get("stubs/twigme-data.json"), Paths.get("target/stub-uploads"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds; requests run on their own threads meanwhile.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    protected long count(String request) {
        return server.requests().stream().filter(r -> r.startsWith(request)).count();
    }
}
