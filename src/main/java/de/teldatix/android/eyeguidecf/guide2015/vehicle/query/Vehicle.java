/*
 * Product subtype whose only change is reporting Vehicle.class as its entity class.
 */
package de.teldatix.android.eyeguidecf.guide2015.vehicle.query;

import de.teldatix.android.eyeguidecf.guide2015.data.query.product.Product;

public class Vehicle extends Product
{
    @Override
    public Class getEntityClass()
    {
        return Vehicle.class;
    }
}
