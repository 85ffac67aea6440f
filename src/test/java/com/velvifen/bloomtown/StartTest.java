package com.velvifen.bloomtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.velvifen.bloomtown.activities.MainActivity;
import com.velvifen.bloomtown.dao.DAO;
import com.velvifen.bloomtown.models.Product;
import com.velvifen.bloomtown.stubs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashLoadsProductsAndPhotosThenShowsTheProductsPage() {
        AppHost.reset();
        MainActivity main = AppHost.start();

        List<Product> products = DAO.getProducts();
        assertEquals(4, products.size());
        for (Product product : products) {
            String name = product.getPhoto().substring(product.getPhoto().lastIndexOf('/') + 1);
            assertTrue(name, new File(main.getDir("imageDir", 0), name).length() > 0);
        }
        ViewPager pages = (ViewPager) main.findViewById(R.id.view_pager);
        assertEquals(1, pages.getCurrentItem());
        ViewPager productPager = (ViewPager) main.findViewById(R.id.products_viewpager);
        assertEquals(4, productPager.getAdapter().getCount());
        assertTrue(AppHost.describe(main).contains(products.get(0).getDesc()));
    }
}
