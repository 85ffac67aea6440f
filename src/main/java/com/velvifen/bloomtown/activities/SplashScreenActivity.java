/*
 * Shows the startup screens while LoadingService loads products, then downloads the product photos
 * and opens MainActivity on the products page. onCreate starts and binds the service; on connect,
 * a register message with a reply messenger lets the service post events back to IncomingHandler.
 * When the first splash fragment times out, a start-loading event is sent, retried every 100 ms
 * until the binding connects, and the prepare fragment is shown. A products-done event starts the
 * photo downloads, and a shared counter starts MainActivity once every download has finished or
 * failed.
 */
package com.velvifen.bloomtown.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StorageReference;
import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.dao.DAO;
import com.velvifen.bloomtown.fragments.MainFragment;
import com.velvifen.bloomtown.fragments.SplashScreenBloomtownFragment;
import com.velvifen.bloomtown.fragments.SplashScreenPrepareFragment;
import com.velvifen.bloomtown.helpers.FragmentHelper;
import com.velvifen.bloomtown.loaders.Backend;
import com.velvifen.bloomtown.models.Product;
import com.velvifen.bloomtown.services.LoadingService;

import java.io.File;
import java.util.List;

public class SplashScreenActivity extends AppCompatActivity implements SplashScreenBloomtownFragment.SplashScreenBloomtownFragmentListener {

    /**
     * Downloads still outstanding; it is decremented on success, on failure, and when a download
     * cannot be set up.
     */
    private int mLoadingQueue;

    /**
     * Handed to the service as replyTo, so its events arrive in IncomingHandler on the main
     * thread.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    private Messenger mService = null;
    /**
     * Connected is true only between onServiceConnected and a disconnect or unbind; bound records
     * that bindService succeeded, and so whether unbindService is needed.
     */
    private boolean mLoadingServiceConnected = false;
    private boolean mLoadingServiceBound = false;
    private final Handler retryHandler = new Handler();

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            mLoadingServiceConnected = true;

            // The register message carries mMessenger as replyTo so the service has a channel for
            // its events back to this activity.
            Message msg = Message.obtain(null, LoadingService.MESSAGE_TYPE_REGISTER_SPLASH);
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            mLoadingServiceConnected = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        hideSystemBar();

        bindAndStartLoadingService();

        FragmentHelper.setFragment(getSupportFragmentManager(), SplashScreenBloomtownFragment.newInstance(), R.id.container);
    }

    @Override
    public void onSplashScreenBloomtownTimeout() {
        // start loading here

        sendToService("START_LOADING_PRODUCTS", LoadingService.EVENT_TYPE_LOADING_PRODUCTS_START, 0, "");

        FragmentHelper.setFragment(getSupportFragmentManager(), SplashScreenPrepareFragment.newInstance(), R.id.container);
    }

    @Override
    public void onBackPressed() {
        hideSystemBar();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unbindAndStopLoadingService();
        // Removes any pending sendToService retry, so the retry loop stops once the activity is
        // gone.
        retryHandler.removeCallbacksAndMessages(null);
    }

    private void hideSystemBar() {
        final int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        final View decorView = getWindow().getDecorView();

        decorView.setSystemUiVisibility(uiOptions);
    }

    private void showSystemBar() {
        final int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
        final View decorView = getWindow().getDecorView();

        decorView.setSystemUiVisibility(uiOptions);
    }

    public void bindAndStartLoadingService() {
        // The service is started as well as bound, so it is not tied only to this binding; both
        // are undone in unbindAndStopLoadingService.
        startService(new Intent(this, LoadingService.class));
        mLoadingServiceBound = bindService(new Intent(this, LoadingService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindAndStopLoadingService() {
        // A binding is unbound whether or not it has connected yet.
        if (mLoadingServiceBound) {
            unbindService(serviceConnection);
            stopService(new Intent(this, LoadingService.class));
            mLoadingServiceConnected = false;
            mLoadingServiceBound = false;
        }
    }

    /**
     * Packs the event into a Bundle under LoadingService's keys. strData is added only when
     * non-empty and intData only when non-null, so the timeout call, with 0 and "", sends the int
     * but no string.
     */
    private void sendToService(final CharSequence message,
                               final Integer eventType,
                               final Integer intData,
                               final String strData) {
        if (mLoadingServiceConnected) {
            final Message msg = Message.obtain(null, LoadingService.MESSAGE_TYPE_EVENT);
            final Bundle bundle = new Bundle();

            bundle.putCharSequence(LoadingService.EVENT_BUNDLE_MESSAGE_KEY, message);
            bundle.putInt(LoadingService.EVENT_BUNDLE_TYPE_KEY, eventType);
            if (!TextUtils.isEmpty(strData))
                bundle.putString(LoadingService.EVENT_BUNDLE_STRING_DATA_KEY, strData);
            if (intData != null)
                bundle.putInt(LoadingService.EVENT_BUNDLE_INT_DATA_KEY, intData);
            msg.setData(bundle);

            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        } else {
            // retry until the service is connected, or the activity is destroyed
            retryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendToService(message, eventType, intData, strData);
                }
            }, 100);
        }
    }

    // Handle messages from LoadingService
    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case LoadingService.MESSAGE_TYPE_EVENT:
                    Bundle b = msg.getData();
                    if (b == null) {
                        break;
                    }

                    // Only the products-done event is acted on; other types fall through and are
                    // dropped.
                    final int eventType = b.getInt(LoadingService.EVENT_BUNDLE_TYPE_KEY);

                    switch (eventType) {
                        case LoadingService.EVENT_TYPE_LOADING_PRODUCTS_DONE:
                            loadProductImages();
                            break;
                        default:
                    }

                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Downloads each product's photo into the app-private imageDir directory and counts down. For
     * example, with three products of which one cannot be set up, the loop leaves the counter at
     * 2, and the second of the two callbacks starts MainActivity.
     */
    private void loadProductImages() {
        // Load product images
        List<Product> products = DAO.getProducts();
        mLoadingQueue = products.size();

        for (Product product : products) {
            try {
                ContextWrapper cw = new ContextWrapper(getApplicationContext());
                // The file name is the part after the last '/': "a/b/rose.jpg" gives "rose.jpg",
                // and a path with no '/' is used whole because lastIndexOf returns -1.
                String imageName = product.getPhoto().substring(product.getPhoto().lastIndexOf('/') + 1);

                File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                final File imageFile = new File(directory, imageName);

                // The photo field is used as the path in Firebase Storage.
                StorageReference imageRef = Backend.storageRef.child(product.getPhoto());

                // Listeners added without an executor run on the main thread, so the counter is
                // changed only there.
                imageRef.getFile(imageFile)
                        .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                --mLoadingQueue;
                                if (mLoadingQueue <= 0) {
                                    MainActivity.start(SplashScreenActivity.this, true, MainFragment.PAGE_PRODUCTS);
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception exception) {
                                --mLoadingQueue;
                                if (mLoadingQueue <= 0) {
                                    MainActivity.start(SplashScreenActivity.this, true, MainFragment.PAGE_PRODUCTS);
                                }
                            }
                        });
            } catch (Exception e) {
                // A download that cannot be set up counts as done, so startup goes on
                --mLoadingQueue;
            }
        }
        // With an empty list, or when every download failed to set up, the counter is 0 here and
        // MainActivity starts directly.
        if (mLoadingQueue <= 0) {
            MainActivity.start(this, true, MainFragment.PAGE_PRODUCTS);
        }
    }
}
