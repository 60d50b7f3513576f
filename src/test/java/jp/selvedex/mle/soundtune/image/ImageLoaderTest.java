/*
 * Tests album art loading against FakeMediaStore, whose art folder is a temporary directory
 * holding one 100×60 PNG for id 42. ArtworkManager.loadArtwork is checked for scaling and for ids
 * with no art. ImageLoader.loadImage is called twice for the same id and key, each time with its
 * own view and callback. The test then pumps the main looper until both callbacks have reported,
 * and checks that each one got the key.
 */
package jp.selvedex.mle.soundtune.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import jp.selvedex.mle.soundtune.library.ArtworkManager;
import jp.selvedex.mle.soundtune.library.FakeMediaStore;
import jp.selvedex.mle.soundtune.library.MusicLibrary;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Album art from MediaStore: shrunk to the size asked for, and handed to every view waiting on a row. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    /**
     * Gives each test a fresh art folder, which is deleted once the test ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        FakeMediaStore store = FakeMediaStore.install();
        store.artFolder = tmp.getRoot();
        File art = new File(tmp.newFolder("albumart"), "42.png");
        // A 100×60 image, so a 50-pixel request gives the 50×30 result checked below.
        ImageIO.write(new BufferedImage(100, 60, BufferedImage.TYPE_INT_RGB), "png", art);
        // The library needs the application context before any artwork lookup.
        MusicLibrary.getInstance().setContext(app);
    }

    @Test
    public void artworkIsShrunkToFitAndMissingArtworkGivesNone() {
        // Width 50 requested: 100→50 halves the image and 60→30 keeps its aspect ratio.
        Bitmap art = ArtworkManager.loadArtwork(42, 50);
        assertEquals(50, art.getWidth());
        assertEquals(30, art.getHeight());
        // Id 43 has no file and -1 matches no album, and both give null rather than an error.
        assertNull(ArtworkManager.loadArtwork(43, 50));
        assertNull(ArtworkManager.loadArtwork(-1, 50));
    }

    @Test
    public void everyViewWaitingOnTheSameRowGetsTheArtwork() throws Exception {
        List<Long> answered = new ArrayList<>();
        ImageLoadCallback first = (ok, bitmap, key, view) -> {
            assertTrue(ok);
            assertNotNull(bitmap);
            answered.add(key);
        };
        ImageLoadCallback second = (ok, bitmap, key, view) -> {
            assertTrue(ok);
            answered.add(key);
        };
        ImageLoader loader = ImageLoader.getInstance();
        // Both calls ask for id 42 with key 3, each with a different view and callback.
        loader.loadImage(true, 42, 3, new ImageViewWithAsyncTask(app, null), loader.getBitmapCache(),
                app.getResources(), first);
        loader.loadImage(true, 42, 3, new ImageViewWithAsyncTask(app, null), loader.getBitmapCache(),
                app.getResources(), second);

        // Polls for up to about 5 s, 500 rounds of 10 ms, idling the main looper each time so that
        // results posted back from the loading work are delivered.
        for (int i = 0; i < 500 && answered.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Each callback must run exactly once with key 3; if either is missing, the list ends up
        // shorter.
        assertEquals(List.of(3L, 3L), answered);
    }
}
