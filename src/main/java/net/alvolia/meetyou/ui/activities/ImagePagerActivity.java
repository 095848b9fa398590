/*
 * Hosts a swipeable pager of full-screen images, one ImageDetailFragment per entry of the
 * "_url_list" extra, with a "current/total" text indicator. A "position" extra of -1, as sent by
 * showUserPic, switches into avatar mode: the page index becomes 0, the indicator is hidden and
 * every fragment is flagged as an avatar. Otherwise each entry is turned into either a remote or a
 * local image depending on whether it starts with "/". The current page is saved on rotation and
 * restored after the adapter is attached.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.ui.adapters.ImageViewPager;
import net.alvolia.meetyou.utils.Consts;

/**
 *  可以看大图并且左右滑动的ImagePagerActivity效果。
 */
public class ImagePagerActivity extends FragmentActivity {
    private ImageViewPager pager;
    private TextView indicator;
    private boolean isAvatar;
    private int position;
    /**
     * Holds the list built by the most recent showUserPic call; the same list is also passed in
     * the intent.
     */
    private static ArrayList<String> sharedUrlList = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_detail_pager);
        // -1 is both the default when the extra is missing and the marker for avatar mode.
        position = getIntent().getIntExtra("position", -1);
        ArrayList<String> urls = getIntent().getStringArrayListExtra("_url_list");
        indicator = (TextView) findViewById(R.id.indicator);

        // Avatar mode turns -1 into index 0 so the pager starts on the single avatar page.
        if (position == -1) {
            position = position + 1;
            indicator.setVisibility(View.GONE);
            isAvatar = true;
        } else {
            isAvatar = false;
        }


        pager = (ImageViewPager) findViewById(R.id.pager);
        ImageDetailPagerAdapter adapter = new ImageDetailPagerAdapter(getSupportFragmentManager(), urls);
        pager.setAdapter(adapter);


        // The indicator is one-based: starting at index 2 of a five-item list shows "3/5".
        indicator.setText(position + 1 + "/" + urls.size());


        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // Keeps the indicator in step with swipes, using the same one-based format.
                indicator.setText(arg0 + 1 + "/" + urls.size());
            }
        });

        // A saved page overrides the intent's position, so after rotation the pager returns to the
        // page last viewed.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("STATE_POSITION");
        }

        pager.setCurrentItem(position);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("STATE_POSITION", pager.getCurrentItem());
    }


    private class ImageDetailPagerAdapter extends FragmentStatePagerAdapter {


        public ArrayList<String> urlList;

        public ImageDetailPagerAdapter(FragmentManager fm, ArrayList<String> fileList) {
            super(fm);
            this.urlList = fileList;
        }

        @Override
        public int getCount() {
            return urlList == null ? 0 : urlList.size();
        }

        /**
         * Fragments are created on demand by the state pager adapter, so the flags must be stored
         * in the fragment arguments to survive recreation.
         */
        @Override
        public Fragment getItem(int position) {
            ImageDetailFragment imageDetailFragment;

            if (isAvatar) {
                imageDetailFragment = ImageDetailFragment.newInstance(urlList.get(position));
                imageDetailFragment.setAvatar();
            } else {
                // Entries starting with "/" stay remote, so the fragment prepends the general
                // image prefix to them; for example "/x/a.jpg" is loaded from
                // PREFIX_IMAGES_IMAGE_URL followed by "/x/a.jpg".
                if (urlList.get(position) != null && urlList.get(position).startsWith("/")) {
                    imageDetailFragment = ImageDetailFragment.newInstance(urlList.get(position));
                } else {
                    // Any other entry is treated as a file name inside the user's local image
                    // folder and loaded by URI without the network.
                    imageDetailFragment = ImageDetailFragment.newInstance(Consts.getUserLocalImagePath() + urlList.get(position));
                    imageDetailFragment.setIsLocal();
                }
            }

            return imageDetailFragment;
        }
    }

    /**
     * @param dvUrl 传入用户头像的大图URL地址
     */
    public static void showUserPic(Context context, String dvUrl) {
        // Builds a one-element list and opens the pager in avatar mode by passing -1 as the
        // position.
        sharedUrlList = new ArrayList<>();
        sharedUrlList.add(dvUrl);

        Intent intent = new Intent(context, ImagePagerActivity.class);
        intent.putExtra("position", -1);
        intent.putExtra("_url_list", sharedUrlList);
        context.startActivity(intent);
    }
}
