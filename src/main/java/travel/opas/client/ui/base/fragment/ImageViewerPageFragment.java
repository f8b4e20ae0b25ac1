/*
 * Shows one image on its own page, created by one of two factories that store in the arguments
 * either a uri or an image uuid with its content provider uuid. onViewCreated builds a
 * UriImagePath when a uri is stored, else a NetworkImagePath, and gives it to a NetworkImageImpl.
 * That loader draws into the ImageView through the delegate and reports its loading through the
 * listener, which shows or hides the progress view. onDestroyView detaches the loader before it
 * clears the view references that the delegate and listener read.
 */
package travel.opas.client.ui.base.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import travel.opas.client.R;
import travel.opas.client.ui.base.widget.network_image.INetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.ImageViewDelegate;
import travel.opas.client.ui.base.widget.network_image.NetworkImageConfiguration;
import travel.opas.client.ui.base.widget.network_image.NetworkImageImpl;
import travel.opas.client.ui.base.widget.network_image.NetworkImageListener;
import travel.opas.client.ui.base.widget.network_image.NetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.UriImagePath;

/**
 * One page of the image viewer: a zoomable image, loaded either from a uri or by its uuid and
 * content provider uuid, with a progress indicator until it is loaded.
 */
public class ImageViewerPageFragment extends Fragment {

    /**
     * Only one set of keys is filled per fragment; a missing uri selects the uuid pair.
     */
    private static final String ARG_IMAGE_URI = "travel.opas.client.ui.base.fragment.ImageViewerPageFragment.IMAGE_URI";
    private static final String ARG_IMAGE_UUID = "travel.opas.client.ui.base.fragment.ImageViewerPageFragment.IMAGE_UUID";
    private static final String ARG_CP_UUID = "travel.opas.client.ui.base.fragment.ImageViewerPageFragment.CP_UUID";

    private ImageView mImageView;
    private View mProgress;
    private NetworkImageImpl mImageImpl;

    /**
     * Stores only the uri, so onViewCreated loads it through a UriImagePath.
     */
    public static ImageViewerPageFragment newInstance(String imageUri) {
        Bundle args = new Bundle();
        args.putString(ARG_IMAGE_URI, imageUri);
        ImageViewerPageFragment fragment = new ImageViewerPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the pair and no uri, so onViewCreated falls through to a NetworkImagePath built from
     * both values.
     */
    public static ImageViewerPageFragment newInstance(String imageUuid, String cpUuid) {
        Bundle args = new Bundle();
        args.putString(ARG_IMAGE_UUID, imageUuid);
        args.putString(ARG_CP_UUID, cpUuid);
        ImageViewerPageFragment fragment = new ImageViewerPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_viewer_page, container, false);
        mImageView = (ImageView) view.findViewById(R.id.imageViewer);
        mProgress = view.findViewById(R.id.progress);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NetworkImageConfiguration config = new NetworkImageConfiguration();
        // The page shows the image whole, whatever the size of the view.
        config.setRequestWithoutDimensions(true);
        mImageImpl = new NetworkImageImpl(config, ImageViewerPageFragment.class.getSimpleName(), mImageDelegate);
        // The listener is set before setImagePath, so it is in place when loading of that path
        // begins.
        mImageImpl.setImageListener(mImageListener);

        Bundle args = getArguments();
        // Arguments must be present; both factories set them, so a fragment made another way fails
        // here.
        String uri = args.getString(ARG_IMAGE_URI);
        INetworkImagePath path = uri != null
                ? new UriImagePath(Uri.parse(uri))
                : new NetworkImagePath(args.getString(ARG_IMAGE_UUID), args.getString(ARG_CP_UUID));
        mImageImpl.setImagePath(path, 0);
    }

    @Override
    public void onDestroyView() {
        // The listener is cleared and the loader detached before the views are nulled, because
        // both callbacks dereference mImageView and mProgress.
        mImageImpl.setImageListener(null);
        mImageImpl.detachedFromWindow();
        mImageImpl = null;
        mImageView = null;
        mProgress = null;
        super.onDestroyView();
    }

    /**
     * Progress appears when a load starts and is hidden on each of the three ways a load ends:
     * error, completion or cancel.
     */
    private final NetworkImageListener mImageListener = new NetworkImageListener() {
        @Override
        public void onLoadingStart(INetworkImagePath path) {
            mProgress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingError(INetworkImagePath path) {
            mProgress.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingComplete(INetworkImagePath path) {
            mProgress.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingCancel(INetworkImagePath path) {
            mProgress.setVisibility(View.GONE);
        }
    };

    /**
     * Lets the loader measure, schedule work on and draw into mImageView; every call reaches the
     * view, so the delegate works only between onCreateView and onDestroyView.
     */
    private final ImageViewDelegate mImageDelegate = new ImageViewDelegate() {
        @Override
        public int getHeight() {
            return mImageView.getHeight();
        }

        @Override
        public int getWidth() {
            return mImageView.getWidth();
        }

        @Override
        public void postDelayed(Runnable runnable, long delayMillis) {
            mImageView.postDelayed(runnable, delayMillis);
        }

        @Override
        public void post(Runnable runnable) {
            mImageView.post(runnable);
        }

        @Override
        public void removeCallbacks(Runnable runnable) {
            mImageView.removeCallbacks(runnable);
        }

        @Override
        public void setImageBitmap(Bitmap bitmap) {
            mImageView.setImageBitmap(bitmap);
        }

        @Override
        public Context getContext() {
            return mImageView.getContext();
        }

        @Override
        public boolean isInEditMode() {
            return mImageView.isInEditMode();
        }

        @Override
        public void setBackgroundFromColorRes(int resId) {
            // Resolves the colour resource through the view's own resources and paints it as a
            // plain background colour.
            mImageView.setBackgroundColor(mImageView.getResources().getColor(resId));
        }
    };
}
