/*
 * Supplies the tutorial pager with one full-size ImageView per drawable in a fixed array, so the
 * page count equals the array length, six. Each page's view is also its key, which is why
 * isViewFromObject compares identity. instantiateItem adds a view to the container and destroyItem
 * removes it.
 */
package com.neo.mobile.onegram.tutorial;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.neo.mobile.onegram.R;

public class TutorialImageAdapter extends PagerAdapter {
    Context context;
    /**
     * Array order is page order; the last entry is the page on which TutorialActivity shows the
     * start image.
     */
    private int[] TutorialImages = {
            R.drawable.tutorial01,
            R.drawable.tutorial02,
            R.drawable.tutorial03,
            R.drawable.tutorial04,
            R.drawable.tutorial05,
            R.drawable.tutorial06
    };

    public TutorialImageAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return TutorialImages.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // position is expected to lie within 0 to getCount() - 1, otherwise the array lookup
        // throws.
        imageView.setImageResource(TutorialImages[position]);
        imageView.setBackgroundResource(R.drawable.pattern);
        imageView.setLayoutParams(params);
        ((ViewPager) container).addView(imageView, 0);

        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container,int position,Object object){
        ((ViewPager) container).removeView((ImageView) object);
    }
}
