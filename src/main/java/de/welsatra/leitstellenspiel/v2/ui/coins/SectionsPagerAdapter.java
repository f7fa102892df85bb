/*
 * Supplies the coin shop pager's pages and tab titles: position 0 is the coin purchase page, and
 * position 1 is the rewarded video page. The flag given to the constructor fixes the page count,
 * so the video page exists only when it is true.
 */
package de.welsatra.leitstellenspiel.v2.ui.coins;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import de.welsatra.leitstellenspiel.v2.R;

/**
 * The coin shop's tabs: buying coins, and the video rewards when they are shown.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    private static final int[] TAB_TITLES = new int[]{R.string.tab_coins_buy, R.string.tab_free_coins};

    private final Context mContext;
    private final boolean mShowVideoAds;

    public SectionsPagerAdapter(Context context, FragmentManager fm, boolean showVideoAds) {
        // Only the page on screen is moved to the resumed state; the others stop at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mContext = context;
        mShowVideoAds = showVideoAds;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 gives the video page. getCount keeps positions at 0, or 0 and
        // 1.
        return position == 0 ? new CoinsBuyFragment() : new RewardedVideoFragment();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The title index is the position, and the two titles cover the two possible pages.
        return mContext.getString(TAB_TITLES[position]);
    }

    @Override
    public int getCount() {
        return mShowVideoAds ? 2 : 1;
    }
}
