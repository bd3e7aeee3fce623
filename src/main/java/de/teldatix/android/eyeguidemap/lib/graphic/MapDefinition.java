package de.teldatix.android.eyeguidemap.lib.graphic;

import java.io.File;

import de.teldatix.android.eyeguidemap.lib.map.GeoBounds;

/**
 * a map to show: its name, its tiles (files [column][row], or resources), its geographic bounds
 * and its rotation against north in degrees
 */
public class MapDefinition {

    private final String name;
    private final File[][] files;
    private int[][] resources;
    private final GeoBounds projection;
    private final Float rotation;

    public MapDefinition(String name, File[][] files, GeoBounds projection, double rotation) {
        this.name = name;
        // The array is kept as given, not copied, so later changes by the caller show through
        // getFiles.
        this.files = files;
        this.projection = projection;
        // Narrowed to float and boxed once here, so getRotation never returns null for a
        // constructed definition.
        this.rotation = (float) rotation;
    }

    public String getName() {
        return name;
    }

    public File[][] getFiles() {
        return files;
    }

    public int[][] getResources() {
        return resources;
    }

    public GeoBounds getProjection() {
        return projection;
    }

    public Float getRotation() {
        return rotation;
    }
}
