/*
 * Robolectric tests of the home screen, ActivityFirst. Each test builds the activity fresh, then
 * clicks or touches its views and checks what results: the next started intent through
 * Screens.next, icons by drawable resource id through image, and the latest dialog. The house-apps
 * strip depends on which listed packages are installed, so install has to run before setupActivity
 * for the screen to see them. The launch counter is read from the app's shared preferences, which
 * carry over between setups within one test.
 */
package us.mireria.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.mireria.fakecall.Screens.next;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityFirstTest {

    /**
     * Registers each name as an installed package with the shadow package manager, filling in only
     * packageName, so the screen's package lookups find it.
     */
    private static void install(String... packages) {
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    /**
     * Compares icons by the R.drawable id the image was created from rather than by bitmap; the
     * cast fails if the view is not an ImageView.
     */
    private static int image(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void homeShowsButtonsAndFourUninstalledAppsAndCountsLaunches() {
        ActivityFirst activity = Robolectric.setupActivity(ActivityFirst.class);
        for (int id : new int[]{R.id.share, R.id.last, R.id.newcall})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        // With none of the listed packages installed, the strip holds four icons and bodyscan
        // comes first.
        LinearLayout houseapps = activity.findViewById(R.id.houseapps);
        assertEquals(4, houseapps.getChildCount());
        assertEquals(R.drawable.bodyscan, image(houseapps.getChildAt(0)));
        // A second creation in the same test shares the preferences, so the "runned" counter,
        // raised once per creation, reads 2.
        Robolectric.setupActivity(ActivityFirst.class);
        assertEquals(2, Screens.prefs().getLong("runned", 0));

        activity.findViewById(R.id.last).performClick();
        assertEquals(ActivitySaved.class.getName(), next(activity).getComponent().getClassName());
        activity.findViewById(R.id.newcall).performClick();
        assertEquals(ActivityCustomizingCall.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void allListedAppsInstalledShowsTheDayOffImagePressedWhileTouched() {
        // With all ten listed packages installed, the strip shrinks to one image, appdayoff,
        // instead of app icons.
        install("us.clothes.body.scanner.naked.smokers", "us.clap.phone.finder.smokers",
                "us.modern.thermometer.smokers", "us.bubble.level.smokers", "us.mireria.spideronphone",
                "us.mireria.megazoom", "us.universalapps.smoke.virtual.cigarette", "us.whistle.phone.finder.smokers",
                "us.universalapps.virtua.lighter.cigarette", "us.ecigarette.smokers");
        ActivityFirst activity = Robolectric.setupActivity(ActivityFirst.class);
        LinearLayout houseapps = activity.findViewById(R.id.houseapps);
        assertEquals(1, houseapps.getChildCount());
        View image = houseapps.getChildAt(0);
        assertEquals(R.drawable.appdayoff, image(image));
        // The image's touch handling swaps to appdayon on ACTION_DOWN and back to appdayoff on
        // ACTION_UP; the point (5, 5) lies inside the view.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(R.drawable.appdayon, image(image));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(R.drawable.appdayoff, image(image));
    }

    @Test
    public void shareSendsTheStoreLinkThroughAChooser() {
        ActivityFirst activity = Robolectric.setupActivity(ActivityFirst.class);
        activity.findViewById(R.id.share).performClick();
        Intent chooser = next(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real ACTION_SEND intent in EXTRA_INTENT, so it is unpacked
        // before the subject and text are checked.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Fake Call", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://play.google.com/store/apps/details?id=us.mireria.fakecall",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void houseAppIconOpensTheStorePageOfItsOwnPackage() {
        // With only the body-scanner package installed, the first icon is clapphone, so installed
        // apps are left out of the strip. Clicking it opens the store details page of the
        // clap-phone package, not of the installed one.
        install("us.clothes.body.scanner.naked.smokers");
        ActivityFirst activity = Robolectric.setupActivity(ActivityFirst.class);
        LinearLayout houseapps = activity.findViewById(R.id.houseapps);
        assertEquals(R.drawable.clapphone, image(houseapps.getChildAt(0)));
        houseapps.getChildAt(0).performClick();
        assertEquals("market://details?id=us.clap.phone.finder.smokers", next(activity).getDataString());
    }

    @Test
    public void menuRatesTheAppAndExplainsItOnEachEditingScreen() {
        // The same two menu items are checked on three screens: action_settings2 opens the app's
        // store page and action_settings shows the "How to use" dialog. clickMenuItem returns true
        // only when the item is found and handled.
        for (Class<? extends Activity> screen : java.util.List.of(ActivityFirst.class,
                ActivityCustomizingCall.class, ActivityCustomizingCall2.class)) {
            Activity activity = Robolectric.setupActivity(screen);
            assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings2));
            assertEquals("market://details?id=us.mireria.fakecall", next(activity).getDataString());
            assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
            assertEquals("How to use", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        }
    }
}
