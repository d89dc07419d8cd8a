/*
 * Feeds a RecyclerView grid of installation pictures from its own copy of the given list. A
 * trailing "add" cell appears while that copy holds fewer than selectMax entries. Picture cells
 * load their image URL through the shared ImageLoader and show a delete mark. Taps on a picture,
 * its delete mark or the add cell go to the OnItemClickListener, which decides what to change.
 * Edits must go through the list from getData, since the list first passed in is copied.
 */
package com.lanvevan.tracker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.ImageOptions;
import com.lanvevan.tracker.model.ImageEntry;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The installation pictures as a grid of cells, each with a delete mark, followed by an "add"
 * cell while fewer than the maximum are shown. The adapter keeps its own list (getData()), filled
 * from the one it is given.
 */
public class GridImageAdapter extends RecyclerView.Adapter<GridImageAdapter.ViewHolder> {
    private static final int TYPE_PICTURE = 1;
    private static final int TYPE_ADD = 2;

    private final Context context;
    private final List<ImageEntry> list;
    /**
     * Default cap of 9 pictures; when the count reaches it, the add cell disappears.
     */
    private int selectMax = 9;
    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View v, int position);

        void onItemDelete(int position);

        /** The "add" cell was tapped. */
        void openPicture();
    }

    public GridImageAdapter(Context context, List<ImageEntry> list) {
        this.context = context;
        // Copied, so later changes to the caller's list do not alter what the grid shows.
        this.list = new ArrayList<>(list);
    }

    public void setSelectMax(int selectMax) {
        this.selectMax = selectMax;
    }

    public int getSelectMax() {
        return selectMax;
    }

    public List<ImageEntry> getData() {
        return list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // One extra position is kept for the add cell while below the cap. Three pictures with a
        // cap of 9 give 4 items, the fourth being the add cell; 9 pictures give 9 items and no add
        // cell.
        return list.size() < selectMax ? list.size() + 1 : list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the position just past the last picture is the add cell, and it exists only when
        // getItemCount counted it.
        return position == list.size() ? TYPE_ADD : TYPE_PICTURE;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_current_image, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_ADD) {
            holder.picture.setImageResource(R.drawable.icon_add_picture);
            holder.picture.setContentDescription(context.getString(R.string.addPicture));
            // The delete mark is hidden but its listener is left in place. A holder reused from a
            // picture cell keeps its old delete listener, but a gone view takes no taps.
            holder.delete.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.openPicture();
                    }
                }
            });
            return;
        }
        String url = list.get(position).getInstallimage();
        holder.picture.setContentDescription(url);
        ImageLoader.getInstance().displayImage(url, holder.picture, ImageOptions.getHeaderOptions(0));
        holder.delete.setVisibility(View.VISIBLE);
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not captured at bind, so it stays correct
                // after pictures are inserted or removed without a rebind. NO_POSITION means the
                // holder is no longer laid out, and the tap is dropped.
                int at = holder.getAdapterPosition();
                if (at != RecyclerView.NO_POSITION && mOnItemClickListener != null) {
                    mOnItemClickListener.onItemDelete(at);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int at = holder.getAdapterPosition();
                if (at != RecyclerView.NO_POSITION && mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, at);
                }
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView picture;
        final ImageView delete;

        ViewHolder(View view) {
            super(view);
            picture = view.findViewById(R.id.fiv);
            delete = view.findViewById(R.id.iv_del);
        }
    }
}
