/*
 * Robolectric tests that drive MainActivity by clicking buttons found by their text. They check
 * the shown quote, the saved and shared JPEGs, the storage permission flow, the random background,
 * and uploads to ScreensServer, which runs as a separate process. setUp builds a fresh activity
 * for each test, and the expected strings depend on the content and order of assets/quotes.txt.
 */
package com.fenvalix.quotes;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvalix.quotes.services.AssetsRandomImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Text of the first line of quotes.txt, shown at position 0.
     */
    private static final String FIRST = "Real knowledge is to know the extent of one's ignorance.";

    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Clicks the first view under R.id.root that matches the text; get(0) throws
     * IndexOutOfBoundsException when nothing matches.
     */
    private void click(String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.findViewById(R.id.root).findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    private String quote() {
        return ((TextView) activity.findViewById(R.id.quote)).getText().toString();
    }

    @Test
    public void opensWithFirstQuoteAndBackground() {
        assertEquals(FIRST, quote());
        assertEquals("Confucius", ((TextView) activity.findViewById(R.id.author)).getText().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.background)).getDrawable());
        assertNotNull(activity.findViewById(R.id.adView));
    }

    @Test
    public void nextShowsNextQuote() {
        click("Next");
        assertEquals("The only true wisdom is in knowing you know nothing.", quote());
    }

    @Test
    public void prevShowsPreviousQuote() {
        click("Next");
        click("Next");
        // Two Next clicks reach position 2, so Prev returns to position 1.
        click("Prev");
        assertEquals("The only true wisdom is in knowing you know nothing.", quote());
    }

    @Test
    public void positionsWrapAroundBothEnds() {
        click("Prev");
        assertEquals("Perfect is the enemy of good.", quote());
        for (int i = 0; i < 14; i++) {
            click("Next");
        }
        // Prev from position 0 wraps to the last row, at position -1. Fourteen Next clicks then
        // reach 13, which wraps to the first row only with 13 rows in the table.
        assertEquals(FIRST, quote());
    }

    @Test
    public void saveWritesJpegToPictures() {
        // Granting the permission first lets Save write at once; the last assert checks that no
        // permission was asked for.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click("Save");
        // The toast text is the saved file's path, as onScreenCapture shows it.
        File file = new File(ShadowToast.getTextOfLatestToast());
        assertEquals("Pictures", file.getParentFile().getName());
        assertTrue(file.getName().endsWith(".jpg") && file.length() > 0);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void saveWithoutPermissionWaitsForTheAnswer() {
        click("Save");
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissions);
        // Without the permission, Save only asks for it, so no toast exists yet.
        assertNull(ShadowToast.getTextOfLatestToast());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Answering with 0, the value of PackageManager.PERMISSION_GRANTED, must make the activity
        // finish the pending save.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                permissions, new int[]{0});
        assertTrue(new File(ShadowToast.getTextOfLatestToast()).length() > 0);
    }

    @Test
    public void shareOpensChooserWithJpeg() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click("Share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Uri.fromFile gives a file URI, so its path is the written file.
        assertTrue(new File(uri.getPath()).length() > 0);
    }

    @Test
    public void randomImageIsOneOfTheFolder() throws Exception {
        AssetsRandomImage assetsRandomImage = new AssetsRandomImage();
        assetsRandomImage.setContext(activity);
        String file = assetsRandomImage.getRandomFile("backgrounds");
        // substring(12) strips the 12 characters of "backgrounds/" so the name can be compared
        // with the bare names that list returns.
        assertTrue(Arrays.asList(activity.getAssets().list("backgrounds")).contains(file.substring(12)));
        assertTrue(file.startsWith("backgrounds/"));
    }

    @Test
    public void screenMakerUploadsEachKeptPositionThenStops() throws Exception {
        File folder = Files.createTempDirectory("screens").toFile();
        // Port 0 lets the system pick a free port, which the server prints in its first output
        // line.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/ScreensServer.java", "0", folder.getPath()).start();
        try {
            String started = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            // For "screens server on port N, writing to ...", the fifth space-separated word is
            // "N," and the comma is removed.
            String url = "http://127.0.0.1:" + started.split(" ")[4].replace(",", "") + "/screens";

            Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("screens_url", url)).setup();
            runFor(2000, folder, 1);
            // Without the screens extra, nothing may be uploaded within two seconds.
            assertEquals(0, folder.list().length);

            Robolectric.buildActivity(MainActivity.class,
                    new Intent().putExtra("screens", true).putExtra("screens_url", url)).setup();
            runFor(60000, folder, 12);
            // After twelve files, a further 2.5 seconds must bring no thirteenth, which shows that
            // the upload run stops by itself.
            runFor(2500, folder, 13);
            String[] names = folder.list();
            Arrays.sort(names);
            // ScreensServer numbers uploads per title starting at 1, which gives these names.
            assertEquals(Arrays.asList("Life-1.jpg", "Life-2.jpg", "Life-3.jpg", "Life-4.jpg",
                    "Wisdom-1.jpg", "Wisdom-2.jpg", "Wisdom-3.jpg", "Wisdom-4.jpg", "Wisdom-5.jpg",
                    "Wisdom-6.jpg", "Work-1.jpg", "Work-2.jpg"), Arrays.asList(names));
        } finally {
            // Stops the server process even when an assertion fails.
            server.destroy();
        }
    }

    /** Runs the main looper until the folder holds this many files or the time is up. */
    private void runFor(long millis, File folder, int files) throws InterruptedException {
        // Idles the main looper so results posted from background work run, and sleeps so other
        // threads progress. On timeout it returns without failing and leaves the check to the
        // caller's assertions.
        for (long end = System.currentTimeMillis() + millis;
             System.currentTimeMillis() < end && folder.list().length < files; ) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
