/*
 * Hosts the main screen: a MainFragment in R.id.container with the toolbar hidden, plus a started
 * and bound LoadingService reached through Messengers. On connect it registers mMessenger with the
 * service; fragment view-created callbacks and the login entry send loading-start events through
 * sendToService, which retries every 100 ms until connected. Events coming back arrive on
 * IncomingHandler, where an orders-done event tells MainFragment to show cached orders. Profile
 * list taps are dispatched by position, with one mapping for a signed-in Firebase user and another
 * for a signed-out one.
 */
package com.velvifen.bloomtown.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.dao.DAO;
import com.velvifen.bloomtown.fragments.MainFragment;
import com.velvifen.bloomtown.fragments.OrdersFragment;
import com.velvifen.bloomtown.fragments.ProductsFragment;
import com.velvifen.bloomtown.fragments.ProfileFragment;
import com.velvifen.bloomtown.helpers.ToastHelper;
import com.velvifen.bloomtown.loaders.Backend;
import com.velvifen.bloomtown.models.MyOrder;
import com.velvifen.bloomtown.services.LoadingService;

public class MainActivity extends BaseActivity implements MainFragment.OnMainFragmentListener,
        OrdersFragment.OnOrdersFragmentListener, ProductsFragment.OnProductsFragmentListener,
        ProfileFragment.OnProfileFragmentListener {

  public static final String MAIN_START_PAGE = "MAIN_START_PAGE";
  public static final String MAIN_ORDER = "MAIN_ORDER";

  // Profile options index
  private final int PROFILE_LOGGEDIN_ORDERS        = 0;
  private final int PROFILE_LOGGEDIN_OCCASIONS     = 1;
  private final int PROFILE_LOGGEDIN_PAYMENT       = 2;
  private final int PROFILE_LOGGEDIN_PASSWORD      = 3;
  private final int PROFILE_LOGGEDIN_EMAIL         = 4;
  private final int PROFILE_LOGGEDIN_ABOUT         = 5;
  private final int PROFILE_LOGGEDIN_HELP          = 6;
  private final int PROFILE_LOGGEDIN_FAQ           = 7;
  private final int PROFILE_LOGGEDIN_FLOWER_CARE   = 8;
  private final int PROFILE_LOGGEDIN_TERMS         = 9;
  private final int PROFILE_LOGGEDIN_LOGOUT        = 10;
  // Profile options index
  private final int PROFILE_LOGGEDOUT_ORDERS        = 0;
  /**
   * The two sets reuse the same positions for different items, e.g. position 2 means payment when
   * signed in but about when signed out, so onProfileListItemClick checks the user before
   * switching.
   */
  private final int PROFILE_LOGGEDOUT_OCCASIONS     = 1;
  private final int PROFILE_LOGGEDOUT_ABOUT         = 2;
  private final int PROFILE_LOGGEDOUT_HELP          = 3;
  private final int PROFILE_LOGGEDOUT_FAQ           = 4;
  private final int PROFILE_LOGGEDOUT_FLOWER_CARE   = 5;
  private final int PROFILE_LOGGEDOUT_TERMS         = 6;
  private final int PROFILE_LOGGEDOUT_LOGIN         = 7;

  /** Messenger for communicating with service. */
  final Messenger mMessenger = new Messenger(new IncomingHandler());
  /** Service to send message */
  private Messenger mService = null;
  /**
   * Set true only in onServiceConnected. It gates sendToService.
   */
  private boolean mLoadingServiceConnected = false;
  /** Set when bindService succeeds. It gates unbinding. */
  private boolean mLoadingServiceBound = false;
  /** Posts sendToService's retries, which onDestroy drops. */
  private final Handler retryHandler = new Handler();

  private MyOrder mOrder = null;

  /**
   * Starts a fresh task with MainActivity as its only activity: CLEAR_TASK together with NEW_TASK
   * removes every activity already in the task, and the caller is finished as well.
   */
  public static void start(Activity activity, boolean applyFadeAnimation, int startPage){
    Intent intent = new Intent(activity, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.putExtra(MAIN_START_PAGE, startPage);
    activity.startActivity(intent);
    if (applyFadeAnimation){
      activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    } else {
      activity.overridePendingTransition(R.anim.activity_start_enter_bottom, R.anim.activity_start_exit_bottom);
    }
    activity.finish();
  }

  /**
   * Same as the other start, but also attaches order as a serializable extra when it is non-null;
   * without it getOrder later returns null.
   */
  public static void start(Activity activity, boolean applyFadeAnimation, int startPage, MyOrder order){
    Intent intent = new Intent(activity, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.putExtra(MAIN_START_PAGE, startPage);
    if (order!=null){
      intent.putExtra(MAIN_ORDER, order);
    }
    activity.startActivity(intent);
    if (applyFadeAnimation){
      activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    } else {
      activity.overridePendingTransition(R.anim.activity_start_enter_bottom, R.anim.activity_start_exit_bottom);
    }
    activity.finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_container);
    // The service is started and bound before the fragment is added, and fragment callbacks that
    // fire before the connection completes are held back by sendToService's retries.
    hideToolbar();
    bindAndStartLoadingService();
    mOrder = (MyOrder) getIntent().getSerializableExtra(MAIN_ORDER);
    if (getIntent() != null) {
      // Start page defaults to products when the extra is absent.
      setFragment(MainFragment.newInstance(getIntent().getIntExtra(MAIN_START_PAGE, MainFragment.PAGE_PRODUCTS)), R.id.container);
    } else {
      setFragment(MainFragment.newInstance(MainFragment.PAGE_PRODUCTS), R.id.container);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // stopService is needed as well as unbinding because the service was also started, and a
    // started service keeps running after unbind.
    unbindAndStopLoadingService();
    // Without this, queued sendToService runnables would keep reposting themselves after
    // destruction, since unbinding leaves the connected flag false.
    retryHandler.removeCallbacksAndMessages(null);
  }

  @Override
  public void onBackPressed() {
    // Fragment back stack entries are popped first; the activity handles back itself only when
    // there is nothing left to pop.
    if(getSupportFragmentManager().popBackStackImmediate()){
      getSupportFragmentManager().findFragmentById(R.id.container);
    } else {
      super.onBackPressed();
    }
  }

  public void bindAndStartLoadingService() {
    // startService keeps the service running apart from this binding; bindService only reports
    // whether the bind was accepted, and the connection itself arrives later in
    // onServiceConnected.
    startService(new Intent(this, LoadingService.class));
    mLoadingServiceBound = bindService(new Intent(this, LoadingService.class), serviceConnection, Context.BIND_AUTO_CREATE);
  }

  public void unbindAndStopLoadingService() {
    // The bound flag makes a second call a no-op and skips unbinding when bindService failed;
    // stopService runs only on this same path.
    if (mLoadingServiceBound) {
      unbindService(serviceConnection);
      stopService(new Intent(this, LoadingService.class));
      mLoadingServiceConnected = false;
      mLoadingServiceBound = false;
    }
  }

  private ServiceConnection serviceConnection = new ServiceConnection() {
    // Runs on the main thread once the bind completes; sending mMessenger as replyTo is what lets
    // the service post events back to IncomingHandler, and the connected flag releases pending
    // retries.
    public void onServiceConnected(ComponentName className, IBinder service) {
      mService = new Messenger(service);
      mLoadingServiceConnected = true;
      // Register this activity as a client of the loading service
      Message msg = Message.obtain(null, LoadingService.MESSAGE_TYPE_REGISTER_MAIN);
      msg.replyTo = mMessenger;
      try {
        mService.send(msg);
      } catch (RemoteException e) {
        // A failed registration is only logged; the connected flag stays true, so later requests
        // are still sent.
        e.printStackTrace();
      }
    }
    public void onServiceDisconnected(ComponentName className) {
      // With the flag cleared, later sendToService calls queue retries until onServiceConnected
      // runs again.
      mService = null;
      mLoadingServiceConnected = false;
    }
  };

  private void hideSystemBar(){
    View decorView = getWindow().getDecorView();
    // FULLSCREEN replaces all current system UI flags with just this one; showSystemBar's VISIBLE
    // value clears every flag.
    int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
    decorView.setSystemUiVisibility(uiOptions);
  }

  private void showSystemBar(){
    View decorView = getWindow().getDecorView();
    int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
    decorView.setSystemUiVisibility(uiOptions);
  }

  @Override
  public void onHideSystemBar() {
    hideSystemBar();
  }

  @Override
  public void onShowSystemBar() {
    showSystemBar();
  }

  @Override
  public void onListenerUpdateOrdersView() {
  }

  /**
   * Null unless the activity was started through the start overload with a non-null order.
   */
  public MyOrder getOrder(){
    return mOrder;
  }

  @Override
  public void onProductsFragmentViewCreated() {
    // Each view-created callback asks the service to start a load; intData 0 is always put, while
    // the empty stringData leaves the string key out of the bundle.
    sendToService("START_LOADING_PAGES", LoadingService.EVENT_TYPE_LOADING_PAGES_START, 0, "");
  }

  @Override
  public void onOrdersFragmentViewCreated() {
    sendToService("START_LOADING_ORDERS", LoadingService.EVENT_TYPE_LOADING_ORDERS_START, 0, "");
  }

  @Override
  public void onProfileFragmentViewCreated() {
    sendToService("START_LOADING_OCCASIONS", LoadingService.EVENT_TYPE_LOADING_OCCASIONS_START, 0, "");
  }

  @Override
  public void onProfileListItemClick(int position) {
    Fragment fragment;
    // The signed-in state is read on every tap, so the same position maps to different actions
    // before and after a sign-in or sign-out.
    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    if (user!=null){
      switch (position){
        case PROFILE_LOGGEDIN_ORDERS:
          // The orders entry opens no new activity; it asks the MainFragment filling the
          // container, if any, to switch to its orders page.
          fragment = getSupportFragmentManager().findFragmentById(R.id.container);
          if (fragment!=null && fragment instanceof MainFragment){
            ((MainFragment) fragment).showOrdersFragment();
          }
          break;
        case PROFILE_LOGGEDIN_OCCASIONS:
          OccasionsActivity.show(this);
          break;
        case PROFILE_LOGGEDIN_PAYMENT:
          UserActivity.show(this, UserActivity.PAGE_CURRENT_CARD);
          break;
        case PROFILE_LOGGEDIN_PASSWORD:
          UserActivity.show(this, UserActivity.PAGE_CHANGE_PASSWORD);
          break;
        case PROFILE_LOGGEDIN_EMAIL:
          UserActivity.show(this, UserActivity.PAGE_CHANGE_EMAIL);
          break;
        case PROFILE_LOGGEDIN_ABOUT:
          ContentActivity.show(this, ContentActivity.PAGE_ABOUT, getString(R.string.about_label));
          break;
        case PROFILE_LOGGEDIN_HELP:
          ContentActivity.show(this, ContentActivity.PAGE_HELP, getString(R.string.help_label));
          break;
        case PROFILE_LOGGEDIN_FAQ:
          ContentActivity.show(this, ContentActivity.PAGE_FAQ, getString(R.string.faq_label));
          break;
        case PROFILE_LOGGEDIN_FLOWER_CARE:
          ContentActivity.show(this, ContentActivity.PAGE_FLOWERCARE, getString(R.string.flowercare_label));
          break;
        case PROFILE_LOGGEDIN_TERMS:
          ContentActivity.show(this, ContentActivity.PAGE_TERMS, getString(R.string.terms_label));
          break;
        case PROFILE_LOGGEDIN_LOGOUT:
          // Sign-out also deletes the cached orders and occasions through DAO and returns
          // MainFragment to its products page.
          Backend.signOut();
          ToastHelper.showSuccessView(this);
          DAO.deleteOrders();
          DAO.deleteOccasions();
          fragment = getSupportFragmentManager().findFragmentById(R.id.container);
          if (fragment!=null && fragment instanceof MainFragment){
            ((MainFragment) fragment).showProductsFragment();
          }
          break;
      }
    }else {
      switch (position){
        case PROFILE_LOGGEDOUT_ORDERS:
          fragment = getSupportFragmentManager().findFragmentById(R.id.container);
          if (fragment!=null && fragment instanceof MainFragment){
            ((MainFragment) fragment).showOrdersFragment();
          }
          break;
        case PROFILE_LOGGEDOUT_OCCASIONS:
          OccasionsActivity.show(this);
          break;
        case PROFILE_LOGGEDOUT_ABOUT:
          ContentActivity.show(this, ContentActivity.PAGE_ABOUT, getString(R.string.about_label));
          break;
        case PROFILE_LOGGEDOUT_HELP:
          ContentActivity.show(this, ContentActivity.PAGE_HELP, getString(R.string.help_label));
          break;
        case PROFILE_LOGGEDOUT_FAQ:
          ContentActivity.show(this, ContentActivity.PAGE_FAQ, getString(R.string.faq_label));
          break;
        case PROFILE_LOGGEDOUT_FLOWER_CARE:
          ContentActivity.show(this, ContentActivity.PAGE_FLOWERCARE, getString(R.string.flowercare_label));
          break;
        case PROFILE_LOGGEDOUT_TERMS:
          ContentActivity.show(this, ContentActivity.PAGE_TERMS, getString(R.string.terms_label));
          break;
        case PROFILE_LOGGEDOUT_LOGIN:
          // Both loads are requested as soon as the sign-in screen opens, not after a sign-in
          // finishes.
          UserActivity.show(this, UserActivity.PAGE_SIGNIN);
          sendToService("START_LOADING_ORDERS", LoadingService.EVENT_TYPE_LOADING_ORDERS_START, 0, "");
          sendToService("START_LOADING_OCCASIONS", LoadingService.EVENT_TYPE_LOADING_OCCASIONS_START, 0, "");
          break;
      }
    }
  }

  /**
   * Every request goes out as what 10 with a Bundle holding "data", "messageType" and optionally
   * "intData" and "stringData". While unbound it reschedules itself every 100 ms on retryHandler,
   * with no retry count, until the activity is destroyed.
   */
  private void sendToService(final CharSequence message, final Integer eventType, final Integer intData, final String stringData){
    // Example: a call at 0 ms with the connection arriving at 250 ms fails at 0, 100 and 200 ms
    // and is sent on the attempt at 300 ms, with the same captured arguments.
    if (mLoadingServiceConnected){
      Message msg = Message.obtain(null, LoadingService.MESSAGE_TYPE_EVENT);
      Bundle bundle = new Bundle();
      bundle.putCharSequence(LoadingService.EVENT_BUNDLE_MESSAGE_KEY, message);
      bundle.putInt(LoadingService.EVENT_BUNDLE_TYPE_KEY, eventType);
      // TextUtils.isEmpty treats null and an empty string alike, so both leave the string key
      // absent; a null intData likewise omits the int key.
      if(!TextUtils.isEmpty(stringData)){
        bundle.putString(LoadingService.EVENT_BUNDLE_STRING_DATA_KEY, stringData);
      }
      if (intData != null) {
        bundle.putInt(LoadingService.EVENT_BUNDLE_INT_DATA_KEY, intData);
      }
      msg.setData(bundle);
      try {
        mService.send(msg);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    } else{
      // Retry until the service is bound
      retryHandler.postDelayed(new Runnable() {
        public void run() {
          sendToService(message, eventType, intData, stringData);
        }
      }, 100);
    }
  }

  /**
   * Created in a field initializer, so it uses the looper of the thread that constructs the
   * activity, and its fragment calls run there.
   */
  private class IncomingHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      if (msg.what == LoadingService.MESSAGE_TYPE_EVENT) {
        Bundle b = msg.getData();
        if (b!=null) {
          Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
          // Only the orders-done event is acted on; any other event type falls through the switch,
          // and the container fragment must be a MainFragment for cached orders to be shown.
          final int eventType = b.getInt(LoadingService.EVENT_BUNDLE_TYPE_KEY);
          switch (eventType){
            case LoadingService.EVENT_TYPE_LOADING_ORDERS_DONE:
              if (fragment != null && fragment instanceof MainFragment) {
                ((MainFragment) fragment).callShowCachedOrders();
              }
              break;
          }
        }
      } else {
        super.handleMessage(msg);
      }
    }
  }

}
