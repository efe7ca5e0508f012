/*
 * Dialog that holds a ViewPager of icon pages, a banner ad and a close button. IconsPagerAdapter
 * gets the host activity, the IconPickCallback and this dialog, so the pages can report a pick and
 * dismiss it. The tab strip and the pager are linked in both directions, then the strip is hidden.
 */
package com.norvezo.tasknotes;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.applovin.mediation.ads.MaxAdView;
import com.google.android.material.tabs.TabLayout;

import app.analytics.AdBannerHelper;

public class IconTabbedDialogFragment extends DialogFragment {
    TabLayout tabLayout;
    ViewPager viewPager;
    AppCompatActivity hostActivity;
    IconPickCallback listener;

    /**
     * Used when the system recreates the dialog. In that case listener is null, so a pick is not
     * reported, and hostActivity comes from onAttach.
     */
    public IconTabbedDialogFragment(){
    }

    public IconTabbedDialogFragment(AppCompatActivity activity, IconPickCallback listener){
        this.hostActivity = activity;
        this.listener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // An activity given to the constructor takes precedence. The attached context is used only
        // when none was given, as after recreation through the no-argument constructor.
        if (this.hostActivity == null && context instanceof AppCompatActivity) {
            this.hostActivity = (AppCompatActivity) context;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.icon_tabbed_view, container, false);
        // The banner view is kept in adView so that onDestroy can destroy it.
        adView=AdBannerHelper.initBannerAdInView(this.hostActivity, v);


        ImageView closeButton = (ImageView)v.findViewById(R.id.button_dialog_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IconTabbedDialogFragment.this.dismiss();
            }
        });

        tabLayout = (TabLayout) v.findViewById(R.id.tab_layout);
        viewPager = (ViewPager) v.findViewById(R.id.pager);
        // The page count is the number of tabs present before setupWithViewPager runs.
        IconsPagerAdapter adapter = new IconsPagerAdapter(getChildFragmentManager(), tabLayout.getTabCount(),this.hostActivity, this.listener,this);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener(){

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // on tab unselected
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // on tab reselected
            }

        });
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        int[] tabIcons={R.drawable.ic_task_outline};
        // getTabAt(0) returns null when there are no tabs, and this line then throws.
        tabLayout.getTabAt(0).setIcon(tabIcons[0]);
        tabLayout.setVisibility(View.GONE);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Errors while destroying the ad are ignored so that fragment teardown goes on.
        try{
            //destroy banner ad
            if(adView!=null)
                adView.destroy();
        } catch(Exception e){
            //ignore
        }

    }

    private MaxAdView adView;

}
