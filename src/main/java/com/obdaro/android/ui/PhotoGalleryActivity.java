package com.obdaro.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obdaro.android.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen gallery of a listing's photos: the ImageContainer list in PHOTO_LIST, one swipeable
 * page each, opening on the page at PHOTO_START_INDEX.
 */
public class PhotoGalleryActivity extends Activity {

    public static final String PHOTO_START_INDEX = PhotoGalleryActivity.class.getSimpleName() + ":PHOTO_START_INDEX";
    public static final String PHOTO_LIST = PhotoGalleryActivity.class.getSimpleName() + ":PHOTO_LIST";

    private List<ImageContainer> photos;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_gallery);

        photos = (List<ImageContainer>) getIntent().getSerializableExtra(PHOTO_LIST);
        if (photos == null) {
            photos = new ArrayList<ImageContainer>();
        }

        ViewPager pager = (ViewPager) findViewById(R.id.photo_gallery_pager);
        pager.setAdapter(new PhotoPagerAdapter());
        // On a re-creation the pager restores its own page.
        if (savedInstanceState == null) {
            pager.setCurrentItem(getIntent().getIntExtra(PHOTO_START_INDEX, 0), false);
        }
    }

    private class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView image = new ImageView(PhotoGalleryActivity.this);
            ImageContainer photo = photos.get(position);
            // Whole photos, not the cropped thumbnails of the details.
            photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            photo.displayImage(image, ImageLoader.getInstance(), new ImageLoadingCompleteListener());
            container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
