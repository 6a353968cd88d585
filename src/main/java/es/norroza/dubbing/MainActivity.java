/*
 * Shows the clips listed by the server and, on a tap, caches the tapped clip and opens the
 * recording screen. onCreate sets the two static folders, attaches the adapter and then calls
 * cargar. cargar and descargar each do their network work on a new thread and pass the result back
 * through handler, so the list and the next screen are only touched on the main thread. path and
 * pathCache are static and set only in onCreate, so other screens can rely on them only after this
 * activity has been created.
 */
package es.norroza.dubbing;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import es.norroza.dubbing.clases.Videos;
import es.norroza.dubbing.clases.VideosAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the clips the dubbing server serves. A tapped clip is downloaded to pathCache + id + ".mp4"
 * and opened in GrabarActivity.
 */
public class MainActivity extends ActionBarActivity {

    /**
     * Where CrearVideoActivity writes the dubbed videos.
     */
    public static String path;
    /**
     * Where the clips and the recording live.
     */
    public static String pathCache;

    ListView listView;
    private List<Videos> videos = new ArrayList<Videos>();
    /**
     * The adapter wraps this same list object, so rows appear by adding to videos and calling
     * notifyDataSetChanged; assigning a new list to videos would leave the adapter showing the old
     * one.
     */
    private BaseAdapter adapter = new VideosAdapter(videos);
    /**
     * A Handler built with no arguments belongs to the looper of the thread that creates it;
     * activities are constructed on the main thread, so posted runnables run there.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        File carpeta = new File(Environment.getExternalStorageDirectory(), "Dubbing");
        carpeta.mkdirs();
        // The trailing slash lets callers append a file name directly, as in pathCache + 1 +
        // ".mp4".
        path = carpeta.getAbsolutePath() + "/";
        pathCache = getCacheDir().getAbsolutePath() + "/";

        listView = (ListView)findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
                // position indexes videos directly because the adapter shows that same list in the
                // same order.
                descargar(videos.get(position));
            }
        });

        // Called after the adapter is attached, so the update posted by the worker refreshes a
        // list that is already on screen.
        cargar();
    }

    /**
     * Reads the list from getVideos.php on a worker thread. When the server can't be reached the
     * list stays empty.
     */
    private void cargar() {
        Thread t = new Thread() {
            public void run() {

                // Clips are collected in a list local to the worker and handed over only on the
                // main thread, so the adapter's list is never changed off the main thread.
                final List<Videos> lista = new ArrayList<Videos>();
                try {
                    JSONArray json = new JSONArray(Videos.getFromURL("http://api.example/dubbing/getVideos.php"));
                    // If one entry fails to parse, the clips before it are still posted, because
                    // the catch falls through to the post; if the second object lacks "categoria",
                    // only the first clip is shown.
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject video = json.getJSONObject(i);
                        lista.add(new Videos(video.getInt("id"), video.getString("nombre"), video.getString("categoria")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                handler.post(new Runnable() {
                    public void run() {
                        // addAll appends, so a second call to cargar would list every clip twice.
                        videos.addAll(lista);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        };
        t.start();
    }

    /**
     * Downloads the clip to pathCache + id + ".mp4" on a worker thread, then opens GrabarActivity.
     */
    private void descargar(final Videos video) {
        Thread t = new Thread() {
            public void run() {

                // Both streams are closed even when the copy fails; a FileOutputStream truncates,
                // so tapping the same clip again overwrites its cached file.
                try (InputStream in = new URL("http://api.example/dubbing/videos/" + video.getId() + ".mp4").openStream();
                     FileOutputStream out = new FileOutputStream(pathCache + video.getId() + ".mp4")) {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the stream, which ends the loop; only the n
                    // bytes actually read are written.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // After a failed download the next screen is not opened, and a partly written
                    // file may stay in pathCache.
                    return;
                }

                handler.post(new Runnable() {
                    public void run() {
                        Intent i = new Intent(MainActivity.this, GrabarActivity.class);
                        // The tests read the clip's id and name back from the intent under the
                        // keys "id" and "nombre".
                        i.putExtra("id", video.getId());
                        i.putExtra("nombre", video.getNombre());
                        startActivity(i);
                    }
                });
            }
        };
        t.start();
    }
}
