/*
 * Shows onboarding tooltips in one of two modes, chosen by the "type" intent extra. With no extra,
 * it shows a four-page ViewPager with dot indicators and a Next/Done button. With any other type
 * it shows a single tooltip layout, and type 1 adds an extra inflated view. onPageSelected stores
 * the current page in mPosition and updates the dots and the button label, and the button's click
 * handler reads mPosition to either advance the pager or close. On the last page it also opens
 * WelcomeActivity when no first name is stored.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.sync.accounts.AccountUtil;

public class TooltipsActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;

    private ImageView pagination_first, pagination_second, pagination_third, pagination_fourth;
    private LinearLayout content;
    private Button closeButton;
    /**
     * Index of the last page reported by the pager. In single-tooltip mode no listener is set, so
     * it stays 0 and the button's click handler takes the non-final branch.
     */
    int mPosition = 0;

    private int tooltipType;

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume, not only at creation, so the screen closes whenever the account
        // list is empty at that moment.
        if (AccountUtil.getAccounts(this).length == 0) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 is the fallback when the extra is absent, and it selects the paged mode.
        tooltipType = getIntent().getIntExtra("type", -1);

        // paged tooltips
        if (tooltipType == -1) {
            setContentView(R.layout.activity_tooltips);

            pagination_first = ((ImageView) findViewById(R.id.pagination_first));
            // Fills the first dot here so the indicator matches page 0 before any page change is
            // reported.
            pagination_first.setBackgroundResource(R.drawable.ic_tooltip_pagination);
            pagination_second = ((ImageView) findViewById(R.id.pagination_second));
            pagination_third = ((ImageView) findViewById(R.id.pagination_third));
            pagination_fourth = ((ImageView) findViewById(R.id.pagination_fourth));

            mPager = (ViewPager) findViewById(R.id.pager);
            mPagerAdapter = new WindowsPagerAdapter(getSupportFragmentManager());

            // Without this listener mPosition would stay 0, so Next would always go to page 1 and
            // Done would never be shown.
            mPager.setOnPageChangeListener(this);
            mPager.setCurrentItem(0);
            mPager.setAdapter(mPagerAdapter);
        } else {
            setContentView(R.layout.activity_tooltip);

            content = (LinearLayout) findViewById(R.id.content);

            // Only type 1 adds content; any other non-negative type shows the bare tooltip layout
            // with just the close button.
            if (tooltipType == 1) {
                LayoutInflater inflater = LayoutInflater.from(this);
                ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.activity_tooltip_first, null);
                content.addView(viewGroup);
            }
        }

        closeButton = ((Button) findViewById(R.id.closeButton));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs on every press, including Next presses on earlier pages, not only when the
                // screen closes.
                Helper.switchOffTooltip(TooltipsActivity.this);

                // Page 3 is the last of the four pages that getCount reports.
                if (mPosition == 3) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TooltipsActivity.this);
                    // Reads "first_name" first, then "first_name_new", then "". An empty result
                    // means no name is known, so the welcome screen is opened before this activity
                    // finishes.
                    String firstName = prefs.getString("first_name", prefs.getString("first_name_new", ""));
                    if (firstName.equalsIgnoreCase("")) {
                        Intent intent = new Intent(TooltipsActivity.this, WelcomeActivity.class);
                        startActivity(intent);
                    }
                    finish();
                } else {
                    // mPager is null only in single-tooltip mode, where the button simply closes
                    // the screen.
                    if (mPager != null) {
                        mPager.setCurrentItem(mPosition + 1);
                    } else {
                        finish();
                    }
                }
            }
        });
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mPosition = position;
        // Each branch fills exactly one dot and empties the other three. A position outside 0..3
        // leaves the dots unchanged.
        if (position == 0) {
            pagination_first.setBackgroundResource(R.drawable.ic_tooltip_pagination);
            pagination_second.setBackgroundResource(R.drawable.ic_tooltip_pagination_empty);
            pagination_third.setBackgroundResource(R.drawable.ic_tooltip_pagination_empty);
            pagination_fourth.setBackgroundResource(R.drawable.ic_tooltip_pagination_empty);
        } else if (position == 1) {
            pagination_first.setBackgroundResource(R.drawable.ic_tooltip_pagination_empty);
            pagination_second.setBackgroundResource(R.drawable.ic_tooltip_pagination);
            pagination_third.setBackgroundResource(R.drawable.ic_tooltip_pagination_empty);
            pagination_fourth.setBackgroundResource(R.drawable.ic_tooltip_pagination_empty);
        } else if (position == 2) {
            pagination_first.setBackgroundResource(R.drawable.ic_tooltip_pagination_empty);
            pagination_second.setBackgroundResource(R.drawable.ic_tooltip_pagination_empty);
            pagination_third.setBackgroundResource(R.drawable.ic_tooltip_pagination);
            pagination_fourth.setBackgroundResource(R.drawable.ic_tooltip_pagination_empty);
        } else if (position == 3) {
            pagination_first.setBackgroundResource(R.drawable.ic_tooltip_pagination_empty);
            pagination_second.setBackgroundResource(R.drawable.ic_tooltip_pagination_empty);
            pagination_third.setBackgroundResource(R.drawable.ic_tooltip_pagination_empty);
            pagination_fourth.setBackgroundResource(R.drawable.ic_tooltip_pagination);
        }

        // The Done label on the last page matches the click handler, which finishes when mPosition
        // is 3.
        if (position == 3) {
            closeButton.setText(getString(R.string.DONE));
        } else {
            closeButton.setText(getString(R.string.NEXT));
        }
    }

    /**
     * Builds a new ToolTipFragment for each requested position and passes the page index under
     * "tooltip". The arguments carry the page identity, so a fragment recreated by the state
     * adapter shows the same page.
     */
    private class WindowsPagerAdapter extends FragmentStatePagerAdapter {

        public WindowsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            bundle.putInt("tooltip", position);
            Fragment fragment = new ToolTipFragment();
            fragment.setArguments(bundle);

            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at 4, matching the four dot views and the "position == 3" last-page checks.
            return 4;
        }
    }
}
