/*
 * Feeds the level grid from the shared Levels object in the application, one cell per level. An
 * open level shows its picture, faded to 40% opacity once complete, and a closed one shows a lock.
 * The constructor registers the adapter with Levels through setAdapter; the list test shows that a
 * completion made there redraws the grid.
 */
package ru.galsatix.spotthecat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * The level grid: a lock for a closed level, the picture for an open one, faded once finished.
 */
public class ImageAdapter extends BaseAdapter {

    private Context mContext;
    private Levels mLevels;

    public ImageAdapter(Context context) {
        mContext = context;
        mLevels = ((SpotTheCatApp) context.getApplicationContext()).getLevels();
        mLevels.setAdapter(this);
    }

    @Override
    public int getCount() {
        return mLevels.getCount();
    }

    @Override
    public Object getItem(int position) {
        // No item object is exposed; callers treat the position itself as the level index.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused when the grid passes one in, so every branch below must set
        // both the image and the alpha; otherwise a reused faded cell would keep its old look.
        ImageView imageView = (ImageView) (convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.level_item, parent, false));
        if (mLevels.isOpen(position)) {
            imageView.setImageResource(mLevels.getImgId(position));
            imageView.setAlpha(mLevels.isComplete(position) ? 0.4f : 1f);
        } else {
            imageView.setImageResource(R.drawable.ic_lock);
            imageView.setAlpha(1f);
        }
        return imageView;
    }
}
