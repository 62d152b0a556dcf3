/*
 * Keeps thumbnails in memory by id; caching an id again replaces its bitmap, and unknown ids give
 * null.
 */
package de.elbetec.gg.common.services;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class ThumbnailsService {


    private Map<String, Bitmap> cache = new HashMap<>();

    public void cacheThumbnail(String id, Bitmap thumb) {
        cache.put(id, thumb);
    }

    public Bitmap getThumbnail(String id) {
        return cache.get(id);
    }
}
