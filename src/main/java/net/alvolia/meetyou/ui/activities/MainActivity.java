/*
 * Acts as a launcher screen: a ViewPager with tabs driven by MainFragmentPagerAdapter, plus five
 * bottom buttons. Each button opens MainFrameActivity at a fixed page index, and every resume
 * starts the application service.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.ui.adapters.MainFragmentPagerAdapter;

/**
 * 一级页面工具容器Activity
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ImageView appendButton;
    private TextView communityView, messageView, contactsView, myView;
    private Handler handler;
    private MainFragmentPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state means the fragment manager restores no old
        // fragments, so the pager adapter always builds fresh ones.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new MainFragmentPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        communityView = (TextView) findViewById(R.id.community_img);
        messageView = (TextView) findViewById(R.id.message_img);
        appendButton = (ImageView) findViewById(R.id.append_img);
        contactsView = (TextView) findViewById(R.id.contacts_img);
        myView = (TextView) findViewById(R.id.my_img);

        communityView.setOnClickListener(this);
        messageView.setOnClickListener(this);
        appendButton.setOnClickListener(this);
        contactsView.setOnClickListener(this);
        myView.setOnClickListener(this);

        handler = new Handler();
        // Replaces the default transition into this screen with a fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so the service is restarted whenever this
        // screen returns to the front.
        HuiyouApplication.getInstance().startService();
    }

    @Override
    public void onClick(View v) {
        // The append button in the middle maps to index 2; the side buttons map to 0, 1, 3 and 4.
        switch (v.getId()) {
            case R.id.community_img:
                openMainFrame(0);
                break;
            case R.id.message_img:
                openMainFrame(1);
                break;
            case R.id.contacts_img:
                openMainFrame(3);
                break;
            case R.id.my_img:
                openMainFrame(4);
                break;
            case R.id.append_img:
                openMainFrame(2);
                break;
        }
    }

    private void openMainFrame(int position){
        Intent i = new Intent(this, MainFrameActivity.class);
        // MainFrameActivity reads this index from the "fragment_selectedID" extra to pick the page
        // it opens on.
        i.putExtra("fragment_selectedID", position);
        startActivity(i);
        // Turns off the transition animation so the switch appears immediate.
        overridePendingTransition(0, 0);
    }
}
