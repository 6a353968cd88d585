/*
 * Plays a cached clip with its sound muted and records the microphone over it, so the user can dub
 * the clip. onCreate loads the clip, configures a MediaRecorder for AAC in MPEG-4, and parks the
 * video at 100 ms. Pressing the record button rewinds, starts recording into pathCache +
 * "audio.mp4", restarts the clip and arms a CountDownTimer for the clip's length. When it fires,
 * parar stops and releases the recorder on a worker thread and then messages handler, whose dialog
 * either opens CrearVideoActivity with the same id, which reads that audio file, or prepares a
 * fresh recorder for another take. The grabar flag, shared by the button, the touch listener, the
 * timer and the handler, marks a recording in progress.
 */
package es.norroza.dubbing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.VideoView;

import es.norroza.dubbing.clases.Videos;

import java.io.File;

public class GrabarActivity extends ActionBarActivity {

    VideoView videoView;
    ProgressBar progressBar;
    Button recordButton;
    private int id;
    private CountDownTimer cd;
    private String nombre;
    private MediaRecorder recorder;
    private File archivo;
    private Handler durationHandler = new Handler();
    /**
     * True from a record press until the timer or the handler clears it; while true, further
     * button clicks and touches on the video are ignored.
     */
    private Boolean grabar = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grabar);

        videoView = (VideoView)findViewById(R.id.videoView);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        recordButton = (Button)findViewById(R.id.button3);

        id = getIntent().getExtras().getInt("id");
        setTitle(getIntent().getExtras().getString("nombre"));

        // Same path CrearVideoActivity later reads as the video source.
        videoView.setVideoURI(Uri.parse(MainActivity.pathCache + id + ".mp4"));
        conectar();

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Runs each time the player is prepared and sets both channels to 0, so the clip
                // plays silently.
                mp.setVolume(0, 0);
            }
        });
        // Starting and pausing at once, then seeking to 100 ms, leaves the clip stopped at that
        // spot until the user acts.
        videoView.start();
        videoView.pause();

        videoView.seekTo(100);

        recorder = new MediaRecorder();

        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // With the 6000 ms cap the recorder stops by itself, so on a clip of 8000 ms the last 2000
        // ms carry no voice.
        recorder.setMaxDuration(6000);

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!grabar) {

                    // setBackground exists only from API 16, so older devices keep the old look.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        recordButton.setBackground(getResources().getDrawable(R.drawable.grabando));
                    }
                    recordButton.setEnabled(false);

                    // PARAMOS EL VIDEO

                    try {
                        if (videoView.isPlaying()) {
                            videoView.pause();
                        }

                        videoView.seekTo(100);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    grabar = true;

                    // vamos a grabar

                    try {
                        // The same file is used for every take, so a new recording replaces the
                        // previous one.
                        archivo = new File(MainActivity.pathCache + "audio.mp4");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The MediaRecorder state machine needs the output file to be set before
                    // prepare.
                    recorder.setOutputFile(archivo.getAbsolutePath());

                    try {
                        recorder.prepare();
                        // Recording and playback start back to back so the voice lines up with the
                        // clip from 100 ms. A recorder that failed to prepare is not started.
                        recorder.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // vamos a reproducir el video

                    try {
                        videoView.start();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // inicializamos la barra

                    progressBar.setMax(videoView.getDuration());
                    // Starts the progress poll, which updates the bar every 100 ms while the clip
                    // plays.
                    durationHandler.postDelayed(run, 100);

                    // creamos un contador para parar cuando el video termine de reproducirse

                    cd = new CountDownTimer(videoView.getDuration(), 50) {
                        // Ticks arrive every 50 ms but do nothing; only the finish matters.
                        public void onTick(long millisUntilFinished) {
                        }

                        // Fires once the clip's duration has elapsed, e.g. about 5000 ms after the
                        // press for a 5000 ms clip, and ends the take.
                        public void onFinish() {
                            grabar = false;
                            parar();
                        }
                    }.start();
                }
            }
        });

        // Outside a recording, a tap pauses a playing clip or replays a paused one from 0 with the
        // progress poll restarted. Returning true consumes every touch event on the view.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(!grabar) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (videoView.isPlaying()) {
                            videoView.pause();
                        } else {
                            videoView.seekTo(0);
                            durationHandler.postDelayed(run, 100);
                            videoView.start();
                            progressBar.setMax(videoView.getDuration());
                        }
                    }
                }
                return true;
            }
        });
    }

    /**
     * Copies the playback position into the bar and reposts itself only while the clip is playing,
     * so the poll stops after a pause or at the end and must be posted again to resume.
     */
    Runnable run = new Runnable() {

        public void run() {
            progressBar.setProgress(videoView.getCurrentPosition());
            if(videoView.isPlaying()) {
                durationHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Stop and release each swallow their own exceptions, so the handler is messaged and the
     * dialog shown even if stopping fails. A released recorder cannot be reused, which is why
     * another take builds a new one.
     */
    private void parar() {
        Thread t = new Thread() {
            public void run() {

                try {
                    recorder.stop();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    recorder.release();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                handler.sendEmptyMessage(0);
            }
        };

        t.start();
    }

    /**
     * Runs on the main thread, since the Handler was created there, and shows a dialog that cannot
     * be dismissed without choosing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            grabar = false;

                AlertDialog.Builder dialogo1 = new AlertDialog.Builder(GrabarActivity.this);
                dialogo1.setTitle("Video grabado");
                dialogo1.setMessage("Se ha grabado el vídeo. ¿Desea continuar?");
                dialogo1.setCancelable(false);
                dialogo1.setPositiveButton("Continuar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogo1, int id) {

                        Intent i = new Intent(GrabarActivity.this, CrearVideoActivity.class);
                        // Qualified with GrabarActivity.this because the listener's own id
                        // parameter hides the field.
                        i.putExtra("id", GrabarActivity.this.id);
                        startActivity(i);

                        // Finishing removes the recording screen from the back stack.
                        GrabarActivity.this.finish();
                    }
                });

                dialogo1.setNegativeButton("Grabar de nuevo", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogo1, int id) {

                        // Resets the clip and bar and configures a new recorder like onCreate
                        // does; its output file is set on the next record press.
                        videoView.seekTo(100);
                        progressBar.setProgress(0);

                        recorder = new MediaRecorder();

                        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        recorder.setMaxDuration(6000);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            recordButton.setBackground(getResources().getDrawable(R.drawable.button));
                        }

                        recordButton.setEnabled(true);
                    }
                });

                dialogo1.show();
        }
    };

    /**
     * Leaving the screen stops the countdown and frees the microphone, recording or not.
     */
    @Override
    protected void onDestroy() {
        // cd stays null until the first recording starts.
        if (cd != null) {
            cd.cancel();
        }
        recorder.release();
        super.onDestroy();
    }

    private void conectar() {
        Thread t = new Thread() {
            public void run() {

                Videos.getFromURL("http://api.example/dubbing/setPuntos.php?id=" + id);
            }
        };
        t.start();
    }
}
