package ru.galsatix.spotthecat;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * One level's picture and the cat's zone in its pixels.
 */
public class Level {
    public Bitmap image;
    /**
     * In the picture's own pixels. It must be scaled or turned along with the picture.
     */
    public RectF targetZone;

    public Level(Bitmap image, RectF targetZone) {
        this.image = image;
        this.targetZone = targetZone;
    }
}
