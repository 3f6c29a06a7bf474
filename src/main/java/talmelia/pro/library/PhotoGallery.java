/*
 * Shows a full-screen, swipeable gallery of photos whose URLs arrive in the launching intent as
 * one string split on "-:-". onCreate parses the extras, then a ViewPager2 gets one
 * PhotoPageFragment per URL from the inner adapter, which reads the shared photoUrls and
 * photoCount fields. Each page selection rebuilds the dot indicators and sends a local
 * "PhotoGalleryPhotoChanged" broadcast carrying the listing and photo indexes. Tapping a photo
 * sends a local "ClosePhotoGallery" broadcast that the activity's own receiver, registered in
 * onCreate and unregistered in onDestroy, turns into a finish with transition.
 */
package talmelia.pro.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.core.AppUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Picasso;

import com.squareup.picasso.Callback;

import java.io.File;

import com.github.chrisbanes.photoview.PhotoViewAttacher;

public class PhotoGallery extends FragmentActivity implements View.OnClickListener {
    private File photoCacheDir = null;
    RelativeLayout indicatorLayout;
    String caption = "";
    private Toast toast = null;
    /**
     * Empty until onCreate splits the url_list extra; the pager adapter indexes into it by page
     * position.
     */
    String[] photoUrls = new String[0];
    // Index of the listing the photos belong to; sent along with page changes.
    int listingIndex = 0;

    /**
     * Replaced by photoUrls.length in onCreate before the adapter is attached or the dots are
     * drawn, so the starting value of 5 is not what they read.
     */
    private int photoCount = 5;

    private ViewPager2 viewPager;
    private FragmentStateAdapter pagerAdapter;

    /**
     * Receives the local broadcast that each photo page sends on tap; only the ClosePhotoGallery
     * action is acted on, and the filter built in onCreate registers only that action.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
            public void onReceive(Context localContext, Intent intent) {
           if (intent.getAction().equals("ClosePhotoGallery")) {
               closeGallery();
            }}
        };

    /**
     * Finishes through the transition-aware path, so an activity exit transition can play instead
     * of a plain finish.
     */
    private void closeGallery() {
        supportFinishAfterTransition();
    }

    /**
     * Jumps without smooth scrolling and redraws the dots directly rather than relying on the page
     * callback.
     */
    private void goToPhoto(int photoIndex) {
        viewPager.setCurrentItem(photoIndex, false);
        updateIndicators();
    }

    /**
     * Reports the page now shown, tagged with listingIndex, to local receivers in the app; the
     * page-selected callback calls it after the dots are redrawn.
     */
    private void broadcastPhotoChanged() {
        int currentPhotoIndex = viewPager.getCurrentItem();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("PhotoGalleryPhotoChanged").putExtra("i_listing", listingIndex).putExtra("i_photo", currentPhotoIndex));
    }

    /**
     * Rebuilds every dot from scratch on each call, and with fewer than two photos hides the strip
     * instead. Each TextView gets a generated id so the next dot can be placed to its right with a
     * 6dp gap, while the first dot has no rule and sits at the left edge. For 3 photos with page 1
     * current, dots 0 and 2 get the translucent colour and dot 1 full white.
     */
    private void updateIndicators() {
        if (photoCount < 2) {
            indicatorLayout.setVisibility(View.GONE);
            return;
        }
        int currentPhotoIndex = viewPager.getCurrentItem();
        // Clears the previous dots so repeated calls do not stack extra views.
        indicatorLayout.removeAllViews();
        View lastView = null;
        for (int i = 0; i < photoCount; i++) {
            TextView circle = new TextView(this);
            circle.setId(AppUtils.generateViewId());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            if (lastView != null) {
                params.addRule(RelativeLayout.RIGHT_OF, lastView.getId());
                params.setMargins(AppUtils.dpToPx(6), 0, 0, 0);
            }
            circle.setText("\uf111"); // Circle glyph from the icon font
            circle.setTypeface(AppUtils.fontSolid);
            if (i == currentPhotoIndex) {
                circle.setTextColor(Color.parseColor("#FFFFFF")); // Current: full white
            } else {
                circle.setTextColor(Color.parseColor("#55FFFFFF")); // Others: semi-transparent
            }
            circle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
            circle.setGravity(Gravity.CENTER);
            indicatorLayout.addView(circle, params);
            lastView = circle;
            }
        indicatorLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.refreshActivity(this);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Only the close button acts; the action button is wired in onCreate but its branch does
        // nothing.
        if (viewId == R.id.close_button) {
            closeGallery();
        } else if (viewId == R.id.gallery_action_button) {
            // Nothing to do for this button.
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_gallery);
        // Sizes the top spacer to the status bar height so the controls below sit clear of it;
        // colour 0 makes the spacer fully transparent.
        findViewById(R.id.gallery_top_spacer).getLayoutParams().height = AppUtils.statusBarHeight;
        findViewById(R.id.gallery_top_spacer).setBackgroundColor(0);
        int startingPhoto = 0;
        photoCacheDir = AppUtils.getCacheDirectory(this);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String allPhotoUrls = bundle.getString("url_list");
            // URLs are joined with "-:-", so "a-:-b" becomes two pages; an empty string leaves
            // photoUrls empty.
            if (allPhotoUrls.length() > 0) {
                photoUrls = allPhotoUrls.split("-:-");
            }
            startingPhoto = bundle.getInt("starting_photo");
            // Falls back to the first photo when the requested index is negative, no URLs were
            // given, or it is past the end: with 3 URLs, a starting_photo of 5 becomes 0.
            if (startingPhoto < 0 || allPhotoUrls.length() == 0 || startingPhoto >= photoUrls.length) {
                startingPhoto = 0;
            }
            listingIndex = bundle.getInt("i_listing");
            if (listingIndex < 0) {
                listingIndex = 0;
            }
        }
        // With no URLs, for example when the intent carried no extras, the activity is told to
        // finish.
        if (photoUrls.length == 0) {
            finish();
        }
        // Must be set before the adapter is attached, because getItemCount and updateIndicators
        // both read it.
        photoCount = photoUrls.length;
        ((Button)findViewById(R.id.close_button)).setOnClickListener(this);
        ((Button)findViewById(R.id.gallery_action_button)).setOnClickListener(this);
        ((Button)findViewById(R.id.close_button)).setTypeface(AppUtils.fontSolid);
        // Setup the ViewPager and adapter.
        viewPager = findViewById(R.id.photo_pager);
        pagerAdapter = new PhotoPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // Setup callbacks
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Each selection redraws the dots first and then announces the new index to
                // listeners.
                updateIndicators();
                broadcastPhotoChanged();}});
        // Setup the page indicators.
        indicatorLayout = findViewById(R.id.page_indicator_layout);
        // indicatorLayout has to be looked up before this first call, which draws the dots for the
        // pager's current page.
        updateIndicators();
        // Start from a specific photo?
        if (startingPhoto > 0) {
            final int firstPhoto = startingPhoto;
            // Posted to the pager's message queue so the jump runs after this setup step, once the
            // adapter is attached; page 0 needs no jump.
            viewPager.post(() -> goToPhoto(firstPhoto));
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("ClosePhotoGallery");
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Non-static so it can read the activity's photoUrls and photoCount; it creates one fragment
     * per URL, by position, on demand.
     */
    private class PhotoPagerAdapter extends FragmentStateAdapter {
        public PhotoPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
            super(fragmentActivity);}
        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return PhotoPageFragment.newInstance(photoUrls[position]);}
        @Override
        public int getItemCount() {
            return photoCount;}}

    /**
     * Static with a factory so the framework can recreate a page from its arguments bundle alone;
     * the URL travels in the image_url argument.
     */
    public static class PhotoPageFragment extends Fragment {
        public static PhotoPageFragment newInstance(String imageUrl) {
            PhotoPageFragment fragment = new PhotoPageFragment();
            Bundle args = new Bundle();
            args.putString("image_url", imageUrl);
            fragment.setArguments(args);
            return fragment;}
        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // Falls back to an empty URL when the argument is absent.
            String imageUrl = getArguments().getString("image_url", "");
            // Inflate a container that we'll use for both loading and displaying.
            ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.item_gallery_photo, container, false);
            PhotoView photoView = rootView.findViewById(R.id.photo_view);
            ProgressBar progress = rootView.findViewById(R.id.photo_progress);
            RelativeLayout errorLayout = rootView.findViewById(R.id.photo_error_layout);
            // The attacher wraps the PhotoView, and its click listener turns a tap on the photo
            // into a local close broadcast that the hosting activity's receiver handles.
            PhotoViewAttacher customAssistant = new PhotoViewAttacher(photoView);
            customAssistant.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Close the gallery when the image is tapped
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ClosePhotoGallery"));}});
            // The progress bar stays visible until Picasso reports back: success only hides it,
            // while failure also hides the photo and reveals the error layout in its place.
            Picasso.get().load(imageUrl).into(photoView, new Callback() {
                @Override
                    public void onError(Exception e) {
                    progress.setVisibility(View.GONE);
                    photoView.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);}
                @Override
                    public void onSuccess() {
                    progress.setVisibility(View.GONE);}});
            return rootView;
        }
    }
}
