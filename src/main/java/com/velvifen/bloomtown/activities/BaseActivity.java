/*
 * Wraps every subclass layout inside a shared toolbar frame and offers toolbar controls,
 * per-activity string preferences, fragment swaps through FragmentHelper, and transition
 * animations. setContentView inflates the base layout, nests the subclass view in its content
 * frame, then looks up the toolbar widgets, so every show, hide and label method needs
 * setContentView to have run first. The back and close buttons both go to onBackPressed, which
 * picks the exit animation from which of those buttons is visible.
 */
package com.velvifen.bloomtown.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.helpers.FragmentHelper;

public abstract class BaseActivity extends AppCompatActivity {

  RelativeLayout fullLayout;

  private Toolbar toolbar;
  private ImageView btnBack, btnClose;
  private TextView btnSkip, btnOccasion, toolbarLabel;

  /**
   * Writes to this activity's own preferences file, because getPreferences is keyed by the
   * activity class, so a value stored by one subclass is not seen by getPreference in another;
   * commit writes synchronously on the calling thread.
   */
  public void setPreference(String keyData, String valueData){
    SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putString(keyData, valueData);
    editor.commit();
  }

  public String getPreference(String keyData, String defaultValues ){
    SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
    return sharedPref.getString(keyData, defaultValues);
  }

  @Override
  public void setContentView(int layoutResID) {
    // Inflating with no parent and handing the view on sends layout-id content through the same
    // wrapping as a view.
    setContentView(getLayoutInflater().inflate(layoutResID, null));
  }

  @Override
  public void setContentView(View view) {
    // Create the new layout (toolbar + layout)
    fullLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.activity_base, null);
    // The subclass view is nested in the base layout's content frame, so a subclass's findViewById
    // still finds its own views once the full layout is set.
    FrameLayout contentLayout = (FrameLayout) fullLayout.findViewById(R.id.content_layout);
    contentLayout.addView(view);
    initializeControls(fullLayout);
    super.setContentView(fullLayout);
  }

  private void initializeControls(View view){
    toolbar = (Toolbar) view.findViewById(R.id.app_toolbar);

    btnBack     = (ImageView) view.findViewById(R.id.toolbar_btn_back);
    btnClose    = (ImageView) view.findViewById(R.id.toolbar_btn_close);
    btnSkip     = (TextView) view.findViewById(R.id.toolbar_btn_skip);
    btnOccasion = (TextView) view.findViewById(R.id.toolbar_btn_occasion);
    toolbarLabel = (TextView) view.findViewById(R.id.toolbar_label);

    // Back and close share one handler, and onBackPressed chooses the animation by which button is
    // visible, not by which one was tapped.
    btnBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });

    btnClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
    // Setup label
    try {
      // The label comes from the activity's manifest label resource; if there is none, getString
      // throws and the catch leaves the label as the layout defines it, and an empty label also
      // leaves it untouched.
      String label = getString(getPackageManager().getActivityInfo(getComponentName(), 0).labelRes);
      if(!TextUtils.isEmpty(label)){
        toolbarLabel.setVisibility(View.VISIBLE);
        toolbarLabel.setText(label);
      }
    } catch (Exception e) {}
  }

  public void showToolbar(){
    toolbar.setVisibility(View.VISIBLE);
  }

  public void hideToolbar(){
    toolbar.setVisibility(View.GONE);
  }

  public void showBackButton(){
    btnBack.setVisibility(View.VISIBLE);
  }

  public void hideBackButton(){
    btnBack.setVisibility(View.GONE);
  }

  public void showCloseButton(){
    btnClose.setVisibility(View.VISIBLE);
  }

  public void hideCloseButton(){
    btnClose.setVisibility(View.GONE);
  }

  /**
   * Replaces the default listener that calls onBackPressed, so the close button no longer runs
   * that exit logic unless the new listener does.
   */
  public void setCloseButtonClickListener(View.OnClickListener listener){
    btnClose.setOnClickListener(listener);
  }

  public void showSkipButton(){
    btnSkip.setVisibility(View.VISIBLE);
  }

  public void hideSkipButton(){
    btnSkip.setVisibility(View.GONE);
  }

  public void showOccasionButton(){
    btnOccasion.setVisibility(View.VISIBLE);
  }

  public void hideOccasionButton(){
    btnOccasion.setVisibility(View.GONE);
  }

  public void setLabel(int resId){
    setLabel(getString(resId));
  }

  public void setLabel(String label) {
    toolbarLabel.setText(label);
  }

  /**
   * Each of these delegates to FragmentHelper with this activity's support fragment manager.
   */
  public void setFragment(Fragment fragment, int layoutId){
    FragmentHelper.setFragment(getSupportFragmentManager(), fragment, layoutId);
  }

  public void setFragmentWithRightToLeftAnimation(Fragment fragment, int layoutResId, boolean addToBackStack){
    FragmentHelper.setFragmentWithRightToLeftAnimation(getSupportFragmentManager(), fragment, layoutResId, addToBackStack);
  }

  public void setFragmentWithLeftToRightAnimation(Fragment fragment, int layoutResId, boolean addToBackStack){
    FragmentHelper.setFragmentWithLeftToRightAnimation(getSupportFragmentManager(), fragment, layoutResId, addToBackStack);
  }

  public void setFragmentWithBottomToTopAnimation(Fragment fragment, int layoutResId, boolean addToBackStack){
    FragmentHelper.setFragmentWithBottomToTopAnimation(getSupportFragmentManager(), fragment, layoutResId, addToBackStack);
  }

  public void setFragmentWithFadeAnimation(Fragment fragment, int layoutResId, boolean addToBackStack){
    FragmentHelper.setFragmentWithFadeAnimation(getSupportFragmentManager(), fragment, layoutResId, addToBackStack);
  }

  @Override
  public void onBackPressed() {
    // The back button wins when both are visible: back uses the left-side animations, close the
    // bottom finish animations, and with neither visible the default transition is kept.
    if (btnBack.getVisibility()==View.VISIBLE) {
      onBackPressedWithAnimation();
    } else if (btnClose.getVisibility()==View.VISIBLE){
      super.onBackPressed();
      overridePendingTransition(R.anim.activity_finish_enter_bottom, R.anim.activity_finish_exit_bottom);
    } else {
      super.onBackPressed();
    }
  }

  public void onBackPressedWithAnimation () {
    super.onBackPressed();
    overridePendingTransition(R.anim.activity_start_enter_left_side, R.anim.activity_start_exit_left_side);
  }

  /**
   * Each helper overrides the pending transition, so it must be called right after startActivity
   * or finish on the given activity to take effect.
   */
  public static void animationRightToLeft(Activity activity){
    activity.overridePendingTransition(R.anim.activity_start_enter_right_side, R.anim.activity_start_exit_right_side);
  }

  public static void animationLeftToRight(Activity activity){
    activity.overridePendingTransition(R.anim.activity_start_enter_left_side, R.anim.activity_start_exit_left_side);
  }

  public static void animationDownToUp(Activity activity){
    activity.overridePendingTransition(R.anim.activity_start_enter_bottom, R.anim.activity_start_exit_bottom);
  }

  public static void animationUpToDown(Activity activity){
    activity.overridePendingTransition(R.anim.activity_start_enter_top, R.anim.activity_start_exit_top);
  }

}
