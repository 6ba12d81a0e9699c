/*
 * Sends the recording library's uploads to a local HTTP server, then opens a session on
 * MainActivity with an added EditText. It records two screens, Lobby and Shop, and finishes the
 * session. Between steps it lists the image chunk folders on disk. It then waits for three
 * requests at the server and prints each one: session requests as text, the others as zip sizes.
 */
package com.cyvazo.sdk.smartlook;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.Bravivel.MainActivity;
import com.cyvazo.sdk.smartlook.analytics.SessionManager;
import com.cyvazo.sdk.smartlook.analytics.video.VideoRecorder;
import com.cyvazo.sdk.smartlook.util.Config;

import endpoint.LocalHttpServer;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Plays the recording library's caller: records MainActivity's window on two screens, then finishes the session. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingExample
{
    @Test public void run() throws Exception
    {
        LocalHttpServer server = new LocalHttpServer();
        Config.setUploadUrl(server.url("/upload"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText pin = new EditText(activity);
        activity.addContentView(pin, new FrameLayout.LayoutParams(200, 60));
        // Runs pending main-thread work, such as the layout after addContentView, before the
        // session opens on the activity and the EditText.
        shadowOf(Looper.getMainLooper()).idle();
        String session = SessionManager.openSession(activity, pin);

        VideoRecorder.startNewRecording("Lobby", false);
        Thread.sleep(5500); // a new screen closes the chunk once 5 s have passed since it began
        printFiles(SessionManager.getFolder(session));
        VideoRecorder.startNewRecording("Shop", false);
        Thread.sleep(1500);
        printFiles(SessionManager.getFolder(session));
        VideoRecorder.finishRecording(false, session, true);

        // Waits up to 10000 ms for three requests. The folder is then listed again to show what
        // stayed on disk after the upload.
        List<LocalHttpServer.Request> requests = server.awaitRequests(3, 10000);
        printFiles(SessionManager.getFolder(session));
        for (LocalHttpServer.Request request : requests) {
            System.out.println("server got " + request.method + " " + request.path + ": "
                    + (request.path.contains("/session/") ? request.bodyText() : request.body.length + " bytes of zip"));
        }
        server.stop();
    }

    /**
     * Prints each chunk folder under video_images with its file names sorted through a TreeSet. A
     * missing video_images folder gives a null array, which is printed as 0 chunks and loops over
     * nothing.
     */
    private static void printFiles(File folder)
    {
        File[] chunks = new File(folder, "video_images").listFiles();
        System.out.println("chunk folders on disk: " + (chunks == null ? 0 : chunks.length));
        for (File chunk : chunks == null ? new File[0] : chunks) {
            System.out.println("  video_images/" + chunk.getName() + "/: " + String.join(" ", new java.util.TreeSet<>(java.util.Arrays.asList(chunk.list()))));
        }
    }
}
