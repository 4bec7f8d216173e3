/*
 * Hosts a content fragment inside the LCD layout. setFragment stores it, and onCreateView inflates
 * the layout and adds it as a child into lcd_framelayout.
 */
package com.selvovel.glass3.core.lcd.client;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.selvovel.glass3.core.R;

@SuppressLint("ValidFragment")
public class LCDFragment extends GlxssPresentationFragment {

    private Fragment contentFragment;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps contentFragment across configuration changes, so the
        // isAdded check in onCreateView sees the same child and does not add it twice.
        setRetainInstance(true);
    }

    @SuppressLint("ValidFragment")
    public LCDFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.selvovel_platform_fragment_lcd_main, container, false);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // setFragment must be called before the view is created. The content fragment is added as
        // a child the first time a view is created.
        if (!contentFragment.isAdded()) {
            // commit only schedules the transaction, so the child is attached after this view has
            // been returned.
            transaction.add(R.id.lcd_framelayout, contentFragment).commit();
        }
        return view;
    }

    public LCDFragment setFragment(Fragment fragment) {
        this.contentFragment = fragment;
        return this;
    }
}
