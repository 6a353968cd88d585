/*
 * Checks the start screen against the clips and files the local server serves from the stubs
 * folder. Each test goes through Servidor, so the server runs and the JVM's proxy settings point
 * at it. The last test points the proxy at a port with nothing listening, to see how the screen
 * handles a failed request.
 */
package es.norroza.dubbing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheServersClips() throws Exception {
        MainActivity main = Servidor.principal();

        // Two clips are expected on the list, and row 1 is the second one, whose fields are shown
        // in titulo and subtitulo.
        assertEquals(2, main.listView.getCount());
        View row = main.listView.getAdapter().getView(1, null, main.listView);
        assertEquals("La tormenta", ((TextView) row.findViewById(R.id.titulo)).getText().toString());
        assertEquals("Series", ((TextView) row.findViewById(R.id.subtitulo)).getText().toString());
    }

    @Test
    public void tappingAClipCachesItAndOpensGrabar() throws Exception {
        Intent intent = Servidor.elegir(1);

        assertEquals(GrabarActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("id", 0));
        assertEquals("La tormenta", intent.getStringExtra("nombre"));
        // The cached file must match the served file byte for byte, which checks that the download
        // copy loop neither drops nor adds bytes.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/2.mp4")), Files.readAllBytes(Paths.get(MainActivity.pathCache + "2.mp4")));
    }

    @Test
    public void anUnreachableServerLeavesTheListEmpty() throws Exception {
        Servidor.iniciar();
        String port = System.getProperty("http.proxyPort");
        // Binding port 0 and then closing it gives a port that is free and has nothing listening,
        // so the app's request is refused.
        ServerSocket closed = new ServerSocket(0);
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        closed.close();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // There is no result to wait for, so the test joins MainActivity's threads and then
            // idles the looper to run the posted update.
            Servidor.terminar(MainActivity.class);
            assertEquals(0, main.listView.getCount());
        } finally {
            // The working port is restored, so later tests in this JVM reach the server again.
            System.setProperty("http.proxyPort", port);
        }
    }
}
