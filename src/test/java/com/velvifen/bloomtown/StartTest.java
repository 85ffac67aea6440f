/*
 * Robolectric tests of start-up. The first checks that the splash loads products into the local
 * DAO and their photos into the app's imageDir before MainActivity shows the products. The second
 * checks that pausing the splash restarts its wait, and that a product missing its photo still
 * lets MainActivity start.
 */
package com.velvifen.bloomtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.google.firebase.database.FirebaseDatabase;

import com.velvifen.bloomtown.activities.MainActivity;
import com.velvifen.bloomtown.activities.SplashScreenActivity;
import com.velvifen.bloomtown.dao.DAO;
import com.velvifen.bloomtown.fragments.SplashScreenBloomtownFragment;
import com.velvifen.bloomtown.fragments.SplashScreenPrepareFragment;
import com.velvifen.bloomtown.models.Product;
import com.velvifen.bloomtown.stubs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashLoadsProductsAndPhotosThenShowsTheProductsPage() {
        AppHost.reset();
        MainActivity main = AppHost.start();

        List<Product> products = DAO.getProducts();
        // Each photo is expected in imageDir under the part of its path after the last '/', and
        // must be non-empty.
        assertEquals(4, products.size());
        for (Product product : products) {
            String name = product.getPhoto().substring(product.getPhoto().lastIndexOf('/') + 1);
            assertTrue(name, new File(main.getDir("imageDir", 0), name).length() > 0);
        }
        ViewPager pages = (ViewPager) main.findViewById(R.id.view_pager);
        // The main pager opens on page 1, the products page.
        assertEquals(1, pages.getCurrentItem());
        ViewPager productPager = (ViewPager) main.findViewById(R.id.products_viewpager);
        assertEquals(4, productPager.getAdapter().getCount());
        assertTrue(AppHost.describe(main).contains(products.get(0).getDesc()));
    }

    @Test
    public void aPauseStartsAFreshSplashWaitAndAProductWithoutAPhotoDoesNotHoldUpTheStart() {
        AppHost.reset();
        // Removes one product's photo in the backend before the splash starts loading.
        FirebaseDatabase.getInstance().getReference("products/-LbtP0001roses/photo").setValue(null);
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // 1500 ms in, the splash is paused and resumed. The timings that follow are counted from
        // the resume.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        splash.pause().resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        // 1000 ms after the resume (2500 ms after start), the bloomtown fragment still shows.
        assertTrue(shown(splash) instanceof SplashScreenBloomtownFragment);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        // By 2000 ms after the resume, the prepare fragment has taken over.
        assertTrue(shown(splash) instanceof SplashScreenPrepareFragment);

        // Runs until the splash starts the next activity, which happens despite the missing photo.
        assertTrue(AppHost.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        MainActivity main = (MainActivity) AppHost.startNext();
        // All four products are listed, including the one without a photo.
        assertEquals(4, ((ViewPager) main.findViewById(R.id.products_viewpager)).getAdapter().getCount());
    }

    private static Fragment shown(ActivityController<SplashScreenActivity> splash) {
        // The splash shows its current step as the fragment in its container.
        return splash.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
