/*
 * Supplies the three pages of a walkthrough for connecting a camera over Wi-Fi. Each page takes
 * its image, title and description from the same index of three parallel arrays. The page count
 * comes from Images alone, so all three arrays must stay the same length. Each page view is
 * inflated, added to the container and returned as its own key; isViewFromObject matches that key
 * by identity and destroyItem removes it.
 */
package com.app.vitualtour.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.app.vitualtour.R;

public class CustomPagerAdapter extends PagerAdapter {

    /**
     * Drawable ids in page order, with index 0 as the first page.
     */
    private int[] Images = {
            R.drawable.img_connection_instruction_0,
            R.drawable.img_connection_instruction_1,
            R.drawable.img_connection_instruction_2
    };

    private String[] mtitle = {
            "Turn on Camera",
            "Turn on Wi-Fi",
            "Select network"
    };

    private String[] mDescription = {
            "Short press the power button to turn on your camera",
            "Short press the Wi-Fi button to turn on your camera Wi-Fi.",
            "Select a Wi-Fi which name starts with MJXJ or QJXJ in Setting."
    };

    @Override
    public int getCount() {
        return Images.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without attaching, so that addView below adds it exactly once.
        View itemView = LayoutInflater.from(container.getContext()).inflate(R.layout.item_view_pager, container, false);

        ImageView imageView = itemView.findViewById(R.id.banner_iv);
        TextView mTitleTv = itemView.findViewById(R.id.intro_title_tv);
        TextView mDescriptionTv = itemView.findViewById(R.id.intro_description_tv);

        imageView.setImageResource(Images[position]);
        mTitleTv.setText(mtitle[position]);
        mDescriptionTv.setText(mDescription[position]);

        // The pager expects instantiateItem to add the view itself; a view returned without being
        // added would leave the page blank.
        container.addView(itemView);

        return itemView;
    }
}
