/*
 * Supplies one zoomable image page per URL string for a ViewPager. A page shows the local copy
 * when Notification reports one exists for its URL. Otherwise it downloads the file on a
 * background thread and saves it through Notification.saveDataForURL. Back on the main thread it
 * then shows the saved copy and calls notifyDataSetChanged. Each page view is the LinearLayout
 * root inflated from notification_pager_item, which isViewFromObject and destroyItem both cast to.
 */
package fr.norroto.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * NotificationPagerAdapter class
 * Adapter associé au pager
 */
class NotificationPagerAdapter extends PagerAdapter {
    // Images array
    String[] images;
    // Context object
    Context context;
    // Layout Inflater
    LayoutInflater mLayoutInflater;
    private static final int INVALID_POINTER_ID = -1;

    private int m_ActivePointerId = INVALID_POINTER_ID;

    /**
     * images must not be null, because its length is the page count.
     */
    public NotificationPagerAdapter(Context context, String[] images) {
        this.context = context;
        this.images = images;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return images.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated view itself as the page key, so an identity check
        // is enough.
        return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        // Not attached during inflation because the view is added to the container explicitly
        // before returning.
        View itemView = mLayoutInflater.inflate(R.layout.notification_pager_item, container, false);

        // Locate the ImageView in notification_pager_item.xml
        final SubsamplingScaleImageView imageDisplay = itemView.findViewById(R.id.imageViewMain);
        // On définit le zoom maximal à appliquer
        imageDisplay.setMaxScale(4);

        try {
            // A malformed string skips both branches, but the empty page is still added below.
            final URL url = new URL(images[position]);
            if (Notification.dataExistsForURL(container.getContext(), url)) {
                String pathImage = Notification.storePathForURL(container.getContext(), url);
                imageDisplay.setImage(ImageSource.uri(pathImage));
            } else {
                // Each page that needs a download gets its own single-thread executor, which ends
                // with the download. Only an HTTP 200 reply is saved; any other code leaves the
                // page blank.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(new Runnable() {
                    public void run() {
                        try {
                            HttpURLConnection connectionFile = (HttpURLConnection) url.openConnection();
                            connectionFile.setRequestMethod("GET");
                            // Only HTTP 200 leads to reading the body; the connection is opened
                            // with GET.
                            if (connectionFile.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                // On charge l'image
                                BufferedInputStream in = new BufferedInputStream(connectionFile.getInputStream());
                                // The image is shown only when the save reports success.
                                if (Notification.saveDataForURL(container.getContext(), in, url)) {
                                    // Views may only be changed on the main thread, so the update
                                    // is posted to the main looper.
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(new Runnable() {
                                        public void run() {
                                            // Nous sommes maintenant en UI thread, on va set l'image dans l'imageview
                                            if (Notification.dataExistsForURL(container.getContext(), url)) {
                                                String pathImage = Notification.storePathForURL(container.getContext(), url);
                                                imageDisplay.setImage(ImageSource.uri(pathImage));
                                                // Asks the pager to refresh now that this page has
                                                // content.
                                                notifyDataSetChanged();
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (ProtocolException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // shutdown does not block here; the queued download still runs, and the thread
                // ends after it.
                executor.shutdown();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }


        // A null container fails here with NullPointerException instead of inside addView.
        Objects.requireNonNull(container).addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view that instantiateItem added and returned.
        container.removeView((LinearLayout) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are zero-based indexes, e.g. "0" for the first page.
        return Integer.toString(position);
    }

    static private class CompatibilityVersion {
        public static int numberOfPointers(MotionEvent event) {
            return event.getPointerCount();
        }

        public static int getId(MotionEvent event, int pointerIndex) {
            return event.getPointerId(pointerIndex);
        }

        public static int findIndex(MotionEvent event, int id) {
            return event.findPointerIndex(id);
        }
    }
}
