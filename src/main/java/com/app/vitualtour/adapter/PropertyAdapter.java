package com.app.vitualtour.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.vitualtour.R;
import com.app.vitualtour.realm.PropertyBean;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.List;

public class PropertyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<PropertyBean> mPropertyList;
    /**
     * Receives every row tap and delete tap, and is called with the property id rather than the
     * position.
     */
    private OnItemClickListener listener;
    private Context mContext;


    public PropertyAdapter(Context context, List<PropertyBean> mPropertyList, OnItemClickListener listener) {
        this.mPropertyList = mPropertyList;
        this.mContext = context;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_property, parent, false);
        // There is only one view type, so every holder is a MainListItem and the cast in
        // onBindViewHolder holds.
        return new MainListItem(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final MainListItem mainListItem = (MainListItem) holder;
        final PropertyBean mBean = mPropertyList.get(position);

        mainListItem.mNameTv.setText(mBean.getmName());
        mainListItem.mAddressTv.setText(mBean.getmAddress());

        // The row's image view remembers the image of its latest binding, so a late load for an
        // earlier binding of this recycled holder is dropped.
        final String image = mBean.getmImage();
        mainListItem.mPropertyIv.setTag(R.id.property_iv, image);
        if (mBean.getmImage().startsWith("https://")) {
            // DiskCacheStrategy.ALL keeps both the downloaded data and the decoded result in
            // Glide's disk cache, so rebinding the same image does not download it again.
            Glide.with(mContext)
                    .asBitmap()
                    .load(mBean.getmImage())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap myBitmap, Transition<? super Bitmap> transition) {
                            if (!image.equals(mainListItem.mPropertyIv.getTag(R.id.property_iv))) {
                                return;
                            }
                            mainListItem.mPropertyIv.setImageBitmap(myBitmap);
                            mainListItem.mPropertyIv.buildDrawingCache();
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {

                        }
                    });
        } else {
            // Glide ties this request to the image view and replaces any earlier request made into
            // that view.
            Glide.with(mContext)
                    .load(mBean.getmImage())
                    .into(mainListItem.mPropertyIv);
        }

        // Listeners are replaced on every bind and capture this binding's bean, so a recycled row
        // reports the property it now shows.
        mainListItem.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(mBean.getmPropertyId());
            }
        });

        mainListItem.mDeleteTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDeleteClick(mBean.getmPropertyId());
            }
        });

    }

    @Override
    public int getItemCount() {
        return mPropertyList.size();
    }

    /**
     * Looks up the row's views once, when the holder is created.
     */
    static class MainListItem extends RecyclerView.ViewHolder {
        private TextView mNameTv;
        private TextView mAddressTv;
        private TextView mTimeTv;
        private ImageView mPropertyIv;
        private TextView mDeleteTv;

        protected MainListItem(View itemView) {
            super(itemView);
            mNameTv = itemView.findViewById(R.id.name_tv);
            mAddressTv = itemView.findViewById(R.id.address_tv);
            mTimeTv = itemView.findViewById(R.id.time_tv);
            mPropertyIv = itemView.findViewById(R.id.property_iv);
            mDeleteTv = itemView.findViewById(R.id.delete_tv);
        }
    }

    public interface OnItemClickListener {
        /**
         * uid carries the property id of the tapped row.
         */
        void onItemClick(String uid);

        void onDeleteClick(String uid);
    }
}
