/*
 * Screen with a toolbar and a tabbed pager whose pages come from SectionsPagerAdapter. onCreate
 * decides whether video ad pages are offered and hands that flag to the adapter, then binds the
 * tab strip to the pager so the tabs follow the adapter's pages. The toolbar's up arrow acts as
 * back, and activity results are passed on to the attached fragments.
 */
package de.welsatra.leitstellenspiel.v2;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.welsatra.leitstellenspiel.v2.Loca.LocalizableActivity;
import de.welsatra.leitstellenspiel.v2.ui.coins.SectionsPagerAdapter;

public class CoinsClaimActivity extends LocalizableActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_coins_buy);
        setContentView(R.layout.activity_coins_claim);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final boolean isLegacyApp = FlavorHelper.Companion.isLegacyApp();
        // Video ads appear only when the preferred server enables video rewards and the build is
        // not the legacy app; either condition alone turns them off.
        final boolean showVideoAds = ServerUtilities.getPreferredServer(this).getVideoRewardsEnabled() && !isLegacyApp;

        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager(), showVideoAds);
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(sectionsPagerAdapter);
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Each fragment currently attached gets the result, so the one that started the request
        // can handle it.
        for (final Fragment item : getSupportFragmentManager().getFragments()){
            item.onActivityResult(requestCode, resultCode, data);
        }
    }



}
