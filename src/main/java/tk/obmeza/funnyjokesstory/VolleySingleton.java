/*
 * Lazily creates one process-wide holder for a Volley request queue and an image loader with an
 * in-memory bitmap cache. On Android 4.1 to 4.4, the queue is created only after the Play services
 * security provider installs. If that install fails, a toast is shown and the queue stays null.
 * addToRequest then fails each request at once through its error listener instead of queuing it.
 */
package tk.obmeza.funnyjokesstory;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.util.LruCache;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

public class VolleySingleton {

    private static VolleySingleton mInstance;
    /**
     * Kept static so the toast and the lazy queue creation can use it after construction.
     */
    private static Context mCtx;
    private RequestQueue mQueue;
    private ImageLoader mImageLoader;

    private VolleySingleton(Context context) {
        // Must be set before getRequestQueue, which reads it.
        mCtx = context;
        mQueue = getRequestQueue();
        mImageLoader = new ImageLoader(mQueue, new ImageLoader.ImageCache() {
            // The size is counted in entries because sizeOf is not overridden, so up to 20 bitmaps
            // are kept, least recently used first out.
            private final LruCache<String, Bitmap> cache = new LruCache<>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });


    }

    /**
     * Only the first call's context is used; later contexts are ignored.
     */
    public static synchronized VolleySingleton getInstance(Context context) {

        if (mInstance == null) {
            mInstance = new VolleySingleton(context);
        }
        return mInstance;
    }

    private void showError() {
        Toast.makeText(mCtx,"Please update or install Google play services",Toast.LENGTH_SHORT).show();
    }

    public RequestQueue getRequestQueue() {
        // While the queue is null, each call tries to create it again, so a later provider install
        // can still succeed.
        if (mQueue == null) {
            // Older Android versions need an updated security provider before networking
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                try {
                    ProviderInstaller.installIfNeeded(mCtx);
                } catch (GooglePlayServicesRepairableException repairableException) {
                    showError();
                    return null;
                } catch (GooglePlayServicesNotAvailableException exception) {
                    showError();
                    return null;
                }
                Log.e("sdfdsfds","sdf");
                mQueue = Volley.newRequestQueue(mCtx.getApplicationContext(), null);
            } else {
                mQueue = Volley.newRequestQueue(mCtx.getApplicationContext());
            }

        }

        return mQueue;
    }

    public void addToRequest(Request request) {

        RequestQueue queue = getRequestQueue();
        if (queue != null) {
            queue.add(request);
        } else {
            // The empty error carries no network response, so VolleyRequest.onError reports its
            // generic message.
            request.deliverError(new VolleyError());
        }
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
