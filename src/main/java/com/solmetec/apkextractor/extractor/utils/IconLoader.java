/*
 * Loads app icons for list ImageViews on AsyncTask background threads and stores the decoded
 * bitmaps in an LRU cache sized to one eighth of the app's memory class. The context and cache are
 * static, so each new IconLoader replaces them for all instances. Before a load starts, any task
 * attached to the view's drawable is either kept, when it is for the same package, or cancelled. A
 * finished task shows its bitmap only if the view's tag still equals the row position it was
 * started for.
 */
package com.solmetec.apkextractor.extractor.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class IconLoader {

    private static Context context = null;
    private static BitmapLruCache cache;

    public IconLoader(Context context) {
        IconLoader.context = context;

        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Example: a memory class of 64 MB gives 65536 KB, so the cache holds up to 8192 KB of
        // bitmaps, measured in the same KB unit sizeOf returns.
        final int maxKb = am.getMemoryClass() * 1024;
        final int limitKb = maxKb / 8;
        cache = new BitmapLruCache(limitKb);
    }

    public void loadIcon(final PackageInfo packageInfo, final ImageView imageView, int position) {
        try {
            startLoad(packageInfo, imageView, position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Bitmap getCachedBitmap(final String packageName) {

        return cache.get(packageName);
    }

    private IconTask getLoadingTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof CacheDrawable) {
                final CacheDrawable cacheDrawable = (CacheDrawable) drawable;
                return cacheDrawable.getTask();
            }
        }

        return null;
    }

    private void putBitmap(String key, Bitmap bitmap) {
        // The first bitmap stored under a key is kept; later ones for the same key are not put.
        if (getCachedBitmap(key) == null) {
            cache.put(key, bitmap);
        }
    }

    private void startLoad(PackageInfo packageInfo, ImageView imageView, int position) {
        if (shouldLoadIcon(packageInfo, imageView))
            new IconTask(imageView, position).execute(packageInfo);
    }

    /**
     * A task already bound to this view for the same PackageInfo object, compared by reference,
     * means no new load. A task for a different one is cancelled with interruption and a new load
     * proceeds.
     */
    private boolean shouldLoadIcon(PackageInfo info, ImageView imageView) {
        IconTask loadingTask = getLoadingTask(imageView);

        if (loadingTask != null) {
            if (loadingTask.packageInfo != info)
                loadingTask.cancel(true);
            else
                return false;
        }
        return true;
    }

    // Drawable that indicates which task should be allowed to update the ImageView
    private static class CacheDrawable extends BitmapDrawable {
        /**
         * Held weakly so the drawable does not keep a finished or cancelled task alive; getTask
         * returns null once it is collected.
         */
        private WeakReference<IconTask> taskRef;

        public IconTask getTask() {
            return taskRef.get();
        }
    }

    // Holder for the cached bitmaps
    private static class BitmapLruCache extends LruCache<String, Bitmap> {

        public BitmapLruCache(int maxSize) {
            super(maxSize);
        }

        protected int sizeOfBitmap(String key, Bitmap bitmap) {

            // Reports kilobytes to match the cache limit; e.g. a 192×192 ARGB_8888 icon is 147456
            // bytes, counted as 144.
            return bitmap.getByteCount() / 1024;
        }

        @Override
        protected int sizeOf(String key, Bitmap icon) {
            return sizeOfBitmap(key, icon);
        }
    }

    // Background task for loading the icon
    private class IconTask extends AsyncTask<PackageInfo, Void, Bitmap> {

        /**
         * Weak so a pending task does not keep a recycled or destroyed view in memory.
         */
        private final WeakReference<ImageView> imageRef;
        private PackageInfo packageInfo;
        private int position;

        public IconTask(ImageView imageView, int position) {
            imageRef = new WeakReference<ImageView>(imageView);
            this.position = position;
        }

        /**
         * Bitmap-backed icons are returned as they are; any other drawable is drawn onto a new
         * ARGB_8888 bitmap of its intrinsic width and height.
         */
        private Bitmap decodeAppIcon(PackageInfo packageInfo) {
            Bitmap bitmap = null;

            Drawable drawable = packageInfo.applicationInfo.loadIcon(context.getPackageManager());

            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            } else {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
            return bitmap;
        }

        protected Bitmap loadIcons(PackageInfo... params) {
            packageInfo = params[0];

            Bitmap bitmap = decodeAppIcon(packageInfo);

            if (bitmap != null) {
                // The cache key is String.valueOf of the PackageInfo object, that is, its toString
                // result.
                putBitmap(String.valueOf(packageInfo), bitmap);
            }

            return bitmap;
        }

        protected void showBitmap(Bitmap bitmap) {
            if (imageRef != null && bitmap != null) {
                try {
                    final ImageView imageView = imageRef.get();

                    // The view's tag must be an Integer equal to this task's row position; a view
                    // retagged since the load began keeps its image. A null or non-Integer tag
                    // throws here and is caught below.
                    if (imageView != null && (Integer) imageView.getTag() == position) {
                        imageView.setImageBitmap(bitmap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Runs on a background thread; onPostExecute runs on the main thread, where touching the
         * view is allowed.
         */
        @Override
        protected Bitmap doInBackground(PackageInfo... params) {
            return loadIcons(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showBitmap(bitmap);
        }
    }
}
