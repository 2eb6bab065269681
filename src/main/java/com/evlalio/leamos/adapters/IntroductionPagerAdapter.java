package com.evlalio.leamos.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.evlalio.leamos.R;
import com.evlalio.leamos.login.IntroductionFragment;

public class IntroductionPagerAdapter extends FragmentStatePagerAdapter {

    public IntroductionPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Positions outside 0–2 would keep layout id 0. getCount limits the pager to three pages,
        // so only 0–2 are requested.
        int viewId = 0;

        switch (position) {
            case 0:
                viewId = R.layout.fragment_introduction;
                break;
            case 1:
                viewId = R.layout.fragment_introduction_2;
                break;
            case 2:
                viewId = R.layout.fragment_introduction_3;
                break;
        }


        return IntroductionFragment.newInstance(viewId);
    }

    @Override
    public int getCount() {
        // This count must match the number of cases in getItem.
        return 3;
    }

}
