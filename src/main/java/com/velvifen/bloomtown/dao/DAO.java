/*
 * Static helpers that store and read four record kinds (orders, products, occasions and pages)
 * through each model's own save, find, listAll and deleteAll calls. Each kind gets the same six
 * operations: save one, save a list, look up one by a key column, list all in a fixed order,
 * delete all, and replace all. The list, bulk-save and delete-all calls catch SQLiteException, log
 * it under TAG and carry on instead of throwing. A replace is a delete-all followed by a save of
 * the new list, and the class holds no state between calls.
 */
package com.velvifen.bloomtown.dao;

import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.velvifen.bloomtown.models.MyOrder;
import com.velvifen.bloomtown.models.Occasion;
import com.velvifen.bloomtown.models.Page;
import com.velvifen.bloomtown.models.Product;

import java.util.ArrayList;
import java.util.List;

public class DAO {

    /**
     * Log tag used for every failure message written by this class.
     */
    public static final String TAG = "DAO";

    //orders
    public static void saveOrder(MyOrder myOrder) {
        // There is no try/catch here, so a database error from save reaches the caller, unlike
        // saveOrders.
        myOrder.save();
    }

    public static void saveOrders(List<MyOrder> myOrders) {
        // The catch wraps the whole loop. If the third of five orders fails, the first two stay
        // saved and the last two are never attempted.
        try {
            for (MyOrder myOrder: myOrders) {
                myOrder.save();
            }
        } catch (SQLiteException e)  {
            Log.d(TAG, "save orders: " + e.getMessage());
        }
    }

    public static MyOrder getOrder(String orderId) {
        List<MyOrder> myOrders = null;
        try {
            // The query binds orderId to the ? placeholder. Any Exception is caught, not only
            // SQLiteException, and myOrders is then left null.
            myOrders = MyOrder.find(MyOrder.class, "order_id = ?", orderId);
        } catch (Exception e) {
            Log.d(TAG, "get order: " + orderId + ", error: " + e.getMessage());
        }
        // A failed query and an empty result both give null. When several rows match, only the
        // first one returned is used.
        if (myOrders != null && myOrders.size() > 0) {
            return myOrders.get(0);
        } else {
            return null;
        }
    }

    public static List<MyOrder> getOrders() {
        List<MyOrder> myOrders;
        try {
            // Sorted descending by order_id. On failure an empty list is returned, so callers can
            // still iterate over the result.
            myOrders = MyOrder.listAll(MyOrder.class, "order_id desc");
        } catch (SQLiteException e)  {
            Log.d(TAG, "get orders: " + e.getMessage());
            myOrders = new ArrayList<>(1);
        }
        return myOrders;
    }

    public static void deleteOrders() {
        try {
            MyOrder.deleteAll(MyOrder.class);
        } catch (SQLiteException e)  {
            Log.d(TAG, "delete orders: " + e.getMessage());
        }
    }

    public static void replaceOrders(List<MyOrder> myOrders) {
        // Delete runs before save and each one only logs its errors. If deleting fails, the old
        // rows stay and the new ones are added beside them. If saving fails midway, the table
        // holds only the orders saved before the failure.
        deleteOrders();
        saveOrders(myOrders);
    }

    //products
    public static void saveProduct(Product product) {
        product.save();
    }

    public static void saveProducts(List<Product> products) {
        try {
            for (Product product : products) {
                product.save();
            }
        } catch (SQLiteException e)  {
            Log.d(TAG, "save products: " + e.getMessage());
        }
    }

    public static Product getProduct(String productId) {
        // Unlike getOrder there is no try/catch, so a query error propagates to the caller.
        // Otherwise it returns the first match or null.
        List<Product> products = Product.find(Product.class, "product_id = ?", productId);
        if (products != null && products.size() > 0) {
            return products.get(0);
        } else {
            return null;
        }
    }

    public static List<Product> getProducts() {
        List<Product> products;
        try {
            // Sorted ascending by the pos column, while the other lists sort descending by their
            // id column.
            products = Product.listAll(Product.class, "pos asc");
        } catch (SQLiteException e)  {
            Log.d(TAG, "get products: " + e.getMessage());
            products = new ArrayList<>(1);
        }
        return products;
    }

    public static void deleteProducts() {
        try {
            Product.deleteAll(Product.class);
        } catch (SQLiteException e)  {
            Log.d(TAG, "delete products: " + e.getMessage());
        }
    }

    public static void replaceProducts(List<Product> products) {
        deleteProducts();
        saveProducts(products);
    }

    //occasions
    public static void saveOccasion(Occasion occasion) {
        occasion.save();
    }

    public static void saveOccasions(List<Occasion> occasions) {
        try {
            for (Occasion occasion : occasions) {
                occasion.save();
            }
        } catch (SQLiteException e)  {
            Log.d(TAG, "save occasions: " + e.getMessage());
        }
    }

    public static Occasion getOccasion(String occasionId) {
        List<Occasion> occasions = Occasion.find(Occasion.class, "occasion_id = ?", occasionId);
        if (occasions != null && occasions.size() > 0) {
            return occasions.get(0);
        } else {
            return null;
        }
    }

    public static List<Occasion> getOccasions() {
        List<Occasion> occasions;
        try {
            occasions = Occasion.listAll(Occasion.class, "occasion_id desc");
        } catch (SQLiteException e)  {
            Log.d(TAG, "get occasions: " + e.getMessage());
            occasions = new ArrayList<>(1);
        }
        return occasions;
    }

    public static void deleteOccasions() {
        try {
            Occasion.deleteAll(Occasion.class);
        } catch (SQLiteException e)  {
            Log.d(TAG, "delete occasions: " + e.getMessage());
        }
    }

    public static void replaceOccasions(List<Occasion> occasions) {
        deleteOccasions();
        saveOccasions(occasions);
    }

    //pages
    public static void savePage(Page page) {
        page.save();
    }

    public static void savePages(List<Page> pages) {
        try {
            for (Page page : pages) {
                page.save();
            }
        } catch (SQLiteException e)  {
            Log.d(TAG, "save pages: " + e.getMessage());
        }
    }

    public static Page getPage(String pageName) {
        // Pages are looked up by their name column, not by an id.
        List<Page> pages = Page.find(Page.class, "name = ?", pageName);
        if (pages != null && pages.size() > 0) {
            return pages.get(0);
        } else {
            return null;
        }
    }

    public static List<Page> getPages() {
        List<Page> pages;
        try {
            pages = Page.listAll(Page.class, "page_id desc");
        } catch (SQLiteException e)  {
            Log.d(TAG, "get pages: " + e.getMessage());
            pages = new ArrayList<>(1);
        }
        return pages;
    }

    public static void deletePages() {
        try {
            Page.deleteAll(Page.class);
        } catch (SQLiteException e)  {
            Log.d(TAG, "delete pages: " + e.getMessage());
        }
    }

    public static void replacePages(List<Page> pages) {
        deletePages();
        savePages(pages);
    }

}
