/*
 * Checks how VideoRecorder captures MainActivity's window. Frames are written as numbered JPEG
 * files into video_images/<chunk> folders of the session, and a closed chunk is zipped and posted
 * to a LocalHttpServer set as the upload URL. Capture runs alongside the test thread, so frame()
 * waits for files and tests pass timeouts to awaitRequests. VideoRecorder.batchStartTime and
 * VideoState.screenHidden are static and are set directly to age a batch or hide the screen, so
 * @After stops recording and resets the hidden flag before the next test.
 */
package com.cyvazo.sdk.smartlook.analytics.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.Bravivel.MainActivity;
import com.cyvazo.sdk.smartlook.analytics.SessionManager;
import com.cyvazo.sdk.smartlook.util.Config;
import com.cyvazo.sdk.smartlook.util.FileUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import endpoint.LocalHttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoRecorderTest {

    private LocalHttpServer server;
    private String id;
    private View sensitive;
    private EditText password;

    // A white screen with a red sensitive view and a password field on MainActivity's window, recorded as "Home".
    @Before
    public void record() throws Exception {
        server = new LocalHttpServer();
        // Uploads then arrive under /upload/video/<id>/<chunk> and /upload/session/<id>.
        Config.setUploadUrl(server.url("/upload"));
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FrameLayout screen = new FrameLayout(activity);
        screen.setBackgroundColor(Color.WHITE);
        sensitive = new View(activity);
        sensitive.setBackgroundColor(Color.RED);
        password = new EditText(activity);
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // The two 120 by 60 views sit at x 40, at y 80 and y 200, one 120-pixel step apart.
        int top = 80;
        for (View view : new View[] {sensitive, password}) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(120, 60, Gravity.TOP | Gravity.START);
            params.setMargins(40, top, 0, 0);
            screen.addView(view, params);
            top += 120;
        }
        activity.setContentView(screen);
        // Layout must run before the session opens, so the views already have their positions.
        shadowOf(Looper.getMainLooper()).idle();
        // The red view passed here is expected masked in every frame, as is the password field.
        id = SessionManager.openSession(activity, sensitive);
        VideoRecorder.batchStartTime.set(0);
        VideoRecorder.startNewRecording("Home", false);
    }

    @After
    public void stop() {
        VideoRecorder.stopRecording();
        VideoState.screenHidden.set(false);
        server.stop();
    }

    /**
     * Each chunk is a folder of frames named 0.jpg, 1.jpg and so on.
     */
    private File chunk(int index) {
        return new File(SessionManager.getFolder(id), "video_images/" + index);
    }

    // Frame k of a chunk, read once frame k + 1 is being written.
    private Bitmap frame(File chunk, int k) throws Exception {
        // Polls at most 100 times, 50 ms apart, so about 5 seconds; if frame k + 1 never appears
        // it still reads frame k, and that read throws if k is missing too.
        for (int i = 0; i < 100 && !new File(chunk, (k + 1) + ".jpg").exists(); i++) {
            Thread.sleep(50);
        }
        byte[] jpeg = java.nio.file.Files.readAllBytes(new File(chunk, k + ".jpg").toPath());
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private static boolean dark(int pixel) {
        // A pixel counts as dark when every channel is below 40, so black masks pass while the
        // white background and the red view do not.
        return Color.red(pixel) < 40 && Color.green(pixel) < 40 && Color.blue(pixel) < 40;
    }

    @Test
    public void framesAreFittedAndMaskedAndBlackWhileHidden() throws Exception {
        File chunk = chunk(SessionManager.getRecordingIndex());
        Bitmap frame = frame(chunk, 0);
        // Frames use the configured video size, whose sides must both be multiples of 16.
        assertEquals(Config.getVideoWidth(), frame.getWidth());
        assertEquals(Config.getVideoHeight(), frame.getHeight());
        assertEquals(0, frame.getWidth() % 16 + frame.getHeight() % 16);
        float sx = (float) frame.getWidth() / SessionManager.getRootView().getWidth();
        float sy = (float) frame.getHeight() / SessionManager.getRootView().getHeight();
        int[] at = new int[2];
        for (View view : new View[] {sensitive, password}) {
            view.getLocationInWindow(at);
            // The centre (60, 30) and a point 10 pixels in from the bottom-right corner (110, 55)
            // of each 120 by 60 view must be masked.
            assertTrue(dark(frame.getPixel((int) ((at[0] + 60) * sx), (int) ((at[1] + 30) * sy))));
            assertTrue(dark(frame.getPixel((int) ((at[0] + 110) * sx), (int) ((at[1] + 55) * sy))));
            // Points 10 pixels above the top edge and 10 below the bottom (70 against a height of
            // 60) stay light, so the mask follows the view's bounds.
            assertFalse(dark(frame.getPixel((int) ((at[0] + 60) * sx), (int) ((at[1] - 10) * sy))));
            assertFalse(dark(frame.getPixel((int) ((at[0] + 60) * sx), (int) ((at[1] + 70) * sy))));
        }

        VideoState.screenHidden.set(true);
        // Waiting for an index two past the current file count makes sure the frame read was begun
        // after the flag was set.
        Bitmap hidden = frame(chunk, chunk.list().length + 1);
        for (int x = 0; x < hidden.getWidth(); x += 7) {
            for (int y = 0; y < hidden.getHeight(); y += 7) {
                assertTrue(dark(hidden.getPixel(x, y)));
            }
        }
    }

    @Test
    public void newScreenOrChunkDurationClosesChunkAndUploadsIt() throws Exception {
        int first = SessionManager.getRecordingIndex();
        // Waiting for frame 1 means the chunk holds at least two frames before it is closed.
        frame(chunk(first), 1);
        // A new screen while the batch is young keeps the same chunk.
        VideoRecorder.startNewRecording("Settings", false);
        assertEquals(first, SessionManager.getRecordingIndex());

        // A batch started 6 seconds ago is old enough that the next start closes the chunk, moves
        // to the next index and uploads the closed chunk.
        VideoRecorder.batchStartTime.set(System.currentTimeMillis() - 6000);
        VideoRecorder.startNewRecording("Home", false);
        assertEquals(first + 1, SessionManager.getRecordingIndex());
        LocalHttpServer.Request upload = server.awaitRequests(1, 5000).get(0);
        assertEquals("/upload/video/" + id + "/" + first, upload.path);
        Map<String, String> files = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload.body))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                files.put(entry.getName(), new String(zip.readAllBytes(), "UTF-8"));
            }
        }
        // config_raw.txt lists each frame with exactly fileName and durationMs; config.txt must
        // hold a matching file line and a duration in seconds, such as 0.25 for 250 ms.
        JsonObject[] raw = new Gson().fromJson(files.get("config_raw.txt"), JsonObject[].class);
        assertTrue(raw.length >= 2);
        for (JsonObject f : raw) {
            assertEquals(2, f.size());
            String name = f.get("fileName").getAsString();
            assertTrue(files.containsKey(name));
            assertTrue(files.get("config.txt").contains("\nfile '" + name + "'\nduration "
                    + f.get("durationMs").getAsLong() / 1000F + " \n"));
        }

        frame(chunk(first + 1), 0);
        // Ageing the batch to 16 seconds, with no start call, is enough for the recorder to close
        // and upload the second chunk.
        VideoRecorder.batchStartTime.set(System.currentTimeMillis() - 16000);
        List<LocalHttpServer.Request> uploads = server.awaitRequests(2, 5000);
        assertEquals("/upload/video/" + id + "/" + (first + 1), uploads.get(1).path);
        assertFalse(chunk(first).exists());
    }

    @Test
    public void finishUploadsLastChunkThenUnfinalizedChunkAndInvalidSessionLoseFrames() throws Exception {
        int last = SessionManager.getRecordingIndex();
        frame(chunk(last), 0);
        // Finishing uploads the last chunk's video and then the session record.
        VideoRecorder.finishRecording(false, id, true);
        List<LocalHttpServer.Request> uploads = server.awaitRequests(2, 5000);
        assertEquals("/upload/video/" + id + "/" + last, uploads.get(0).path);
        assertEquals("/upload/session/" + id, uploads.get(1).path);
        // videoCount is last + 1, as chunks are numbered from 0.
        assertEquals(last + 1, new Gson().fromJson(uploads.get(1).bodyText(), JsonObject.class).get("videoCount").getAsInt());

        // A hand-made chunk 7 finalized with false loses its folder, and only a session upload
        // follows, with no video for it.
        FileUtils.write("frame", FileUtils.getPath("/video_images/7/", id) + "0.jpg");
        VideoRecorder.finalizeChunk(id, false, 7);
        assertFalse(chunk(7).exists());
        assertEquals("/upload/session/" + id, server.awaitRequests(3, 5000).get(2).path);

        // With false as the last argument, finishing deletes the whole video_images folder and
        // sends nothing further.
        FileUtils.write("frame", FileUtils.getPath("/video_images/0/", id) + "0.jpg");
        VideoRecorder.finishRecording(false, id, false);
        assertFalse(chunk(0).getParentFile().exists());
        assertEquals(3, server.awaitRequests(4, 500).size());
    }

    @Test
    public void stopEndsCaptureAndALaterStartBeginsAgain() throws Exception {
        File chunk = chunk(SessionManager.getRecordingIndex());
        frame(chunk, 0);
        VideoRecorder.stopRecording();
        // The chunk is deleted after the stop and is still absent 700 ms later, which shows no
        // frame was written after stopping.
        Thread.sleep(300);
        FileUtils.delete(chunk.getPath());
        Thread.sleep(700);
        assertFalse(chunk.exists());

        // a start soon after the stop captures again
        VideoRecorder.startNewRecording("Home", false);
        assertTrue(frame(chunk, 0) != null);

        // restarting the same screen once the batch is old replaces the capture task
        VideoRecorder.batchStartTime.set(System.currentTimeMillis() - 6000);
        VideoRecorder.startNewRecording("Home", false);
        // futures is private and static, so it is read by reflection; exactly one capture task
        // must still be running after the restart.
        Field futures = VideoRecorder.class.getDeclaredField("futures");
        futures.setAccessible(true);
        int live = 0;
        for (Object future : (List<?>) futures.get(null)) {
            live += ((Future<?>) future).isDone() ? 0 : 1;
        }
        assertEquals(1, live);
    }
}
