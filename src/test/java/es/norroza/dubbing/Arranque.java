/*
 * Opens the start screen through Servidor.principal, which waits for the list to load, and prints
 * each clip as "titulo | subtitulo", one line per clip.
 */
package es.norroza.dubbing;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, not a test: the README's start command runs it alone. Starts the dubbing server's stand-in,
 * opens MainActivity under Robolectric and prints what the start screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        MainActivity main = Servidor.principal();
        for (int i = 0; i < main.listView.getCount(); i++) {
            // Passing a null convertView makes the adapter build a new row for each position.
            View row = main.listView.getAdapter().getView(i, null, main.listView);
            System.out.println(((TextView) row.findViewById(R.id.titulo)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.subtitulo)).getText());
        }
    }
}
