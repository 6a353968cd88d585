/*
 * Shared helpers that launch DubbingServer as a child java process and send the JVM's http and
 * https traffic to it through proxy properties, so the app's fixed URLs reach it without change.
 * The child's output goes to target/stubs.log; registro reads it from the offset saved in visto,
 * so each test sees only the requests made since its own iniciar. esperar and terminar let the
 * app's worker threads and the Robolectric main looper run until results arrive. principal and
 * elegir build on these, and principal calls iniciar itself.
 */
package es.norroza.dubbing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Starts the dubbing server's stand-in (stubs/DubbingServer.java) once per JVM, points the JVM's proxy settings at
 * it, and walks the app as a user would from its start screen.
 */
class Servidor {

    static final File LOG = new File("target/stubs.log");
    private static int visto;

    static void iniciar() throws Exception {
        // The proxy property doubles as the "already started" flag, so the server starts once per
        // JVM; later calls only move visto forward.
        if (System.getProperty("http.proxyPort") == null) {
            // Binding port 0 gets a free port from the OS; the socket is closed at once so the
            // child process can bind that port.
            ServerSocket socket = new ServerSocket(0);
            String port = String.valueOf(socket.getLocalPort());
            socket.close();
            // The java launcher runs a .java file straight from source; its arguments are the port
            // and the folder the catalogue and clips are served from.
            Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DubbingServer.java", port, "stubs")
                    .redirectErrorStream(true).redirectOutput(LOG).start();
            // The hook kills the child process when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
            for (String scheme : new String[] {"http", "https"}) {
                System.setProperty(scheme + ".proxyHost", "127.0.0.1");
                System.setProperty(scheme + ".proxyPort", port);
            }
            // The server prints its "listening" line only after server.start(), so once it
            // appears, requests can be sent.
            esperar(() -> registro().contains("listening"));
        }
        visto = completo().length();
    }

    /** What the stand-in printed since this test started it or opened the start screen. */
    static String registro() {
        return completo().substring(visto);
    }

    private static String completo() {
        try {
            return new String(Files.readAllBytes(LOG.toPath()), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** Lets the app's threads and main looper run until it is done, for 20 s at most. */
    static void esperar(BooleanSupplier hecho) throws InterruptedException {
        // 400 rounds of 50 ms give the 20 s limit; each round also idles the main looper, so
        // runnables that worker threads posted through a Handler get to run.
        for (int i = 0; i < 400 && !hecho.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // If the time ran out first, this assertion fails the test.
        assertTrue(hecho.getAsBoolean());
    }

    /** Waits for the threads that the activity's class started to end, then lets the main looper run. */
    static void terminar(Class<?> activity) throws InterruptedException {
        for (Thread hilo : Thread.getAllStackTraces().keySet()) {
            // Anonymous Thread subclasses declared in an activity get class names such as
            // MainActivity$1, so a prefix match finds them; join has no timeout and blocks until
            // each one ends.
            if (hilo.getClass().getName().startsWith(activity.getName())) {
                hilo.join();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The start screen once its list is shown. */
    static MainActivity principal() throws Exception {
        iniciar();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        esperar(() -> main.listView.getCount() > 0);
        return main;
    }

    /** Taps the row at position on the start screen and returns the activity that it starts. */
    static Intent elegir(int position) throws Exception {
        MainActivity main = principal();
        // The click listener uses only the position, so passing a null view is enough to reach
        // descargar.
        main.listView.performItemClick(null, position, 0);
        esperar(() -> shadowOf(main).peekNextStartedActivity() != null);
        // peek leaves the intent queued, while get removes it, so the caller receives it exactly
        // once.
        return shadowOf(main).getNextStartedActivity();
    }

    static void tocar(View view) {
        // Sends a single ACTION_DOWN event at (0, 0) with times of 0 and no matching ACTION_UP.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }
}
