/*
 * Loads route, service, placemark, vehicle and map-layer images as bitmaps sized for their display
 * role, and delivers them through Loader completion listeners. Each static entry point first
 * checks a shared cache keyed by URL, scaled size and an optional circular suffix, and answers at
 * once on a hit. On a miss it builds a loader whose constructor asks TransitLib to download the
 * image to a file. The download callback then posts forceLoad() back to the constructing thread,
 * and loadInBackground() decodes the file, stores it in the cache and hands it to the registered
 * listener. Map-layer pins use a separate cache that holds a bundled loading placeholder until the
 * real image arrives.
 */
package com.calvalio.TAT.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.Loader.OnLoadCompleteListener;
import android.support.v4.util.Pair;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvalio.TAT.R;
import com.calvalio.TAT.data.ImageCallback;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.model.cpp.MapLayerAnnotationInfo.LayoutType;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.NearbyService;
import com.calvalio.TAT.model.cpp.NearbyUber;
import com.calvalio.TAT.model.cpp.Placemark;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RouteImageUtility extends AsyncTaskLoader {
    /**
     * Decoded bitmaps keyed as URL + pixel size + optional "c" for circular. For example, a NEARBY
     * route with a non-empty short name at scale 1.5 gives 28 * 1.5 = 42, so the key is url +
     * "42", or url + "42c" when circular. Every lookup and store below must build the key the same
     * way, or hits will be missed.
     */
    private static Map<String, Bitmap> bitmapCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    /**
     * Map-layer bitmaps keyed by URL alone. An entry may hold a loading placeholder until the
     * download callback replaces it.
     */
    static Map<String, Bitmap> layerBitmapCache = new HashMap<>();
    /**
     * Placeholders are decoded from resources on first use and then reused for every later
     * map-layer request.
     */
    private static Bitmap loadingBikeBitmap = null;
    private static Bitmap loadingCarBitmap = null;
    private static Bitmap loadingReservedCarBitmap = null;
    /**
     * Local file path reported by the download callback; loadBitmap() returns null while this is
     * null or empty.
     */
    String imagePath;
    private String imageUrl;
    private int imageSize;
    private boolean circular;

    @Override
    public Object loadInBackground() {
        return loadBitmap();
    }

    /**
     * rightMargin is 4dp when the route has a short name and 0 otherwise. marginFlag both enables
     * that margin and is passed as the side flag, so true loads the left image and false the
     * right. The view, text and listener are touched only for a non-null bitmap.
     */
    public static void loadNearbyRouteImage(final Context context, final NearbyRoute route, final ImageView imageView, final TextView textView, final boolean marginFlag, final OnLoadCompleteListener<Bitmap> listener) {
        final int rightMargin = route.getShortName().length() == 0 ? 0 : (int) DisplayUnits.dipToPx(4.0f, context);
        loadRouteBitmapByImage(context, route, RouteImageType.NEARBY, marginFlag, 1.0f, new OnLoadCompleteListener<Bitmap>() {
            public void onLoadComplete(Loader<Bitmap> loader, Bitmap data) {
                if (data != null) {
                    imageView.setImageBitmap(data);
                    textView.setText(route.getShortName());
                    if (marginFlag) {
                        ((ViewGroup.MarginLayoutParams) imageView.getLayoutParams()).rightMargin = rightMargin;
                    }
                    if (listener != null) {
                        listener.onLoadComplete(loader, data);
                    }
                }
            }
        });
    }

    public static void loadRouteImageView(Context context, final NearbyRoute route, final ImageView imageView, boolean left) {
        loadRouteBitmapByImage(context, route, RouteImageType.OTHER, left, 1.0f, new OnLoadCompleteListener<Bitmap>() {
            public void onLoadComplete(Loader<Bitmap> loader, Bitmap data) {
                if (data != null) {
                    imageView.setImageBitmap(data);
                }
            }
        });
    }

    public static void loadPlacemarkImage(Context context, Placemark placemark, ImageView imageView) {
        loadImageIntoView(context, placemark.getImage(), RouteImageType.OTHER, imageView);
    }

    public static void loadImageIntoView(Context context, String url, RouteImageType type, final ImageView imageView) {
        loadImageBitmap(context, url, type, false, 1.0f, new OnLoadCompleteListener<Bitmap>() {
            public void onLoadComplete(Loader<Bitmap> loader, Bitmap data) {
                if (data != null) {
                    imageView.setImageBitmap(data);
                }
            }
        });
    }

    /**
     * The key is built even when url is null, but it is used only inside the null check. With a
     * null url no callback is made at all.
     */
    public static void loadImageBitmap(Context context, String url, RouteImageType type, boolean circular, float scale, OnLoadCompleteListener<Bitmap> listener) {
        int size = type.getSize(null);
        // Cache key: url, scaled size and a "c" suffix for circular images
        String imagePath = url + ((int) (((float) size) * scale)) + (circular ? "c" : "");
        if (url != null) {
            if (bitmapCache.containsKey(imagePath)) {
                listener.onLoadComplete(null, bitmapCache.get(imagePath));
            } else {
                new RouteImageUtility(context, url, (int) (((float) size) * scale), circular, listener);
            }
        }
    }

    /**
     * Builds the same url+size key as the loader will, then appends "c" for circular. When the
     * route has neither a left nor a right image, cacheKeyFor returns null and nothing is
     * delivered.
     */
    public static void loadRouteBitmap(Context context, NearbyRoute route, boolean circular, RouteImageType type, float scale, OnLoadCompleteListener<Bitmap> listener) {
        String cacheKey = cacheKeyFor(route, type, scale);
        if (cacheKey != null) {
            String key = cacheKey + (circular ? "c" : "");
            if (bitmapCache.containsKey(key)) {
                listener.onLoadComplete(null, bitmapCache.get(key));
            } else {
                // The left image is preferred, matching the key built by cacheKeyFor.
                String url = route.getImageLeft() != null ? route.getImageLeft() : route.getImageRight();
                new RouteImageUtility(context, url, (int) (((float) type.getSize(route)) * scale), circular, listener);
            }
        }
    }

    /**
     * Gathers one or two bitmaps into a shared list. A route with a left image loads it first and,
     * when a right image also exists, chains the right one through tempListener, which adds it and
     * reports the list. Failed loads are skipped, so the list may be shorter than the number of
     * images. A service with no image, or of another type, gets a null list.
     */
    public static void loadServiceImages(final Context context, NearbyService service, final RouteImageType type, final float scale, final OnLoadCompleteListener<List<Bitmap>> listener) {
        final ArrayList<Bitmap> list = new ArrayList();
        final OnLoadCompleteListener<Bitmap> tempListener = new OnLoadCompleteListener<Bitmap>() {
            public void onLoadComplete(Loader<Bitmap> loader, Bitmap data) {
                if (data != null) {
                    list.add(data);
                }
                listener.onLoadComplete(null, list);
            }
        };
        if (service instanceof NearbyUber) {
            loadImageBitmap(context, ((NearbyUber) service).getCurrentDirection().getImage(), type, false, scale, tempListener);
        } else if (service instanceof NearbyRoute) {
            final NearbyRoute route = (NearbyRoute) service;
            if (route.getImageLeft() != null) {
                // Load the left image first, then the right one if there is one
                loadRouteBitmap(context, route, false, type, scale, new OnLoadCompleteListener<Bitmap>() {
                    public void onLoadComplete(Loader<Bitmap> loader, Bitmap data) {
                        if (data != null) {
                            list.add(data);
                        }
                        if (route.getImageRight() != null) {
                            RouteImageUtility.loadRouteBitmapByImage(context, route, type, false, scale, tempListener);
                            return;
                        }
                        listener.onLoadComplete(null, list);
                    }
                });
            } else if (route.getImageRight() != null) {
                loadRouteBitmapByImage(context, route, type, false, scale, tempListener);
            } else {
                listener.onLoadComplete(null, null);
            }
        } else {
            listener.onLoadComplete(null, null);
        }
    }

    /**
     * The key is url + size with no scale and no circular suffix, matching the non-circular key
     * the loader stores under.
     */
    public static void loadVehicleImage(Context context, NearbyRoute route, OnLoadCompleteListener<Bitmap> listener) {
        int size = RouteImageType.OTHER.getSize(route);
        String url = route.getVehicleImage();
        if (url != null) {
            if (bitmapCache.containsKey(url + size)) {
                listener.onLoadComplete(null, bitmapCache.get(url + size));
            } else {
                new RouteImageUtility(context, url, size, false, listener);
            }
        }
    }

    /**
     * Treats a plain URL as a DEFAULT layout entry.
     */
    public static Pair<Boolean, Bitmap> loadMapLayerImage(Context context, String url, OnLoadCompleteListener<Bitmap> listener) {
        return loadMapLayerPair(context, new Pair<>(LayoutType.DEFAULT, url), listener);
    }

    /**
     * Returns (changed, image). On the first request for a URL the placeholder is cached and
     * returned with changed false, and a download starts. On later calls loadingBitmap stays null,
     * so changed is true whenever the cache holds any bitmap, placeholder included. The listener
     * fires only after a successful download.
     */
    public static Pair<Boolean, Bitmap> loadMapLayerPair(Context context, final Pair<LayoutType, String> pair, final OnLoadCompleteListener<Bitmap> listener) {
        boolean changed = false;
        Bitmap loadingBitmap = null;
        if (!layerBitmapCache.containsKey(pair.second)) {
            Resources res = context.getResources();
            // The checkmark is a bundled resource keyed by a fixed name, so it is decoded
            // synchronously and needs no download.
            if (pair.second.equals("__checkmark")) {
                layerBitmapCache.put("__checkmark", BitmapFactory.decodeResource(res, R.drawable.car_pin_reserved_checkmark));
            } else {
                // Show a loading pin until the real image has been downloaded
                if (pair.first == LayoutType.LEVEL) {
                    loadingBitmap = loadingBikeBitmap;
                    if (loadingBitmap == null) {
                        loadingBitmap = loadingBikeBitmap = BitmapFactory.decodeResource(res, R.drawable.bike_pin_loading);
                    }
                } else {
                    // A reserved-car placeholder is chosen when the URL contains "reserved"; each
                    // placeholder is decoded only when its static field is still null.
                    boolean reserved = pair.second.contains("reserved");
                    if (reserved) {
                        loadingBitmap = loadingReservedCarBitmap;
                    } else {
                        loadingBitmap = loadingCarBitmap;
                    }
                    if (loadingBitmap == null) {
                        if (reserved) {
                            loadingBitmap = loadingReservedCarBitmap = BitmapFactory.decodeResource(res, R.drawable.car_pin_reserved_loading);
                        } else {
                            loadingBitmap = BitmapFactory.decodeResource(res, R.drawable.car_pin_loading);
                            loadingCarBitmap = loadingBitmap;
                        }
                    }
                }
                // The placeholder must be stored before the loader starts, so repeated calls
                // during the download do not start a second one.
                layerBitmapCache.put(pair.second, loadingBitmap);
                new RouteImageUtility(context, pair.second, RouteImageType.MAP_LAYER.getSize(null), false, new OnLoadCompleteListener<Bitmap>() {
                    public void onLoadComplete(Loader<Bitmap> loader, Bitmap data) {
                        // A failed download leaves the placeholder in the cache and does not
                        // notify the listener.
                        if (data != null) {
                            RouteImageUtility.layerBitmapCache.put(pair.second, data);
                            if (listener != null) {
                                listener.onLoadComplete(loader, data);
                            }
                        }
                    }
                });
            }
        }
        Bitmap image = layerBitmapCache.get(pair.second);
        if (image != loadingBitmap) {
            changed = true;
        }
        return new Pair(Boolean.valueOf(changed), image);
    }

    /**
     * The key has no circular suffix, and the loader is always non-circular, so the loader's
     * stored key matches this lookup.
     */
    public static void loadRouteBitmapByImage(Context context, NearbyRoute route, RouteImageType type, boolean left, float scale, OnLoadCompleteListener<Bitmap> listener) {
        String cacheKey = cacheKeyForSide(route, type, left, scale);
        if (cacheKey != null) {
            if (bitmapCache.containsKey(cacheKey)) {
                listener.onLoadComplete(null, bitmapCache.get(cacheKey));
            } else {
                new RouteImageUtility(context, left ? route.getImageLeft() : route.getImageRight(), (int) (((float) type.getSize(route)) * scale), false, listener);
            }
        }
    }

    /**
     * The download starts as soon as the loader is built; no explicit start call is needed. The
     * listener is registered with id 0 before the request, so it is in place before any load
     * result is delivered. The size is passed to getImage unchanged, including -2 from AUTOMATIC
     * and MAP_LAYER.
     */
    private RouteImageUtility(Context context, String url, int size, boolean circular, OnLoadCompleteListener<Bitmap> listener) {
        super(context);
        this.imageUrl = url;
        this.imageSize = size;
        this.circular = circular;
        // The Handler is created on the constructing thread so the download callback, which may
        // arrive on another thread, posts forceLoad() back to it; the loaders are therefore expected to be
        // constructed on a thread with a Looper.
        final Handler handler = new Handler();
        if (listener != null) {
            super.registerListener(0, (OnLoadCompleteListener) listener);
        }
        TransitLib.getInstance(super.getContext()).getImage(this.imageUrl, this.imageSize, circular, new ImageCallback() {
            public void imageDownloaded(String path) {
                RouteImageUtility.this.imagePath = path;
                handler.post(new Runnable() {
                    public void run() {
                        RouteImageUtility.this.forceLoad();
                    }
                });
            }
        });
    }

    /**
     * Runs on the loader's background thread. A second loader for the same key reuses the first
     * decoded bitmap instead of decoding the file again.
     */
    public Bitmap loadBitmap() {
        if (this.imagePath == null || this.imagePath.isEmpty()) {
            return null;
        }
        String key = this.imageUrl + this.imageSize + (this.circular ? "c" : "");
        if (!bitmapCache.containsKey(key)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Marks the file's density from TransitLib's image scale so BitmapFactory rescales it
            // to the screen. For example, a scale of 2.0 gives round(320 + 0.5) = 321, and on a
            // 480dpi screen the bitmap grows by about 480/321.
            options.inDensity = Math.round((160.0f * TransitLib.getImageScale()) + 0.5f);
            options.inTargetDensity = super.getContext().getResources().getDisplayMetrics().densityDpi;
            options.inScaled = true;
            // A null decode result is stored as well, so later lookups for this key hit the cache
            // and deliver null.
            bitmapCache.put(key, BitmapFactory.decodeFile(this.imagePath, options));
        }
        return bitmapCache.get(key);
    }

    /**
     * Prefers the left image over the right. Returns null when both are null, which callers treat
     * as "nothing to load".
     */
    private static String cacheKeyFor(NearbyRoute route, RouteImageType type, float scale) {
        String imagePath = route.getImageLeft() != null ? route.getImageLeft() : route.getImageRight();
        return imagePath != null ? imagePath + ((int) (((float) type.getSize(route)) * scale)) : imagePath;
    }

    private static String cacheKeyForSide(NearbyRoute route, RouteImageType type, boolean left, float scale) {
        String imagePath = left ? route.getImageLeft() : route.getImageRight();
        return imagePath != null ? imagePath + ((int) (((float) type.getSize(route)) * scale)) : imagePath;
    }

    /**
     * Each constant supplies its base pixel size, which callers multiply by a scale before using
     * it in cache keys and download requests. Only NEARBY reads the route, so every other constant
     * accepts a null route.
     */
    public enum RouteImageType {
        NEARBY {
            // A route with a short name gets the smaller 28 size, leaving room for the text beside
            // it. Without one it gets 34.
            int getSize(NearbyRoute route) {
                if (route.getShortName().length() > 0) {
                    return 28;
                }
                return 34;
            }
        },
        PLANNER {
            int getSize(NearbyRoute route) {
                return 14;
            }
        },
        OTHER {
            int getSize(NearbyRoute route) {
                return 21;
            }
        },
        PUSH_ICON {
            int getSize(NearbyRoute route) {
                return 34;
            }
        },
        VERY_SMALL {
            int getSize(NearbyRoute route) {
                return 9;
            }
        },
        CAPTION {
            int getSize(NearbyRoute route) {
                return 11;
            }
        },
        AUTOMATIC {
            int getSize(NearbyRoute route) {
                return -2;
            }
        },
        MAP_LAYER {
            int getSize(NearbyRoute route) {
                return -2;
            }
        };

        abstract int getSize(NearbyRoute nearbyRoute);
    }
}
