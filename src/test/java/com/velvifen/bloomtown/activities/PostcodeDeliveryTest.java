/*
 * Drives the first two order steps on OrderActivity: the postcode wheel and then the delivery-date
 * wheel. The activity is built for the first stored product with an order that already has a
 * postcode, the postcode fragment is put in the order container by hand, and each wheel is moved
 * with OccasionsTest.drag before its button is pressed. Each press must store the pick in the
 * activity's order and move on to the next fragment.
 */
package com.velvifen.bloomtown.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.adapters.FilterAdapter;
import com.velvifen.bloomtown.dao.DAO;
import com.velvifen.bloomtown.fragments.CardFragment;
import com.velvifen.bloomtown.fragments.DeliveryFragment;
import com.velvifen.bloomtown.fragments.PostcodeFragment;
import com.velvifen.bloomtown.helpers.DateHelper;
import com.velvifen.bloomtown.models.MyOrder;
import com.velvifen.bloomtown.stubs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import kankan.wheel.widget.WheelView;

@RunWith(RobolectricTestRunner.class)
public class PostcodeDeliveryTest {

    @Test
    public void postcodeWheelSavesThePickedPostcodeThenTheDeliveryWheelSavesThePickedDate() throws Exception {
        AppHost.reset();
        // Starting the main activity after the reset is what fills DAO.getProducts(), whose first
        // product the order uses.
        AppHost.start();
        MyOrder order = new MyOrder();
        order.setRecipient("Ann");
        order.setPostcode("Dublin 6");
        // An empty reorder id and a prefilled order, whose postcode shapes where the wheel opens.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class)
                .putExtra(OrderActivity.ORDER_PRODUCT_ID, DAO.getProducts().get(0).getProductId())
                .putExtra(OrderActivity.ORDER_REORDER_ID, "").putExtra(OrderActivity.ORDER_ORDER, order);
        OrderActivity screen = Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
        screen.getSupportFragmentManager().beginTransaction()
                .replace(R.id.order_container, PostcodeFragment.newInstance()).commit();
        // Draining the looper commits the replace so the postcode views exist.
        idle();

        String[] postcodes = screen.getResources().getStringArray(R.array.postcodes);
        WheelView postcode = screen.findViewById(R.id.postcode);
        assertEquals(postcodes.length, ((FilterAdapter) postcode.getViewAdapter()).getItemsCount());
        // For this order the wheel opens at item 5; two rows back leaves item 3, the postcode
        // expected in the order.
        assertEquals(5, postcode.getCurrentItem());
        OccasionsTest.drag(postcode, -2);
        screen.findViewById(R.id.save_postcode_btn).performClick();
        idle();
        assertEquals(postcodes[3], screen.getOrder().getPostcode());
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.order_container) instanceof DeliveryFragment);

        // The delivery dates list changes with the hour, counting today only before 10:00, so the
        // expected list is built with the same rule the current clock gives.
        boolean today = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 10;
        String picked = DateHelper.getDates(364, true, today).get(3);
        OccasionsTest.drag((WheelView) screen.findViewById(R.id.delivery_date), 3);
        screen.findViewById(R.id.select_date_btn).performClick();
        idle();
        // The delivery date is saved as yyyy-MM-dd; parsing it back and formatting it with
        // DateHelper lets it match the picked wheel label.
        long saved = new SimpleDateFormat("yyyy-MM-dd").parse(screen.getOrder().getDeliveryDate()).getTime();
        assertEquals(picked, DateHelper.getDate(saved, true));
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.order_container) instanceof CardFragment);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
