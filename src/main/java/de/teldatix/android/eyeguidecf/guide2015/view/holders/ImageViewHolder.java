/*
 * Resolves the image file for a vehicle row. The vehicle's logo name is used if set, otherwise the
 * first name in its image list. The chosen name goes to StorageManager, which returns the File.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.holders;

import android.text.TextUtils;
import android.view.View;

import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.vehicle.query.Vehicle;

import java.io.File;

public class ImageViewHolder extends ProductHolder {

    public ImageViewHolder(View itemView) {
        super(itemView);
    }


    public static File enableReorder(Vehicle vehicle) {
        String logo = vehicle.getLogo();
        if(TextUtils.isEmpty(logo)) {
            // fall back to the first entry of the '|'-separated image list
            String images = vehicle.getImages();
            if(!TextUtils.isEmpty(images))
                logo = images.split("\\|")[0];
        }

        return StorageManager.INSTANCE.getVehicleFile(logo);


    }

    @Override
    protected File logoFile(Entity e) {
        // The cast is unchecked, so a non-Vehicle entity throws ClassCastException here.
        return enableReorder((Vehicle) e);
    }


}
