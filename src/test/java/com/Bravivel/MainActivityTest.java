/*
 * Drives MainActivity under Robolectric and checks what it hands the game and the platform: launch
 * URLs, lifecycle forwarding to callback modules, share results, tagged logging, app and device
 * info, logcat files, push-intent forwarding, Leanplum actions and Flurry calls. Outgoing game
 * messages are read from UnityPlayer.messages, which launch empties before each test, and
 * lastMessage reads the newest entry. Most tests use the activity built in launch. A few build
 * their own through an ActivityController so they can step the lifecycle or supply a starting
 * Intent.
 */
package com.Bravivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.leanplum.ActionContext;
import com.leanplum.Leanplum;
import com.leanplum.LeanplumDeviceIdMode;
import com.leanplum.Var;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private MainActivity activity;

    @Before public void launch()
    {
        UnityPlayer.messages.clear();
        // setup runs create, start and resume, so the activity is resumed before any test body
        // runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String lastMessage()
    {
        // Throws IndexOutOfBoundsException when no message was sent, which fails the calling test
        // instead of hiding a missing message.
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    /**
     * Records each lifecycle callback as a word in events, so one list equality checks both which
     * callbacks arrived and their order; activity results are recorded with their request code,
     * e.g. "result 7".
     */
    static class Module extends MainActivityCallback
    {
        final List<String> events = new ArrayList<String>();
        @Override public void OnRestart() { events.add("restart"); }
        @Override public void OnStart() { events.add("start"); }
        @Override public void OnResume() { events.add("resume"); }
        @Override public void OnPause() { events.add("pause"); }
        @Override public void OnStop() { events.add("stop"); }
        @Override public void OnDestroy() { events.add("destroy"); }
        @Override public void OnActivityResult(int request, int result, Intent data) { events.add("result " + request); }
    }

    @Test public void launchUrlIsReturnedOnceAndOnlyForViewLaunches()
    {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("game://open/level1"));
        // This launch carries ACTION_VIEW and a URI, and the test expects the first
        // GetLaunchingURL to return the URI and the second to return "". The plain launch from
        // launch() has no URI, so it returns "" as well.
        MainActivity viewed = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        assertEquals("game://open/level1", viewed.GetLaunchingURL());
        assertEquals("", viewed.GetLaunchingURL());
        assertEquals("", activity.GetLaunchingURL());
    }

    @Test public void modulesGetLifecycleAndResultsUntilDestroyed()
    {
        // The test expects the Module constructor to register the module, so a second
        // RegisterCallback of the same module answers false.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        Module module = new Module();
        assertTrue(module.IsRegsitered());
        assertFalse(controller.get().RegisterCallback(module));
        // The expected events hold "restart" followed by "start", because the controller's restart
        // drives both onRestart and onStart; the final resume adds a second "resume".
        controller.start().resume().pause().stop().restart().resume();
        controller.get().onActivityResult(7, Activity.RESULT_OK, null);
        // The share request code is kept away from the modules: the expected list holds "result 7"
        // but nothing for this code.
        controller.get().onActivityResult(MainActivity.msi_ShareRequestCode, Activity.RESULT_OK, null);
        // After destroy the events end with "destroy", GetInstance answers null and the module
        // counts as unregistered; a module built after that is unregistered too.
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("start", "resume", "pause", "stop", "restart", "start", "resume", "result 7",
                "pause", "stop", "destroy"), module.events);
        assertNull(MainActivity.GetInstance());
        assertFalse(module.IsRegsitered());
        assertFalse(new Module().IsRegsitered());

        // Release leaves the module unregistered, and unregistering it again from another activity
        // answers false.
        Module released = new Module();
        released.Release();
        assertFalse(released.IsRegsitered());
        assertFalse(activity.UnregisterCallback(released));
    }

    @Test public void sendUnityMessageReachesTheGame()
    {
        // The message is expected in the form Object.Method(argument), which every later check on
        // UnityPlayer.messages relies on.
        activity.SendUnityMessage("Game", "OnEvent", "payload");
        assertEquals("Game.OnEvent(payload)", lastMessage());
    }

    @Test public void shareStartsAChooserAndReportsItsResult()
    {
        // An empty second argument still yields a started chooser, whose EXTRA_INTENT carries the
        // text as EXTRA_TEXT.
        assertTrue(activity.AndroidShare("Subject", "", "Play with me"));
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Play with me", send.getStringExtra(Intent.EXTRA_TEXT));

        // Each chooser result becomes a ShareResult JSON message: RESULT_OK with no data reports
        // success with the addendum "unknown app", RESULT_CANCELED reports cancelled, and any
        // other code, 5 here, reports failed.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("ApplicationManager.ShareResult({\"result\":\"success\",\"addendum\":\"unknown app\"})", lastMessage());
        shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(lastMessage().contains("\"cancelled\""));
        shadow.receiveResult(started.intent, 5, null);
        assertTrue(lastMessage().contains("\"failed\""));
    }

    @Test public void logFollowsTheFlagsAndTheTagRule()
    {
        // Tags get the prefix "MainActivity:" unless they already start with it, so "Flurry" logs
        // under "MainActivity:Flurry" while "MainActivity:Ads" keeps its tag. A null message
        // writes nothing, which leaves one Flurry entry.
        ShadowLog.clear();
        activity.Log("Flurry", "one");
        activity.LogWarning("MainActivity:Ads", "two");
        activity.Log("Flurry", null);
        assertEquals("one", ShadowLog.getLogsForTag("MainActivity:Flurry").get(0).msg);
        assertEquals(1, ShadowLog.getLogsForTag("MainActivity:Flurry").size());
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("MainActivity:Ads").get(0).type);

        // Turning off EnableLogging alone still lets LogError through, while also turning off
        // purchase logging silences it and makes IsLoggingEnabled false; the Flurry tag ends with
        // exactly two entries.
        activity.EnableLogging(false);
        activity.LogError("Flurry", "still on");
        activity.EnablePurchaseLogging(false);
        activity.LogError("Flurry", "off");
        assertFalse(activity.IsLoggingEnabled());
        assertEquals("still on", ShadowLog.getLogsForTag("MainActivity:Flurry").get(1).msg);
        assertEquals(2, ShadowLog.getLogsForTag("MainActivity:Flurry").size());
    }

    @Test public void appInfoComesFromTheManifestAndResources()
    {
        // Title and package come from the test app's manifest and string resources; GetResourceID
        // gives 0 for a name with no resource.
        assertEquals("Back end", activity.GetApplicationTitle());
        assertEquals("com.Bravivel", activity.GetApplicationPackageName());
        assertNotEquals(0, activity.GetResourceID("app_name", "string"));
        assertEquals(0, activity.GetResourceID("no_such_name", "string"));
    }

    @Test public void deviceUtils()
    {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 123456789;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(123456789, MainActivity.HWUtils_getFreeMemory(true));
        // 3L << 30 is 3221225472 bytes, above Integer.MAX_VALUE (2147483647), so the int result is
        // expected to clamp to Integer.MAX_VALUE instead of wrapping.
        memory.availMem = 3L << 30;
        assertEquals(Integer.MAX_VALUE, MainActivity.HWUtils_getFreeMemory(true));
        // The persistent directory is expected to be the external files dir with a trailing slash,
        // and Robolectric's default screen is expected not to count as a tablet.
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath() + "/", MainActivity.GetApplicationPersistentDirectory());
        assertFalse(MainActivity.IsDeviceTablet());

        // ANDROID_ID is set before another activity is built, and the test expects GetAndroidID to
        // report the new value after that build.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("a1b2c3", MainActivity.GetAndroidID());

        MainActivity.CopyToClipboard("copied");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The settings Intent is read from the shadow of GetInstance(), and it must carry a
        // package: URI naming the app.
        MainActivity.OpenAppSettings();
        Intent settings = shadowOf(MainActivity.GetInstance()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.Bravivel", settings.getData().toString());
    }

    @Test public void saveLogCatWritesAFileWhilePurchaseLoggingIsOn() throws Exception
    {
        // Logcat files go under Android/data/com.Bravivel/log on external storage; the parent is
        // created first so the write has a folder to land in.
        File logs = new File(Environment.getExternalStorageDirectory(), "Android/data/com.Bravivel/log");
        logs.getParentFile().mkdirs(); // the device's app data folder
        activity.SaveLogCat();
        activity.ClearLogCat();
        // SaveLogCat writes in the background, so this waits up to 100 polls of 50 ms, 5 seconds
        // in all, for a file. ClearLogCat called right after does not remove it, and the name must
        // match logcat_ plus digits and .txt.
        for (int i = 0; i < 100 && (logs.list() == null || logs.list().length == 0); ++i) {
            Thread.sleep(50);
        }
        assertEquals(1, logs.list().length);
        assertTrue(logs.list()[0].matches("logcat_\\d+\\.txt"));

        // With purchase logging off, SaveLogCat writes nothing: after a 300 ms wait the folder
        // still holds only the first file.
        activity.EnablePurchaseLogging(false);
        activity.SaveLogCat();
        Thread.sleep(300);
        assertEquals(1, logs.list().length);
    }

    @Test public void newIntentWithAMessageIdIsForwarded()
    {
        // An Intent with a "google.message_id" or "message_id" extra is expected to be re-sent as
        // a RECEIVE service Intent to the Firebase forwarding service with its extras, and to
        // become the activity's intent; one with neither key starts no service.
        Intent push = new Intent().putExtra("google.message_id", "m1");
        activity.onNewIntent(push);
        Intent forwarded = shadowOf(activity).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals("com.google.firebase.messaging.MessageForwardingService", forwarded.getComponent().getClassName());
        assertEquals("m1", forwarded.getStringExtra("google.message_id"));
        assertEquals(push, activity.getIntent());

        activity.onNewIntent(new Intent().putExtra("message_id", "m2"));
        assertEquals("m2", shadowOf(activity).getNextStartedService().getStringExtra("message_id"));
        activity.onNewIntent(new Intent().putExtra("other", "m3"));
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test public void leanplumActionsReachUnity()
    {
        // The Leanplum document path must exist as a directory, DefineLeanplumFile registers the
        // name as a file variable, and the device id mode is set to ANDROID_ID.
        assertTrue(new File(MainActivity.GetLeanplumDocumentPath()).isDirectory());
        MainActivity.DefineLeanplumFile("banner.png");
        assertTrue(Var.files.containsKey("banner.png"));
        MainActivity.SetLeanplumDeviceIdMode();
        assertEquals(LeanplumDeviceIdMode.ANDROID_ID, Leanplum.deviceIdMode);

        // The first JSON gives default values and the second gives argument kinds. When the action
        // fires, the message carries the fired values, a File value is turned into
        // ActionContext.filePath of it, the action name is added as MW_ActionName, and the Color
        // argument is left out.
        activity.DefineLeanplumAction("Offer", "{\"title\":\"Sale\",\"image\":\"a.png\",\"next\":\"none\",\"odd\":\"x\"}",
                "{\"image\":\"File\",\"next\":\"Action\",\"odd\":\"Color\"}", 2);
        Map<String, Object> fired = new HashMap<String, Object>();
        fired.put("title", "Big sale");
        fired.put("image", "b.png");
        assertTrue(Leanplum.fireAction("Offer", fired));
        String json = lastMessage();
        assertTrue(json, json.startsWith("Metrics.MessageArrived({"));
        assertTrue(json, json.contains("\"title\":\"Big sale\""));
        assertTrue(json, json.contains("\"image\":\"" + ActionContext.filePath("b.png") + "\""));
        assertTrue(json, json.contains("\"MW_ActionName\":\"Offer\""));
        assertFalse(json, json.contains("odd"));
    }

    @Test public void flurryInitsOnceAndLogsEvents() throws Exception
    {
        // Flurry_Init and Flurry_LogEvent are private, so reflection calls them; Init succeeds
        // only the first time and the first key stays in FlurryAgent.apiKey.
        Flurry flurry = Flurry.GetInstance();
        Method init = Flurry.class.getDeclaredMethod("Flurry_Init", String.class, String.class);
        Method logEvent = Flurry.class.getDeclaredMethod("Flurry_LogEvent", String.class, String.class);
        init.setAccessible(true);
        logEvent.setAccessible(true);
        assertEquals(true, init.invoke(flurry, "1.0", "KEY1"));
        assertEquals(false, init.invoke(flurry, "1.0", "KEY2"));
        assertEquals("KEY1", FlurryAgent.apiKey);

        FlurryAgent.events.clear();
        // Event parameters are JSON: {"level":3} is logged as the map {level=3}, an empty string
        // logs the event with no parameters, and unparsable JSON returns false and logs nothing.
        assertEquals(true, logEvent.invoke(flurry, "Level", "{\"level\":3}"));
        assertEquals(true, logEvent.invoke(flurry, "Start", ""));
        assertEquals(false, logEvent.invoke(flurry, "Bad", "{level:"));
        assertEquals(Arrays.asList("Level {level=3}", "Start"), FlurryAgent.events);
    }
}
