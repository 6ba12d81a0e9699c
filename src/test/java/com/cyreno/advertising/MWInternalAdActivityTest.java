/*
 * Launches MWInternalAdActivity under Robolectric with intent extras and checks its house ad
 * creative and the two surveys selected by the demoad extra. Each test goes through start, which
 * first makes a controller and a UnityAdControl named "Ads" so the ad's callbacks land in
 * UnityPlayer.messages. Views are reached by child index, so the tests depend on the activity's
 * fixed view order. Results are read from started intents, the "MWAds" shared preferences, the
 * latest dialog and a LocalHttpServer that receives tracking requests.
 */
package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.unity3d.player.UnityPlayer;

import endpoint.LocalHttpServer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MWInternalAdActivityTest
{
    /**
     * Messages carry the "Ads" prefix given to UnityAdControl in start.
     */
    private static final String CLICKED = "Ads.AdClicked(internal)", DISMISSED = "Ads.AdDismissed(internal)";
    /**
     * Only the first click test registers a handler for STORE; without one the activity opens ALT.
     */
    private static final String STORE = "https://store.example/game", ALT = "https://alt.example/game";

    private MWInternalAdActivity ad;

    /**
     * The game's controller and Unity listener hear the ad; the activity starts as the system would
     * for the ad's intent. Returns its layout, null before it has one.
     */
    private ViewGroup start(Object... extras) throws Exception
    {
        new MWAdNetController(Robolectric.buildActivity(Activity.class).get(), "{}");
        new UnityAdControl("Ads");
        // Clearing after both listeners are made leaves only the activity's own messages.
        UnityPlayer.messages.clear();
        Intent intent = new Intent();
        // Extras come as name/value pairs: an Integer goes in as an int extra, any other value is
        // cast to String, and an odd count throws on the missing value.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            else intent.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        // setup runs the activity through create, start and resume before the layout is read.
        ad = Robolectric.buildActivity(MWInternalAdActivity.class, intent).setup().get();
        ViewGroup content = ad.findViewById(android.R.id.content);
        return content.getChildCount() == 0 ? null : (ViewGroup) content.getChildAt(0);
    }

    @Test @Config(qualifiers = "xhdpi")
    public void houseAdClickOpensStoreFiresTrackingLinkAndReports() throws Exception
    {
        LocalHttpServer server = new LocalHttpServer();
        // Registering a resolver for the store intent is what makes the click pick STORE over ALT.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE)), new ResolveInfo());
        // The %s in the tracking link takes the advertisingid value.
        ViewGroup layout = start("creative", "HouseAd.png", "clickurl", STORE, "altclickurl", ALT,
                "kochavaurl", server.url("/click?device_id=%s"), "advertisingid", "ad-7");
        ImageButton creative = (ImageButton) layout.getChildAt(1);
        Bitmap shown = ((BitmapDrawable) creative.getDrawable()).getBitmap();
        // At xhdpi the creative's layout size and its decoded bitmap are both 640 by 500 pixels.
        assertEquals(Arrays.asList(640, 500, 640, 500), Arrays.asList(creative.getLayoutParams().width,
                creative.getLayoutParams().height, shown.getWidth(), shown.getHeight()));
        creative.performClick();
        assertEquals(STORE, shadowOf(ad).getNextStartedActivity().getDataString());
        // The click fires the tracking link with %s replaced, giving device_id=ad-7.
        assertEquals("/click?device_id=ad-7", server.awaitRequests(1, 5000).get(0).path);
        assertEquals(Arrays.asList(CLICKED), UnityPlayer.messages);
        server.stop();
    }

    @Test public void clickWithoutHandlerOpensAltUrlWithoutTracking() throws Exception
    {
        LocalHttpServer server = new LocalHttpServer();
        start("creative", "HouseAd.png", "clickurl", STORE, "altclickurl", ALT,
                "kochavaurl", server.url("/click?device_id=%s"), "advertisingid", "ad-7").getChildAt(1).performClick();
        // With no handler for STORE the click opens ALT, and no tracking request arrives within
        // 300 ms.
        assertEquals(ALT, shadowOf(ad).getNextStartedActivity().getDataString());
        assertEquals(Arrays.asList(CLICKED), UnityPlayer.messages);
        assertTrue(server.awaitRequests(1, 300).isEmpty());
        server.stop();
    }

    @Test public void trackingLinkWithoutPlaceholderGetsIdOrGoesUnchanged() throws Exception
    {
        LocalHttpServer server = new LocalHttpServer();
        // A null id turns a literal device_id value into 0; a link with neither placeholder is
        // requested unchanged.
        MWInternalAdActivity.triggerKochavaLink(null, server.url("/a?device_id=device_id"));
        MWInternalAdActivity.triggerKochavaLink("ad-7", server.url("/b?id=x"));
        // The two requests have no fixed arrival order, so the paths are joined and matched with
        // contains.
        List<LocalHttpServer.Request> got = server.awaitRequests(2, 5000);
        String paths = got.get(0).path + " " + got.get(1).path;
        assertTrue(paths, paths.contains("/a?device_id=0") && paths.contains("/b?id=x"));
        server.stop();
    }

    @Test public void closeButtonAndBackDismiss() throws Exception
    {
        // Child 0 is the close button and child 1 the creative.
        start("creative", "HouseAd.png").getChildAt(0).performClick();
        assertTrue(ad.isFinishing());
        assertEquals(Arrays.asList(DISMISSED), UnityPlayer.messages);
        // The second start clears the messages, so back alone must produce exactly one dismissal.
        start("creative", "HouseAd.png");
        ad.onBackPressed();
        assertTrue(ad.isFinishing());
        assertEquals(Arrays.asList(DISMISSED), UnityPlayer.messages);
    }

    @Test public void genderSurveySavesFirstTapAndThanksOkCloses() throws Exception
    {
        // The survey has no layout at launch and locks portrait; its layout appears after 500 ms
        // of main-looper time.
        assertNull(start("demoad", 1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ad.getRequestedOrientation());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        ViewGroup layout = (ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        DisplayMetrics display = ad.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams background = layout.getChildAt(0).getLayoutParams();
        // The first child, the background, is sized to the whole display.
        assertEquals(display.widthPixels + "x" + display.heightPixels, background.width + "x" + background.height);
        SharedPreferences prefs = ad.getSharedPreferences("MWAds", 0);
        // Child 2 saves "M" and shows the thanks dialog; the later tap on child 3 neither
        // overwrites the answer nor opens another dialog.
        layout.getChildAt(2).performClick();
        AlertDialog thanks = (AlertDialog) ShadowDialog.getLatestDialog();
        layout.getChildAt(3).performClick();
        assertEquals("M", prefs.getString("MWGender", null));
        assertSame(thanks, ShadowDialog.getLatestDialog());
        // The dialog's OK button finishes the activity once the looper runs, and that close
        // reports the dismissal.
        thanks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ad.isFinishing());
        assertEquals(Arrays.asList(DISMISSED), UnityPlayer.messages);
    }

    @Test public void ageSurveySavesFirstTapPrivacyOpensAndCloseDismisses() throws Exception
    {
        start("demoad", 2);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        ViewGroup layout = (ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        // Child 4 is tapped first, so its "45-55" range is kept over child 2's.
        layout.getChildAt(4).performClick();
        layout.getChildAt(2).performClick();
        assertEquals("45-55", ad.getSharedPreferences("MWAds", 0).getString("MWAgeRange", null));
        // Child 6 opens the privacy page and child 7 closes the survey.
        layout.getChildAt(6).performClick();
        assertTrue(shadowOf(ad).getNextStartedActivity().getDataString().endsWith("privacy.php"));
        layout.getChildAt(7).performClick();
        assertTrue(ad.isFinishing());
        assertEquals(Arrays.asList(DISMISSED), UnityPlayer.messages);
    }
}
