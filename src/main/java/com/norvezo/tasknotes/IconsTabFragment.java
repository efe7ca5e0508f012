/*
 * One page of the icon picker. It shows a grid of the images that IconEntry.getPageImages returns
 * for its page index, reports the chosen icon's overall index to the listener, then dismisses the
 * dialog that owns it. onAttach replaces the constructor's activity with the attached context
 * whenever that context is an AppCompatActivity.
 */
package com.norvezo.tasknotes;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class IconsTabFragment extends Fragment{
    AppCompatActivity hostActivity = null;
    IconPickCallback listener=null;
    DialogFragment dialog=null;
    private int pageIndex = 0;

    public IconsTabFragment(){
    }

    public IconsTabFragment(int pageIndex, AppCompatActivity activity, IconPickCallback listener, DialogFragment dialog){
        this.pageIndex = pageIndex;
        this.hostActivity = activity;
        this.listener = listener;
        this.dialog = dialog;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            if (context instanceof AppCompatActivity) {
                this.hostActivity = (AppCompatActivity) context;
            }

        } catch (Exception e) {
            Utility.handleException(e);

        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v= inflater.inflate(R.layout.icon_tab_fragment, container, false);
        // Any failure while building the grid is logged, and the inflated view is returned anyway,
        // possibly without a grid.
        try{
            GridView gridView = (GridView)v.findViewById(R.id.gridview);
            gridView.setAdapter(new ImageListAdapter(this.hostActivity, R.layout.dialog_list_item, IconEntry.getPageImages(this.hostActivity, this.pageIndex)));
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // After recreation through the no-argument constructor, listener and dialog
                    // are null. The pick is then not reported, and the NullPointerException from
                    // dismiss goes to the catch below.
                    if(listener!=null) {

                        // Utility.thumbnailSize serves as the number of icons per page. With a
                        // size of 20, page 2 and position 3 give 2 * 20 + 3 = 43.
                        int icIndex = pageIndex * Utility.thumbnailSize + position;
                        listener.onIconPicked(icIndex);
                    }

                    try{//dismiss dialog
                        dialog.dismiss();
                    } catch (Exception e){
                        Utility.handleException(e);
                    }
                }
            });
        }
        catch (Exception e){
            Utility.handleException(e);
        }
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
