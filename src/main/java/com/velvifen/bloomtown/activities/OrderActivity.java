/*
 * Hosts the order flow: it builds the MyOrder being placed and shows RecipientFragment, which,
 * like the later fragments, reads and writes the shared order state through the OrderListener
 * accessors here. onCreate has three starts. A passed-in order, or no reorder id, orders the given
 * product. A reorder id copies a stored order and refreshes its price and coupon while its product
 * still exists. When the product is gone, the product fields are cleared and a dialog offers to
 * pick another product. The card scan, image and user data are held here for the fragments to set
 * and read.
 */
package com.velvifen.bloomtown.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.view.View;

import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.dao.DAO;
import com.velvifen.bloomtown.fragments.BaseFragment;
import com.velvifen.bloomtown.fragments.MainFragment;
import com.velvifen.bloomtown.fragments.RecipientFragment;
import com.velvifen.bloomtown.models.MyOrder;
import com.velvifen.bloomtown.models.Product;

import io.card.payment.CreditCard;

import java.util.Map;

public class OrderActivity extends BaseActivity implements BaseFragment.BaseFragmentListener, BaseFragment.OrderListener {

    /**
     * Extra keys: the product id to order, the id of a stored order to repeat, and an optional
     * serialized MyOrder to continue.
     */
    public static final String ORDER_PRODUCT_ID = "ORDER_PRODUCT_ID";
    public static final String ORDER_REORDER_ID = "ORDER_REORDER_ID";
    public static final String ORDER_ORDER = "ORDER_ORDER";

    private MyOrder mOrder;
    private CreditCard mCardScan;
    private Uri mOrderImage;
    private Map<String, String> mUser;

    public static void show(Activity activity, String product_id, String reorderId) {
        final Intent intent = new Intent(activity, OrderActivity.class);

        intent.putExtra(ORDER_PRODUCT_ID, product_id);
        intent.putExtra(ORDER_REORDER_ID, reorderId);

        activity.startActivity(intent);
        animationDownToUp(activity);
    }

    /**
     * Same as the three-argument show, but it also passes an order; a null order adds no extra, so
     * onCreate falls back to the reorder id.
     */
    public static void show(Activity activity, String product_id, String reorderId, MyOrder order) {
        final Intent intent = new Intent(activity, OrderActivity.class);

        intent.putExtra(ORDER_PRODUCT_ID, product_id);
        intent.putExtra(ORDER_REORDER_ID, reorderId);
        if (order != null) {
            intent.putExtra(ORDER_ORDER, order);
        }

        activity.startActivity(intent);
        animationDownToUp(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        hideToolbar();
        showSystemBar();

        final String reorderId = getIntent().getStringExtra(ORDER_REORDER_ID);
        final MyOrder existingOrder = (MyOrder) getIntent().getSerializableExtra(ORDER_ORDER);

        // A passed-in order wins over the reorder id; with neither, a new order is started.
        if (existingOrder != null || TextUtils.isEmpty(reorderId)) {
            // The product id comes from the extra, and the product returned is dereferenced
            // directly. A passed-in order keeps its recipient and takes this product.
            final Product product = DAO.getProduct(getIntent().getStringExtra(ORDER_PRODUCT_ID));
            mOrder = existingOrder != null ? existingOrder : new MyOrder();
            mOrder.setStatus("pending");
            mOrder.setProductId(product.getProductId());
            mOrder.setProductName(product.getName());
            mOrder.setProductPhoto(product.getPhoto());
            mOrder.setAmount(product.getPrice());
            setFragment(RecipientFragment.newInstance(), R.id.order_container);
        } else {
            // Reorder: status, price and coupon are reset from the current product, and the
            // recipient and other stored fields are kept. It is a copy: Sugar keeps the row of an
            // order it loaded, so saving the loaded one after payment would overwrite the old order.
            final Parcel copy = Parcel.obtain();
            copy.writeSerializable(DAO.getOrder(reorderId));
            // The read must start at the beginning of the parcel, because the write left the
            // position at its end.
            copy.setDataPosition(0);
            mOrder = (MyOrder) copy.readSerializable();
            copy.recycle();
            // The product is looked up by the id the old order stored, so a product removed since
            // then yields null.
            final Product product = DAO.getProduct(mOrder.getProductId());
            if (product != null) {
                mOrder.setStatus("pending");
                mOrder.setAmount(product.getPrice());
                mOrder.setCoupon("");
                setFragment(RecipientFragment.newInstance(), R.id.order_container);
            } else {
                // The product fields and order id are cleared so the carried order holds no stale
                // product; the recipient and other stored details remain for the next product
                // choice.
                mOrder.setStatus("pending");
                mOrder.setOrderId("");
                mOrder.setAmount("");
                mOrder.setCoupon("");
                mOrder.setProductId("");
                mOrder.setProductName("");
                mOrder.setProductPhoto("");

                new AlertDialog.Builder(this)
                        .setTitle(R.string.out_of_stock_label)
                        .setMessage(getResources().getString(R.string.out_of_stock_text) + " " + mOrder.getRecipient())
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                onBackPressed();
                            }

                        })
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Yes opens the products page in MainActivity with this order
                                // attached; No backs out of the order screen.
                                MainActivity.start(OrderActivity.this,true, MainFragment.PAGE_PRODUCTS, mOrder);
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A fragment step on the back stack is popped first; only when none is left does the
        // activity close.
        if (getSupportFragmentManager().popBackStackImmediate()) {
            getSupportFragmentManager().findFragmentById(R.id.container);

        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onBackButtonClicked() {
        onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showSystemBar() {
        // SYSTEM_UI_FLAG_VISIBLE is 0, so this clears every system UI flag on this window and the
        // status bar shows.
        final int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
        final View decorView = getWindow().getDecorView();

        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * The getters and setters below are the OrderListener state the order fragments share; nothing
     * here checks or copies the values.
     */
    @Override
    public MyOrder getOrder() {
        return mOrder;
    }

    @Override
    public void setOrder(MyOrder mOrder) {
        this.mOrder = mOrder;
    }

    @Override
    public Uri getOrderImage() {
        return mOrderImage;
    }

    @Override
    public void setOrderImage(Uri image) {
        this.mOrderImage = image;
    }

    @Override
    public CreditCard getCreditCard() {
        return mCardScan;
    }

    @Override
    public void setCreditCard(CreditCard cardScan) {
        this.mCardScan = cardScan;
    }

    @Override
    public Map<String, String> getUserData() {
        return mUser;
    }

    @Override
    public void setUser(Map<String, String> user) {
        mUser = user;
    }
}
