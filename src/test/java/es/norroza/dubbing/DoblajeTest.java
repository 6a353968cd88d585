/*
 * Drives GrabarActivity and CrearVideoActivity under Robolectric, starting from the first clip on
 * the server's list (id 1, "El puerto"). The helpers chain in order: grabar opens the recording
 * screen for that clip, dialogo puts a prepared sound file where the recorder writes and moves the
 * clock past the clip's end, and crear presses "Continuar" and opens the next screen with the
 * intent GrabarActivity started. The tests then check the views, the recorder's state, the MP4
 * that is produced and the requests the server logged. Sound files come from src/test/resources,
 * and the clip files come from the stubs folder.
 */
package es.norroza.dubbing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DoblajeTest {

    /** GrabarActivity as the start screen opens it for the first clip, which plays for 2 s. */
    private GrabarActivity grabar() throws Exception {
        // Servidor.elegir(0) taps the first row, which waits for the download and returns the
        // intent that MainActivity started, so the activity gets the same extras the app would
        // pass.
        GrabarActivity grabar = Robolectric.buildActivity(GrabarActivity.class, Servidor.elegir(0)).setup().get();
        // Sets the clip's length to 2000 ms, which dialogo's 2100 ms clock advance then passes.
        shadowOf(grabar.videoView).setDuration(2000);
        return grabar;
    }

    private MediaRecorder recorder(GrabarActivity grabar) {
        // Reads the private field named recorder by reflection, because the activity does not
        // expose it.
        return ReflectionHelpers.getField(grabar, "recorder");
    }

    /** Lets the recording end, with the microphone's sound in the given file, until the dialog asks what next. */
    private AlertDialog dialogo(String sonido) throws Exception {
        // The file replaces whatever exists at the recorder's output path (recordTheVoice checks
        // that path), so CrearVideoActivity later reads real sound data. REPLACE_EXISTING lets
        // tests run one after another.
        Files.copy(Paths.get("src/test/resources", sonido), Paths.get(MainActivity.pathCache + "audio.mp4"), StandardCopyOption.REPLACE_EXISTING);
        // Moves the main looper's clock 100 ms past the 2000 ms clip length, so delayed work tied
        // to the clip's end becomes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // The dialog may be shown from work that another thread posts, so the test polls until it
        // exists instead of checking once.
        Servidor.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** CrearVideoActivity as "Continuar" opens it, once its threads have ended without a crash. */
    private CrearVideoActivity crear(String sonido) throws Exception {
        GrabarActivity grabar = grabar();
        grabar.recordButton.performClick();
        dialogo(sonido).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the button's handler posted, so the started intent and the finishing state can
        // be checked.
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(grabar).getNextStartedActivity();
        assertEquals(CrearVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(grabar.isFinishing());
        List<Throwable> fallos = new ArrayList<>();
        // Errors thrown on CrearVideoActivity's threads would otherwise only be printed;
        // collecting them lets the assertion below fail the test.
        Thread.setDefaultUncaughtExceptionHandler((hilo, fallo) -> fallos.add(fallo));
        CrearVideoActivity crear = Robolectric.buildActivity(CrearVideoActivity.class, intent).setup().get();
        // Joins the activity's threads, so the output file, the video view and any broadcast are
        // ready before the handler is reset.
        Servidor.terminar(CrearVideoActivity.class);
        Thread.setDefaultUncaughtExceptionHandler(null);
        // The list is used as the message, so a failure shows which exceptions were thrown.
        assertTrue(fallos.toString(), fallos.isEmpty());
        return crear;
    }

    @Test
    public void watchTheClip() throws Exception {
        GrabarActivity grabar = grabar();

        assertEquals("El puerto", grabar.getTitle());
        assertEquals(MainActivity.pathCache + "1.mp4", shadowOf(grabar.videoView).getVideoURIString());
        // Before it plays, the video shows the frame at 100 ms rather than at 0.
        assertEquals(100, grabar.videoView.getCurrentPosition());
        MediaPlayer player = new MediaPlayer();
        shadowOf(grabar.videoView).getOnPreparedListener().onPrepared(player);
        // Once the player is prepared, its left volume is 0, so the clip plays without its own
        // sound.
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0);
        Servidor.tocar(grabar.videoView);
        assertTrue(grabar.videoView.isPlaying());
        // A touch starts playback from 0, not from the 100 ms preview frame; a second touch stops
        // it.
        assertEquals(0, grabar.videoView.getCurrentPosition());
        Servidor.tocar(grabar.videoView);
        assertFalse(grabar.videoView.isPlaying());
        // Stopping playback makes the app call setPuntos.php for this clip; registro only holds
        // requests made since this test's server check.
        Servidor.esperar(() -> Servidor.registro().contains("setPuntos.php?id=1"));
    }

    @Test
    public void recordTheVoice() throws Exception {
        GrabarActivity grabar = grabar();
        MediaRecorder recorder = recorder(grabar);
        grabar.recordButton.performClick();

        assertEquals(R.drawable.grabando, shadowOf(grabar.recordButton.getBackground()).getCreatedFromResId());
        assertFalse(grabar.recordButton.isEnabled());
        assertEquals(MainActivity.pathCache + "audio.mp4", shadowOf(recorder).getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        // Recording does not move the video off its 100 ms frame; the next touch starts it.
        assertEquals(100, grabar.videoView.getCurrentPosition());
        Servidor.tocar(grabar.videoView);
        assertTrue(grabar.videoView.isPlaying());

        AlertDialog dialogo = dialogo("audio.m4a");
        // When the clip ends, the recorder is released before the dialog appears.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertEquals("Video grabado", shadowOf(dialogo).getTitle());
        assertFalse(shadowOf(dialogo).isCancelable());
        assertEquals("Continuar", dialogo.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("Grabar de nuevo", dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
    }

    @Test
    public void recordAgain() throws Exception {
        GrabarActivity grabar = grabar();
        grabar.recordButton.performClick();
        dialogo("audio.m4a").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(100, grabar.videoView.getCurrentPosition());
        assertEquals(0, grabar.progressBar.getProgress());
        assertEquals(R.drawable.button, shadowOf(grabar.recordButton.getBackground()).getCreatedFromResId());
        assertTrue(grabar.recordButton.isEnabled());
        // After "Grabar de nuevo", the recorder is back in the data-source-configured state, ready
        // for another recording, and the progress bar and button are reset.
        assertEquals(ShadowMediaRecorder.STATE_DATA_SOURCE_CONFIGURED, shadowOf(recorder(grabar)).getState());
    }

    @Test
    public void createTheDubbedVideo() throws Exception {
        CrearVideoActivity crear = crear("audio.m4a");

        assertTrue(crear.salida.startsWith(MainActivity.path));
        assertEquals(crear.salida, shadowOf(crear.videoView).getVideoURIString());
        Intent scan = shadowOf(crear.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file://" + crear.salida, scan.getDataString());
        Movie dubbed = MovieCreator.build(crear.salida);
        // mp4parser parses the cached clip and the sound file, so the track durations can be
        // compared in each file's own time units.
        Track video = MovieCreator.build("stubs/1.mp4").getTracks().get(0);
        Track voice = MovieCreator.build("src/test/resources/audio.m4a").getTracks().get(0);
        assertEquals("vide", dubbed.getTracks().get(0).getHandler());
        // The dubbed file keeps the clip's video track at its full length, and then adds the voice
        // as a second track with the recording's length.
        assertEquals(video.getDuration(), dubbed.getTracks().get(0).getDuration());
        assertEquals("soun", dubbed.getTracks().get(1).getHandler());
        assertEquals(voice.getDuration(), dubbed.getTracks().get(1).getDuration());
        // Creating the video makes the app call setCompartido.php for clip 1 even before the user
        // shares it.
        Servidor.esperar(() -> Servidor.registro().contains("setCompartido.php?id=1"));
    }

    @Test
    public void aRecordingWithoutSoundKeepsTheClipsVideoAlone() throws Exception {
        CrearVideoActivity crear = crear("mudo.mp4");

        Movie dubbed = MovieCreator.build(crear.salida);
        // mudo.mp4 has no sound track, so only the clip's video track is copied into the output.
        assertEquals(1, dubbed.getTracks().size());
        assertEquals("vide", dubbed.getTracks().get(0).getHandler());
    }

    @Test
    public void anEmptyRecordingMakesNoVideo() throws Exception {
        CrearVideoActivity crear = crear("vacio.m4a");

        // With an empty recording, no output is set on the video view and no scan broadcast is
        // sent.
        assertNull(shadowOf(crear.videoView).getVideoURIString());
        assertTrue(shadowOf(crear.getApplication()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void shareTheDubbedVideo() throws Exception {
        CrearVideoActivity crear = crear("audio.m4a");
        crear.shareButton.performClick();

        Intent chooser = shadowOf(crear).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Compartir", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/mp4", share.getType());
        assertEquals("file://" + crear.salida, share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }
}
