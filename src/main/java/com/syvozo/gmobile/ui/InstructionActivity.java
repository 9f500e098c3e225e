/*
 * Shows a swipeable series of seven instruction images in a ViewPager with left and right arrows,
 * a page indicator and one action button. The intent extra ACTIVITY chooses the button's label and
 * action: going on to login or closing the screen. After the first layout pass, the button bar
 * height and the indicator's bottom margin are set as fixed fractions of the pager height.
 * initPager must run before setDimensions, which reads the pager and the indicator.
 */
package com.syvozo.gmobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.ui.fragments.InstructionSlidePageFragment;
import com.syvozo.gmobile.ui.view.PageControlView;

public class InstructionActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Intent extra key whose value is ACTIVITY_PROXY or FRAGMENT_SETTINGS.
     */
    public static final String ACTIVITY = "activity";

    public static final int ACTIVITY_PROXY = 0;
    public static final int FRAGMENT_SETTINGS = 1;

    public static final String POSITION = "position";

    /**
     * Both ratios are fractions of the pager height; e.g. a 1000 px pager gives a 90 px button bar
     * and a 32 px bottom margin for the indicator.
     */
    public static final double HEIGHT_RATIO = 0.09;
    public static final double MARGIN_BOTTOM_RATIO = 0.032;

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private PageControlView pageControlView;
    private ImageButton leftBtn;
    private ImageButton rightBtn;

    /**
     * The array length sets the page count, and each entry is the drawable handed to one slide
     * fragment.
     */
    public static final int[] slides = {R.drawable.presentation_1, R.drawable.presentation_2, R.drawable.presentation_3,
            R.drawable.presentation_4, R.drawable.presentation_5, R.drawable.presentation_6, R.drawable.presentation_7 };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruction);

        initPager();
        setButtonsClickListener();
        setDimensions();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.left_btn:
                // Stops at the first page.
                if(mPager.getCurrentItem() > 0) {
                    mPager.setCurrentItem(mPager.getCurrentItem() - 1);
                }
                break;
            case R.id.right_btn:
                if(mPager.getCurrentItem() < slides.length) {
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                }
                break;
        }
    }

    public void initPager(){
        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        pageControlView = (PageControlView) findViewById(R.id.page_control_view);
        leftBtn = (ImageButton) findViewById(R.id.left_btn);
        rightBtn = (ImageButton) findViewById(R.id.right_btn);
        // The pager starts on page 0, so only the forward arrow is enabled.
        leftBtn.setEnabled(false);
        rightBtn.setEnabled(true);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // Keeps the indicator on the selected page.
                pageControlView.setActivePage(mPager.getCurrentItem());
                // The first and last branches disable one arrow and leave the other as it was;
                // only the middle branch enables both, e.g. moving from page 1 to 0 keeps the
                // right arrow enabled.
                if(i == 0) {
                    leftBtn.setEnabled(false);
                }
                else if(i == slides.length - 1){
                    rightBtn.setEnabled(false);
                }
                else{
                    leftBtn.setEnabled(true);
                    rightBtn.setEnabled(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    public void setDimensions() {
        final RelativeLayout buttonsContainer = (RelativeLayout) findViewById(R.id.buttons_container);
        ViewTreeObserver observer = mPager.getViewTreeObserver();

        // Sizes depend on the pager height, which is only known after layout.
        if(observer.isAlive()) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // Removed on the first call, so sizing runs once and does not repeat on later
                    // layout passes.
                    mPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    ViewGroup.LayoutParams lp = buttonsContainer.getLayoutParams();
                    // Sets the button bar height on its existing layout params.
                    lp.height = (int) (mPager.getHeight() * HEIGHT_RATIO);

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pageControlView.getLayoutParams();
                    // Sets only the bottom margin; the other three sides are reset to 0.
                    layoutParams.setMargins(0, 0, 0, (int) (mPager.getHeight() * MARGIN_BOTTOM_RATIO));
                    pageControlView.setLayoutParams(layoutParams);

                }
            });
        }
    }

    public void setButtonsClickListener(){
        // A missing extra gives -1, which matches neither case, so the action button ends up with
        // empty text and no click listener.
        int launchedFrom = getIntent().getIntExtra(ACTIVITY, -1);
        String text = null;
        View.OnClickListener newClickListener = null;

        switch (launchedFrom){
            case ACTIVITY_PROXY:
                text = getString(R.string.instruction_enter);
                newClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the login screen without finishing this one.
                        startActivity(new Intent(InstructionActivity.this, LoginActivity.class));
                    }
                };
                break;

            case FRAGMENT_SETTINGS:
                text = getString(R.string.instruction_close);
                newClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Closes the instructions and returns to the screen that started them.
                        InstructionActivity.this.finish();
                    }
                };
                break;
        }

        // The arrows always use the activity's onClick, whatever the launch source.
        findViewById(R.id.left_btn).setOnClickListener(this);
        findViewById(R.id.right_btn).setOnClickListener(this);
        Button enter = (Button) findViewById(R.id.enter_btn);
        enter.setOnClickListener(newClickListener);
        enter.setText(text);
    }

    /**
     * Builds a new slide fragment for each requested position; FragmentStatePagerAdapter may
     * destroy pages that are off screen and rebuild them from their arguments.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment slidePageFragment = new InstructionSlidePageFragment();
            Bundle args = new Bundle();
            // The value stored under POSITION is the drawable resource id, not the page index.
            args.putInt(POSITION, slides[position]);
            slidePageFragment.setArguments(args);
            return slidePageFragment;
        }


        @Override
        public int getCount() {
            // The page count is the number of slide images.
            return slides.length;
        }
    }

}
