/*
 * Drives a two-page browser for one device's media: a video page and a music page, each a fragment
 * built with the device IP from the launching intent, shown in a ViewPager whose tabs come from a
 * TabLayout. The tab listener and the page listener both write the static currentTab, and devName
 * is static as well, so both outlive this instance. The mode button flips the video page between
 * list and grid and is shown only on that page. TabAdapter swaps in the fragments the fragment
 * manager actually shows, so onExtraDialogCommand and the mode toggle reach the live instances.
 */
package com.quatetor.mobile.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.bus.RemoteControl;
import com.google.android.material.tabs.TabLayout;
import com.quatetor.mobile.common.BaseActivity;
import com.quatetor.mobile.frament.BaseFragment;
import com.quatetor.mobile.frament.MusicFragment;
import com.quatetor.mobile.frament.VideoFragment;
import com.torsavel.mobile.R;
import com.torsavel.mobile.common.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class VideoAudioBrowserActivity extends BaseActivity implements
        MusicFragment.MusicListener, VideoFragment.OnFragmentInteractionListener, BaseFragment.FragmentListener, View.OnClickListener {
    private static final String TAG = VideoAudioBrowserActivity.class.getSimpleName();
    private ImageView backButton;
    private int initialTab = 0;
    /**
     * Static, so it outlives this instance; onCreate resets it to initialTab when an intent is
     * present, and every tab or page change overwrites it.
     */
    public static int currentTab = 0;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TabAdapter tabAdapter;
    private String[] titles;
    private String devIp = null;
    /**
     * The order fixes page positions: index 0 is the video fragment and index 1 the music
     * fragment, matching the order of titles. The adapter holds this same list object, so its
     * replacements land here too.
     */
    private List<Fragment> fragments = new ArrayList<>();
    VideoFragment videoFragment;
    MusicFragment musicFragment;
    public static String devName = null;

    private TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected( TabLayout.Tab tab) {
            currentTab = tab.getPosition();
            Log.e(TAG, "onTabSelected() curTag=" + currentTab);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    private ImageView modeButton;
    // 0: list mode, 1: grid mode
    private int displayMode = 0;
    /**
     * Time in milliseconds of the last accepted mode click; rejected clicks leave it unchanged.
     */
    private long lastModeClick = 0;

    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            currentTab = position;
            Log.e(TAG, "onPageSelected() curTag=" + currentTab);
            // Position 0 is the video page; the mode button is hidden on other pages because its
            // clicks only refresh videoFragment.
            modeButton.setVisibility(position == 0 ? View.VISIBLE: View.GONE);
        }
    };

    private void initViews() {
        backButton = findViewById(R.id.iv_back);
        backButton.setOnClickListener(this);
        viewPager = findViewById(R.id.view_pager);
        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.addOnTabSelectedListener(tabListener);

        // Both fragments are built here with devIp, so onCreate must read the intent before
        // calling initViews.
        videoFragment = VideoFragment.newInstance(devIp);
        fragments.add(videoFragment);

        musicFragment = MusicFragment.newInstance(devIp);
        fragments.add(musicFragment);

        tabAdapter = new TabAdapter(getSupportFragmentManager());
        tabAdapter.setFragments(fragments);
        viewPager.setAdapter(tabAdapter);
        viewPager.addOnPageChangeListener(pageListener);
        // setupWithViewPager builds one tab per adapter page and takes each label from
        // getPageTitle, which reads titles.
        tabLayout.setupWithViewPager(viewPager);
        // initialTab is 0 and the adapter has two pages, so getTabAt returns the video tab rather
        // than null.
        TabLayout.Tab curTab = tabLayout.getTabAt(initialTab);
        curTab.select();

        modeButton = findViewById(R.id.image_change_mode);
        modeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                long curClick = System.currentTimeMillis();
                // Clicks less than 2000 ms apart are refused: after an accepted click at 1000, one
                // at 2500 is rejected and, as lastModeClick stays 1000, one at 3000 is accepted.
                if (curClick - lastModeClick < 2000) {
                    showToastText(getString(R.string.click_too_fast));
                    return;
                }
                lastModeClick = curClick;

                // displayMode only ever holds 0 or 1, so each accepted click alternates the mode
                // and swaps the icon to match.
                if (displayMode == 0) {
                    displayMode = 1;
                    modeButton.setImageResource(R.drawable.icon_mode_grid);
                } else if (displayMode == 1) {
                    displayMode = 0;
                    modeButton.setImageResource(R.drawable.icon_mode_list);
                }

                videoFragment.refreshList(displayMode);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // currentTab is reset and the device name and IP are read only when an intent is present;
        // missing extras leave devName and devIp null.
        if (getIntent() != null) {
            currentTab = initialTab;
            devName = getIntent().getStringExtra("dev_name");
            devIp = getIntent().getStringExtra("dev_ip");
            Log.e(TAG, "onCreate() curTag=" + currentTab + "; devName=" + devName + "; devIp=" + devIp);
        }

        setContentView(R.layout.activity_media_browser);

        // titles must exist before initViews, because attaching the tabs calls getPageTitle at
        // once.
        titles = new String[] { getString(R.string.lunbo_type_video),
                getString(R.string.share_audio) };
        initViews();
    }

    protected void onStop() {
        super.onStop();
        Log.e(TAG, "onStop()");
    }

    protected void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");
    }

    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");
    }

    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy()");

    }

    /**
     * Replays the last request on the fragment that AppConfig.pendingAction selects: the video
     * fragment's pending request or the music fragment's clicked position. Any other value does
     * nothing.
     */
    @Override
    protected void onExtraDialogCommand() {
        switch (AppConfig.pendingAction) {
            case 4: {
                videoFragment.playVideo(videoFragment.pendingVideo);
            }
            break;

            case 3: {
                musicFragment.playMusic(musicFragment.clickedPosition);
            }
            break;

            default:
                break;
        }
    }

    public void onBackPressed() {
        // Remote media is stopped only when the mirror status is non-zero; the screen finishes
        // either way.
        if (RemoteControl.getInstance().getMirrorStatus2() != 0) {
            RemoteControl.getInstance().stopMedia2();
        }

        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            onBackPressed();
        }
    }

    public class TabAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;

        public TabAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Keeps the caller's list itself rather than a copy, so writes made in instantiateItem are
         * visible through the activity's fragments field.
         */
        public void setFragments(List<Fragment> fragments) {
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After recreation the fragment manager may hand back the restored fragment instead of
            // the one from getItem, so the activity's references follow what is actually shown.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            if (fragment instanceof VideoFragment) {
                videoFragment = (VideoFragment) fragment;
            } else if (fragment instanceof MusicFragment) {
                musicFragment = (MusicFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Zero until setFragments has been called, so the pager shows no pages before that.
            return fragments != null ? fragments.size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Labels are taken by index from titles, so it needs at least as many entries as there
            // are fragments.
            return titles[position];
        }
    }
}
