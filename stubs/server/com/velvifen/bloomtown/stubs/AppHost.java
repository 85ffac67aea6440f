// The host for the run and the tests (Robolectric does Android); not part of the app.
package com.velvifen.bloomtown.stubs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.velvifen.bloomtown.activities.MainActivity;
import com.velvifen.bloomtown.activities.SplashScreenActivity;
import com.velvifen.bloomtown.services.LoadingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part of running the app under Robolectric, for the start command and the tests (not
 * part of the app): it resets the stand-ins to their seed, binds LoadingService when the app binds
 * it, starts the activities the app asks for, and lets timers and backend callbacks run.
 */
public final class AppHost {

    private AppHost() {
    }

    /** Stand-ins back to their seed, and LoadingService ready to be bound. */
    public static void reset() {
        FirebaseAuth.reset();
        FirebaseDatabase.reset();
        FirebaseStorage.reset();
        Application app = RuntimeEnvironment.getApplication();
        LoadingService service = Robolectric.buildService(LoadingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LoadingService.class), service.onBind(new Intent()));
    }

    /**
     * Runs the main looper, 20 ms of its time per step with a little real time for the backend's
     * thread, until the condition holds; false after 30 s of looper time.
     */
    public static boolean runUntil(BooleanSupplier condition) {
        for (int step = 0; step < 1500; step++) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return condition.getAsBoolean();
    }

    /** Starts the activity the app asked for last, as Android would; null when it asked for none. */
    public static Activity startNext() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The start: the launcher activity until it opens MainActivity, then MainActivity. */
    public static MainActivity start() {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        MainActivity main = (MainActivity) startNext();
        shadowOf(getMainLooper()).idle();
        return main;
    }

    /** The activity's name and the texts that are on its screen, one a line. */
    public static String describe(Activity activity) {
        StringBuilder screen = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        describe(activity.getWindow().getDecorView(), screen);
        return screen.toString();
    }

    private static void describe(View view, StringBuilder screen) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
