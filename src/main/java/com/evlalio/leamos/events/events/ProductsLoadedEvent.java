/*
 * Carries a list of Product objects with an int code, both fixed at construction; the code is
 * stored as given, and the list is the caller's own ArrayList, not a copy.
 */
package com.evlalio.leamos.events.events;

import com.evlalio.leamos.models.Product;

import java.util.ArrayList;

public class ProductsLoadedEvent {

    private final ArrayList<Product> mProducts;
    private final int mCode;

    public ProductsLoadedEvent(ArrayList<Product> products, int code) {
        this.mProducts = products;
        this.mCode = code;
    }

    public ArrayList<Product> getProducts() {
        return mProducts;
    }

    public int getCode() {
        return mCode;
    }

}
