// The host for the run and the tests (Robolectric does Android); not part of the app.
package com.velvifen.bloomtown.stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: runs the app from its launcher activity under Robolectric with the
 * seeded stand-ins and prints the screen it reaches. Not a test; surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        AppHost.reset();
        System.out.println(AppHost.describe(AppHost.start()));
    }
}
