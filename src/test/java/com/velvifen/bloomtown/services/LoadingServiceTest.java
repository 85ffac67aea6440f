/*
 * Drives LoadingService through its Messenger and records the messages it sends back to registered
 * clients. The first test binds the service directly and registers two recorders using message
 * kinds 2 and 1. It then sends start requests with different types and checks which reply codes
 * each recorder gets, before and after a user account exists. The second test makes the service
 * unbindable and checks that MainActivity's retries of its pending request stop once the activity
 * is destroyed.
 */
package com.velvifen.bloomtown.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.firebase.auth.FirebaseAuth;
import com.velvifen.bloomtown.activities.MainActivity;
import com.velvifen.bloomtown.dao.DAO;
import com.velvifen.bloomtown.stubs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoadingServiceTest {

    private final List<Integer> main = new ArrayList<>();
    private final List<Integer> splash = new ArrayList<>();
    private Messenger service;

    private static Messenger recorder(final List<Integer> events) {
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Packs each reply into one number: what times 1000 plus messageType. For example,
                // what 10 with type 401 gives 10401. A message with no data reads type 0.
                events.add(msg.what * 1000 + msg.getData().getInt("messageType"));
            }
        });
    }

    private void send(int what, Messenger replyTo, int type) throws RemoteException {
        Message msg = Message.obtain(null, what);
        msg.replyTo = replyTo;
        // A type of 0 sends no Bundle, which is how the registrations of kinds 2 and 1 carry only
        // a replyTo.
        if (type != 0) {
            Bundle data = new Bundle();
            data.putCharSequence("data", "start");
            data.putInt("messageType", type);
            msg.setData(data);
        }
        service.send(msg);
        // Running the main looper until it is idle completes the service's handling, and any
        // replies, before the next send or assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registeredClientsGetDoneOrErrorForEachStart() throws Exception {
        AppHost.reset();
        // Calling onBind directly and wrapping the returned binder skips bindService, so the
        // client Messenger talks to the service object itself.
        service = new Messenger(Robolectric.buildService(LoadingService.class).create().get().onBind(new Intent()));

        // A start of type 400 loads five pages, but no recorder is registered yet, so nothing is
        // delivered.
        send(10, null, 400);
        assertEquals(5, DAO.getPages().size());
        assertEquals(0, main.size());

        send(2, recorder(main), 0);
        send(1, recorder(splash), 0);
        send(10, null, 400);
        send(10, null, 200);
        send(10, null, 300);
        send(10, null, 100);
        send(10, null, 401);
        // The lists keep replies in the order they arrived. The 200 and 300 starts produce 10900,
        // and type 100 goes only to the kind-1 recorder.
        assertEquals(List.of(10401, 10900, 10900), main);
        assertEquals(List.of(10101), splash);
        assertEquals(4, DAO.getProducts().size());

        // With a user now created, the same 200 and 300 starts reply with 201 and 301.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@bloom.ie", "tulip1");
        send(10, null, 200);
        send(10, null, 300);
        assertEquals(List.of(10401, 10900, 10900, 10201, 10301), main);
    }

    @Test
    public void requestsWaitingForAServiceThatNeverBindsStopWhenMainActivityIsDestroyed() {
        AppHost.reset();
        Application app = RuntimeEnvironment.getApplication();
        // Bind calls for LoadingService now fail, so MainActivity's request cannot reach the
        // service.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, LoadingService.class));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A task is still scheduled after a second has passed, which shows the request keeps
        // retrying.
        assertNotEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()); // the pages request retries
        main.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // No task is left after destroy, so the retries have stopped.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
