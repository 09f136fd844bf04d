/*
 * Runs a full-screen tutorial in which a pager shows the TutorialImageAdapter pages and a circle
 * indicator tracks the current page. On the last page the start image appears with a scale
 * animation, and a ripple begins 300 ms later. Leaving the last page hides the image and stops the
 * ripple, including one still waiting to begin. The start image and the close button both lead to
 * sendIntent. From help, that call just closes; otherwise it clears the "canTutorialView"
 * preference and opens FinderActivity.
 */
package com.neo.mobile.onegram.tutorial;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.neo.mobile.onegram.Protocol1Gram;
import com.neo.mobile.onegram.R;
import com.neo.mobile.onegram.activity.FinderActivity;
import com.neo.mobile.onegram.utils.PreferenceValue;
import com.neo.mobile.onegram.utils.SizeUtils;
import com.neo.mobile.onegram.utils.ui.CustomPager;
import com.skyfishjy.library.RippleBackground;

import me.relex.circleindicator.CircleIndicator;

public class TutorialActivity extends AppCompatActivity implements Protocol1Gram {

    private ImageView startImage;
    private Animation animation;
    private Context mCtx;
    private TutorialImageAdapter adapter;
    private boolean isHelpClick = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Remove status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        mCtx = getApplicationContext();

        // The "helpClick" extra defaults to false, so a launch without it is treated as the
        // first-run tutorial.
        if (getIntent() != null)
            isHelpClick = getIntent().getBooleanExtra("helpClick", false);

        ImageView close = findViewById(R.id.tutorial_close);
        CustomPager customPager = findViewById(R.id.tutorial_pager);
        startImage = findViewById(R.id.tutorial_start);

        adapter = new TutorialImageAdapter(this);
        customPager.setAdapter(adapter);

        // These are top margins for the indicator and the ripple button, converted by SizeUtils
        // from 520 and 950; the params objects are changed in place without calling
        // setLayoutParams.
        int top = SizeUtils.getInstance().getChangeHeight(520);
        int btnTop = SizeUtils.getInstance().getChangeHeight(950);

        final RippleBackground rippleBackground = findViewById(R.id.content);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rippleBackground.getLayoutParams();
        params.topMargin = btnTop;

        CircleIndicator circleIndicator = findViewById(R.id.tutorial_indicator);
        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) circleIndicator.getLayoutParams();
        rp.topMargin = top;
        circleIndicator.setViewPager(customPager);
        // The page listener is set on the indicator rather than on the pager, which the indicator
        // has already been bound to.
        circleIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            // Each listener has its own Handler, so removeCallbacksAndMessages(null) clears only
            // the ripple runnable posted here.
            final Handler handler = new Handler();

            public void onPageSelected(int position){
                super.onPageSelected(position);
                // With six images the last index is 5, so only page 5 shows the start image.
                if(position == adapter.getCount() - 1){
                    startImage.setVisibility(View.VISIBLE);
                    animation = AnimationUtils.loadAnimation(mCtx, R.anim.scale);
                    startImage.startAnimation(animation);

                    // The ripple begins 300 ms after the scale animation starts.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rippleBackground.startRippleAnimation();
                        }
                    }, 300);
                } else {
                    // A ripple still waiting to begin is dropped too.
                    handler.removeCallbacksAndMessages(null);
                    startImage.setVisibility(View.GONE);
                    startImage.clearAnimation();

                    rippleBackground.stopRippleAnimation();
                }
            }
        });

        startImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendIntent();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendIntent();
            }
        });
    }

    /**
     * Help launches only close; a first-run launch stores false under "canTutorialView" before
     * opening FinderActivity, then both paths finish.
     */
    private void sendIntent(){
        if (isHelpClick)
            finish();
        else {
            PreferenceValue.setBooleanType(getApplicationContext(), "canTutorialView", false);
            startActivity(new Intent(mCtx, FinderActivity.class));
            finish();
        }
    }
}
