/*
 * Shows one stored order, looked up through DAO by the id extra, with the recipient as the toolbar
 * label, and a reorder button that opens OrderActivity for the same product. show starts nothing
 * when the id is null or empty.
 */
package com.velvifen.bloomtown.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.dao.DAO;
import com.velvifen.bloomtown.models.MyOrder;

public class MyOrderActivity extends BaseActivity {

  public static final String ORDER_ID = "ORDER_ID";

  private MyOrder mOrder;
  private String mOrderId;

  public static void show(Activity activity, String orderId){
    if (!TextUtils.isEmpty(orderId)) {
      Intent intent = new Intent(activity, MyOrderActivity.class);
      intent.putExtra(ORDER_ID, orderId);
      activity.startActivity(intent);
      BaseActivity.animationRightToLeft(activity);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_myorder);
    showBackButton();
    mOrderId = getIntent().getStringExtra(ORDER_ID);
    // An id with no stored order leaves every text view with its layout content and the label
    // unchanged, and the reorder button then does nothing.
    mOrder = DAO.getOrder(mOrderId);

    TextView productName = (TextView) findViewById(R.id.myorder_product_name);
    TextView status = (TextView) findViewById(R.id.myorder_status);
    TextView address1 = (TextView) findViewById(R.id.myorder_address1);
    TextView address2 = (TextView) findViewById(R.id.myorder_address2);
    TextView address3 = (TextView) findViewById(R.id.myorder_address3);
    if (mOrder!=null){
      productName.setText(mOrder.getProductName());
      status.setText(mOrder.getStatus());
      address1.setText(mOrder.getAddress1());
      address2.setText(mOrder.getAddress2());
      address3.setText(mOrder.getAddress3());
      setLabel(mOrder.getRecipient());
    }
    findViewById(R.id.myorder_reorder_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mOrder != null) {
          // Reordering passes the product id together with the original order id.
          OrderActivity.show(MyOrderActivity.this, mOrder.getProductId(), mOrderId);
        }
      }
    });
  }

}
