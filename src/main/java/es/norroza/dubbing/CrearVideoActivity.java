/*
 * Merges the video track of a cached clip with a recorded sound track into a new MP4 file, plays
 * the result and offers it for sharing. onCreate reads the id extra, then starts two independent
 * threads: conectar sends a request with that id, and crear builds the file. When the write
 * succeeds, crear asks the media scanner to index the file and messages handler, which starts
 * playback on the main thread. The output path salida is shared by the builder, the player and the
 * share button.
 */
package es.norroza.dubbing;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.TextTrackImpl;

import es.norroza.dubbing.clases.Videos;

import java.io.FileOutputStream;
import java.util.Date;

public class CrearVideoActivity extends ActionBarActivity {

    VideoView videoView;
    Button shareButton;
    ProgressBar progressBar;
    /**
     * Fixed once per activity instance from the base path plus the current time in milliseconds,
     * so a clock reading of 1234 gives MainActivity.path + "1234.mp4", and each new screen writes
     * a new file.
     */
    String salida = MainActivity.path + new Date().getTime() + ".mp4";
    private int id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_video);

        videoView = (VideoView)findViewById(R.id.videoView);
        shareButton = (Button)findViewById(R.id.button3);

        // The id picks the source clip pathCache + id + ".mp4" and goes into the request sent by
        // conectar.
        id = getIntent().getExtras().getInt("id");

        // Both calls only start threads and return at once, so neither waits for the other and
        // their order of completion is not fixed.
        conectar();
        crear();

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("video/mp4");
                // The stream is a file URI to the same path crear writes to.
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + salida));
                startActivity(Intent.createChooser(shareIntent, "Compartir"));
            }
        });

    }

    /**
     * Created with the no-argument constructor on the main thread, so handleMessage runs there,
     * where the VideoView may be touched; the message's contents are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            videoView.setVideoURI( Uri.parse( salida ));
            videoView.start();

            MediaController mediaController = new MediaController( CrearVideoActivity.this );
            mediaController.setAnchorView( videoView );
            videoView.setMediaController( mediaController );

            // Tapping the view calls start again, replaying the merged clip.
            videoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    videoView.start();
                }
            });
        }
    };

    /**
     * Reads the audio from pathCache + "audio.mp4", the file GrabarActivity records to. A read
     * failure is printed, and the thread ends there.
     */
    private void crear() {
        Thread t = new Thread() {
            public void run() {

                Movie video = null;
                try {
                    // MovieCreator parses the MP4 file into a Movie holding its tracks; any parse
                    // failure prints the trace and ends the thread.
                    video = MovieCreator.build(MainActivity.pathCache + id + ".mp4");
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                Movie audio = null;
                try {
                    audio = MovieCreator.build(MainActivity.pathCache + "audio.mp4");
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                Track audioTrack = null;
                Track videoTrack = null;

                // "vide" and "soun" are the MP4 handler types of video and sound tracks
                for(int i = 0; i < video.getTracks().size(); i++) {
                    // Only the first matching track of each file is taken; the loop breaks on the
                    // first hit.
                    if(video.getTracks().get(i).getHandler().equalsIgnoreCase("vide")) {
                        videoTrack = video.getTracks().get(i);
                        break;
                    }
                }

                for(int i = 0; i < audio.getTracks().size(); i++) {
                    if(audio.getTracks().get(i).getHandler().equalsIgnoreCase("soun")) {
                        audioTrack = audio.getTracks().get(i);
                        break;
                    }
                }

                TextTrackImpl subTitle = new TextTrackImpl();
                subTitle.getTrackMetaData().setLanguage("es");
                subTitle.getSubs().add(new TextTrackImpl.Line(0, videoTrack.getDuration(), "Dubbing"));

                // The output holds the video track and then the sound track; a track that was not
                // found is simply left out.
                Movie outputMovie = new Movie();
                if (videoTrack != null) {
                    outputMovie.addTrack(videoTrack);
                }

                if (audioTrack != null) {
                    outputMovie.addTrack(audioTrack);
                }

                // Try-with-resources closes the stream on success and failure alike; the builder
                // writes the whole container through the file's channel.
                try (FileOutputStream out = new FileOutputStream(salida)) {
                    // A failure while building or writing is logged and ends the thread, before the
                    // scan and the playback message.
                    new DefaultMp4Builder().build(outputMovie).writeContainer(out.getChannel());
                } catch (Exception e) {
                    Log.d("ERROR", "ERROR 2");
                    e.printStackTrace();
                    return;
                }

                // Announcing the new file to the media scanner lets gallery and player apps list
                // it.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + salida)));

                // Sent only after a successful write, so playback starts on a complete file.
                handler.sendEmptyMessage( 0 );
            }
        };
        t.start();
    }

    /**
     * Runs the request on its own thread so onCreate is not held up; any result from
     * Videos.getFromURL is not used.
     */
    private void conectar() {
        Thread t = new Thread() {
            public void run() {

                Videos.getFromURL("http://api.example/dubbing/setCompartido.php?id=" + id);
            }
        };
        t.start();
    }
}
