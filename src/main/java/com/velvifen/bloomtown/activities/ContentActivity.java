/*
 * Shows a static text page looked up by id through DAO, with the page id and title passed as
 * intent extras by show. show opens it with a right-to-left transition, and onCreate renders the
 * page's HTML content with tappable links.
 */
package com.velvifen.bloomtown.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.dao.DAO;
import com.velvifen.bloomtown.models.Page;

public class ContentActivity extends BaseActivity {

  public static final String CONTENT_PAGE_ID = "CONTENT_PAGE_ID";
  public static final String CONTENT_PAGE_TITLE = "CONTENT_PAGE_TITLE";
  public static final String PAGE_ABOUT       = "about";
  public static final String PAGE_FAQ         = "faq";
  public static final String PAGE_FLOWERCARE  = "flowercare";
  public static final String PAGE_HELP        = "help";
  public static final String PAGE_TERMS       = "terms";

  private String pageId;

  public static void show(Activity activity, String pageId, String title){
    Intent intent = new Intent(activity, ContentActivity.class);
    intent.putExtra(CONTENT_PAGE_ID, pageId);
    intent.putExtra(CONTENT_PAGE_TITLE, title);
    activity.startActivity(intent);
    BaseActivity.animationRightToLeft(activity);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_content);

    pageId = getIntent().getStringExtra(CONTENT_PAGE_ID);
    // The title extra replaces any manifest label set during setContentView; without the extra the
    // label is left empty.
    setLabel(getIntent().getStringExtra(CONTENT_PAGE_TITLE));
    showBackButton();

    TextView content = (TextView) findViewById(R.id.content_text);
    Page page = DAO.getPage(pageId);
    // For an unknown page id DAO gives null here and the text view keeps its layout content;
    // otherwise the HTML is parsed and LinkMovementMethod makes its links respond to taps.
    if (page!=null){
      content.setText(Html.fromHtml(page.getContent()));
      content.setMovementMethod(LinkMovementMethod.getInstance());
    }
  }
}
