/*
 * Bound service that runs data loads on request and reports the outcome to two registered
 * activities over Messenger. A client first sends MESSAGE_TYPE_REGISTER_SPLASH or
 * MESSAGE_TYPE_REGISTER_MAIN with replyTo set. It then sends MESSAGE_TYPE_EVENT, whose bundle type
 * is a *_START code. The handler starts the matching Backend load, and the callback stores the
 * results through DAO and replies with the matching *_DONE code or EVENT_TYPE_LOADING_ERROR.
 * Product results go to the splash registrant; orders, occasions and pages go to the main one. A
 * partial wake lock is held for the service instance's lifetime.
 */
package com.velvifen.bloomtown.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;

import com.velvifen.bloomtown.dao.DAO;
import com.velvifen.bloomtown.loaders.Backend;
import com.velvifen.bloomtown.models.MyOrder;
import com.velvifen.bloomtown.models.Occasion;
import com.velvifen.bloomtown.models.Page;
import com.velvifen.bloomtown.models.Product;

import java.util.List;

public class LoadingService extends Service
{
    public final String TAG = "LoadingService";

    /**
     * Bundle keys under which message text and event type travel, both in client requests and in
     * this service's replies.
     */
    public static final String EVENT_BUNDLE_MESSAGE_KEY = "data";
    public static final String EVENT_BUNDLE_TYPE_KEY = "messageType";
    public static final String EVENT_BUNDLE_INT_DATA_KEY = "intData";
    public static final String EVENT_BUNDLE_STRING_DATA_KEY = "stringData";

    /**
     * Values of Message.what; a registration message supplies in replyTo the address for later
     * replies.
     */
    public static final int MESSAGE_TYPE_REGISTER_SPLASH = 1;
    public static final int MESSAGE_TYPE_REGISTER_MAIN = 2;
    public static final int MESSAGE_TYPE_EVENT= 10;

    // Event types are indexed in blocks.
    public static final int EVENT_TYPE_LOADING_PRODUCTS_START = 100;
    /**
     * Each data kind owns a block of a hundred: its start code ends in 00 and its done code in 01,
     * so orders use 200 and 201.
     */
    public static final int EVENT_TYPE_LOADING_PRODUCTS_DONE = 101;
    public static final int EVENT_TYPE_LOADING_ORDERS_START = 200;
    public static final int EVENT_TYPE_LOADING_ORDERS_DONE = 201;
    public static final int EVENT_TYPE_LOADING_OCCASIONS_START = 300;
    public static final int EVENT_TYPE_LOADING_OCCASIONS_DONE = 301;
    public static final int EVENT_TYPE_LOADING_PAGES_START = 400;
    public static final int EVENT_TYPE_LOADING_PAGES_DONE = 401;

    /**
     * Shared by all four loads, so an error reply does not say which load failed.
     */
    public static final int EVENT_TYPE_LOADING_ERROR = 900;

    private final Messenger messenger;

    private PowerManager.WakeLock wakeLock;

    /**
     * Only one messenger is kept per role; a later registration for the same role replaces the
     * earlier one.
     */
    private Messenger mResponseMessengerMain = null;   // Activity to send responses to.
    private Messenger mResponseMessengerSplash = null;   // Activity to send responses to.

    public LoadingService()
    {
        // Handler's no-argument constructor binds to the looper of the constructing thread, so
        // incoming messages are handled on that thread.
        this.messenger = new Messenger(new IncomingHandler());
    }

    @Override
    public @Nullable IBinder onBind(Intent intent)
    {
        return this.messenger.getBinder();
    }

    /**
     * Sends text and event type under the bundle keys. With no main registrant, the event is only
     * logged and dropped. A RemoteException from a client that has gone away is printed rather
     * than rethrown.
     */
    public void sendToMainActivity(CharSequence message, int eventType)
    {
        if(mResponseMessengerMain == null)
        {
            Log.d(TAG, "Cannot send message to activity - no activity registered to this service.");
        }
        else
        {
            Log.d(TAG, "Sending message to activity: " + message);

            Bundle data = new Bundle();
            data.putCharSequence(EVENT_BUNDLE_MESSAGE_KEY, message);
            data.putInt(EVENT_BUNDLE_TYPE_KEY, eventType);

            Message msg = Message.obtain(null, MESSAGE_TYPE_EVENT);
            msg.setData(data);
            try
            {
                mResponseMessengerMain.send(msg);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as sendToMainActivity, but addressed to the splash registrant.
     */
    public void sendToSplashActivity(CharSequence message, int eventType)
    {
        if(mResponseMessengerSplash == null)
        {
            Log.d(TAG, "Cannot send message to activity - no activity registered to this service.");
        }
        else
        {
            Log.d(TAG, "Sending message to activity: " + message);

            Bundle data = new Bundle();
            data.putCharSequence(EVENT_BUNDLE_MESSAGE_KEY, message);
            data.putInt(EVENT_BUNDLE_TYPE_KEY, eventType);

            Message msg = Message.obtain(null, MESSAGE_TYPE_EVENT);
            msg.setData(data);
            try
            {
                mResponseMessengerSplash.send(msg);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // Keeps the CPU running while the screen may be off; it is acquired once in onCreate and
        // released once in onDestroy, so the two must stay paired.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName());
        wakeLock.acquire();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        wakeLock.release();
    }

    private class IncomingHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Registration stores msg.replyTo as given, so a registration sent without replyTo
            // clears that role's messenger.
            switch (msg.what)
            {
                case MESSAGE_TYPE_REGISTER_SPLASH:
                    mResponseMessengerSplash = msg.replyTo;
                    break;
                case MESSAGE_TYPE_REGISTER_MAIN:
                    mResponseMessengerMain = msg.replyTo;
                    break;
                case MESSAGE_TYPE_EVENT:
                    Bundle bundle = msg.getData();

                    if(bundle != null)
                    {
                        CharSequence message = bundle.getCharSequence(EVENT_BUNDLE_MESSAGE_KEY);
                        int messageType = bundle.getInt(EVENT_BUNDLE_TYPE_KEY);

                        // Only *_START codes begin work; any other type, including the *_DONE
                        // codes, is ignored.
                        switch (messageType)
                        {
                            case EVENT_TYPE_LOADING_PRODUCTS_START:
                                startLoadingProducts();
                                break;
                            case EVENT_TYPE_LOADING_ORDERS_START:
                                startLoadingOrders();
                                break;
                            case EVENT_TYPE_LOADING_OCCASIONS_START:
                                startLoadingOccasions();
                                break;
                            case EVENT_TYPE_LOADING_PAGES_START:
                                startLoadingPages();
                                break;
                        }
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    private void startLoadingProducts()
    {
        // On success the stored products are replaced wholesale before the splash registrant is
        // sent PRODUCTS_DONE.
        Backend.loadProducts(new Backend.LoadProductsCallback()
        {
            @Override
            public void onSuccess(List<Product> products)
            {
                DAO.replaceProducts(products);
                sendToSplashActivity("Loading done", EVENT_TYPE_LOADING_PRODUCTS_DONE);
            }

            @Override
            public void onError(String error)
            {
                sendToSplashActivity("Loading error", EVENT_TYPE_LOADING_ERROR);
            }
        });
    }

    private void startLoadingOrders()
    {
        // Orders, occasions and pages report to the main registrant, not the splash one.
        Backend.loadOrders(new Backend.LoadOrdersCallback()
        {
            @Override
            public void onSuccess(List<MyOrder> orders)
            {
                DAO.replaceOrders(orders);
                sendToMainActivity("Loading done", EVENT_TYPE_LOADING_ORDERS_DONE);
            }

            @Override
            public void onError(String error)
            {
                sendToMainActivity("Loading error", EVENT_TYPE_LOADING_ERROR);
            }
        });
    }

    private void startLoadingOccasions()
    {
        Backend.loadOccasions(new Backend.LoadOccasionsCallback()
        {
            @Override
            public void onSuccess(List<Occasion> occasions)
            {
                // Occasions are replaced in DAO before OCCASIONS_DONE is sent.
                DAO.replaceOccasions(occasions);
                sendToMainActivity("Loading done", EVENT_TYPE_LOADING_OCCASIONS_DONE);
            }

            @Override
            public void onError(String error)
            {
                sendToMainActivity("Loading error", EVENT_TYPE_LOADING_ERROR);
            }
        });
    }

    private void startLoadingPages()
    {
        Backend.loadPages(new Backend.LoadPagesCallback()
        {
            @Override
            public void onSuccess(List<Page> pages)
            {
                DAO.replacePages(pages);
                sendToMainActivity("Loading done", EVENT_TYPE_LOADING_PAGES_DONE);
            }

            @Override
            public void onError(String error)
            {
                // Only the generic error code is sent; the Backend error text is not forwarded.
                sendToMainActivity("Loading error", EVENT_TYPE_LOADING_ERROR);
            }
        });
    }
}
