/*
 * Treats a vehicle as a product with its own entity type and stand lookup, reusing all of
 * Product's fields, flags and equality.
 */
package de.teldatix.android.eyeguidecf.data.model;

import android.database.Cursor;

import java.util.List;

import de.teldatix.android.eyeguidecf.database.DatabaseManager;
import de.teldatix.android.eyeguidecf.guide2015.favourite.EntityType;

public class Vehicle extends Product {
    private Vehicle(String id, String title, String hall, String stand, String info, String companyId,
                    String persistentId, String logo, String web, String images, String imageTexts,
                    String imageVersions, String sortOrder, Integer flags) {
        super(id, title, hall, stand, info, companyId, persistentId, logo, web, images, imageTexts, imageVersions, sortOrder, flags);
    }

    /**
     * Builds a full Product from the row first and then copies its fields into a new Vehicle, so
     * the column mapping stays in Product.fromCursor; the super constructor splits hall and stand
     * again.
     */
    public static Vehicle fromCursor(Cursor cursor) {
        Product product;
        product = Product.fromCursor(cursor);

        return new Vehicle(product.id, product.productTitle, product.hall, product.stand, product.info, product.companyId, product.persistentId,
                product.logo, product.web, product.images, product.imageTexts, product.imageVersions, product.sortValue, product.flags);
    }

    @Override
    public EntityType getCategory() {
        return EntityType.VEHICLE;
    }

    /**
     * Stands come from findStandsByVehicle instead of the product lookup, still keyed by this
     * item's id.
     */
    @Override
    public List<Stand> getPlaces() {
        return DatabaseManager.INSTANCE.findStandsByVehicle(id);
    }
}
