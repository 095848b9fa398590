/*
 * Hosts one SocialContentListFragment in a ViewPager. The fragment is set up with the "socialType"
 * extra (default TiSocialType.SOCIAL), and the toolbar is titled from the "title" extra.
 * getSocialContentType exposes that type to other code.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiSocialType;
import net.alvolia.meetyou.ui.adapters.MySocialContentViewPagerAdapter;
import net.alvolia.meetyou.ui.controls.TiToolbar;
import net.alvolia.meetyou.ui.fragments.SocialContentListFragment;

public class MySocialContentActivity extends SwipeBackActivity {

    private int socialType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state means the framework restores no earlier
        // fragments, so the one built below is the only one.
        super.onCreate(null);
        setContentView(R.layout.activity_my_social_content);
        TiToolbar toolbar = (TiToolbar) findViewById(R.id.act_mysocialcontent_toolbar);
        Intent intent = getIntent();
        toolbar.setMidTitle(intent.getStringExtra("title"));
        ViewPager viewPager = (ViewPager) findViewById(R.id.act_mysocialcontent_viewpager);
        socialType = intent.getIntExtra("socialType", TiSocialType.SOCIAL);
        SocialContentListFragment[] fragments = new SocialContentListFragment[1];
        fragments[0] = new SocialContentListFragment();
        // The same type value is used for both the content type and the read type.
        fragments[0].setSocialContentType(socialType);
        fragments[0].setReadContentType(socialType);
        MySocialContentViewPagerAdapter adapter = new MySocialContentViewPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
    }

    public int getSocialContentType() {
        return socialType;
    }
}
