/*
 * Backs a ViewPager with an in-memory list of fragments: each added fragment becomes one page, and
 * the page count is the list size. Pages are appended, removed by index or cleared all at once.
 * Removing and clearing detach and reattach the adapter so the pager rebuilds its pages from the
 * changed list; clearing also empties the tab strip and the fragment manager's back stack. Page
 * titles are always empty strings.
 */
package com.norvezo.tasknotes;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class TabPagerAdapter extends FragmentStatePagerAdapter {
    FragmentManager fragmentManager;
    private ArrayList fragments=null;
    private ArrayList titles=null;
    TabLayout tabLayout=null;
    ViewPager viewPager=null;

    public TabPagerAdapter(FragmentManager fragmentManager,TabLayout tabLayout,ViewPager viewPager)
    {
        super(fragmentManager);
        this.fragmentManager=fragmentManager;
        this.fragments=new ArrayList();
        this.titles=new ArrayList();
        this.tabLayout=tabLayout;
        this.viewPager=viewPager;
    }



    /**
     * After the base class removes the page, the fragment is also removed through its own fragment
     * manager in a separate transaction; a failure there is logged, not thrown.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        super.destroyItem(container, position, object);
        try {
            Fragment fragment = (Fragment)object;
            ((Fragment) object).getFragmentManager().beginTransaction().remove(fragment).commit();
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    /**
     * An index outside the list is logged and yields null instead of throwing.
     */
    @Override
    public Fragment getItem(int position) {

        try
        {
            return (Fragment)fragments.get(position);
        }
        catch(Exception mException)
        {
            Utility.handleException(mException);
            return null;
        }

    }
    /**
     * Appends an empty title as well, so titles stays the same length as fragments;
     * notifyDataSetChanged makes the pager see the new count.
     */
    public void addFragment(Fragment fragment)
    {
        fragments.add(fragment);
        titles.add("");
        notifyDataSetChanged();
    }
    /**
     * Detaches the adapter, pops every back stack entry (null with POP_BACK_STACK_INCLUSIVE) and
     * clears the manager's fragment list, then reattaches the adapter before emptying both lists,
     * so the pager ends with zero pages.
     */
    public void resetAdapter()
    {
        tabLayout.removeAllTabs();
        viewPager.removeAllViewsInLayout();
        viewPager.removeAllViews();
        viewPager.setAdapter(null);
        fragmentManager.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (fragmentManager.getFragments() != null)
            fragmentManager.getFragments().clear();
        viewPager.setAdapter(this);
        viewPager.invalidate();
        viewPager.requestLayout();
        fragments.clear();
        titles.clear();
        notifyDataSetChanged();
    }
    /**
     * Clears the lists before calling resetAdapter, which clears them again after reattaching the
     * adapter.
     */
    public void clearAll()
    {
        fragments.clear();
        titles.clear();
        resetAdapter();
    }
    /**
     * The int argument selects ArrayList.remove by index, and an invalid position throws
     * IndexOutOfBoundsException. Detaching and reattaching the adapter makes the pager drop its
     * pages and recreate them from the shortened list.
     */
    public void removeFragment(int position)
    {

        {
            viewPager.setAdapter(null);
            fragments.remove(position);
            viewPager.setAdapter(this);
        }
    }
}
