/*
 * Feeds a RecyclerView with rows that show each ImageStore.ImageItem's bitmap and report taps to
 * an OnItemClickListener with the row's position and the adapter's mode. The adapter reads the
 * caller's list directly, so later changes to it appear only after the usual notify calls.
 * Inflation and binding errors are reported to AnalyticsTracker when an instance exists and
 * logged.
 */
package com.telnevio.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telnevio.coloring.AnalyticsTracker;
import com.telnevio.coloring.ImageStore;
import com.telnevio.coloring.Logger;
import com.telnevio.coloring.R;

import java.util.List;

public class PhotoAdapter extends RecyclerView.Adapter{
    List<ImageStore.ImageItem> items;
    OnItemClickListener listener=null;
    /**
     * Set at construction and sent back unchanged with every click.
     */
    public int mode=0;
    public static class PhotoViewHolder extends RecyclerView.ViewHolder{
        ImageView thumbnail;


        PhotoViewHolder(View itemView) {
            super(itemView);
            thumbnail=itemView.findViewById(R.id.person_photo);

        }
    }
    public interface OnItemClickListener {
        public void onItemClick(int position,int mode);
    }


    public PhotoAdapter(List<ImageStore.ImageItem> items,OnItemClickListener listener,int mode){
            this.items=items;
            this.listener=listener;
            this.mode=mode;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createPhotoHolder is where this adapter's holders come from.
        bindPhoto((PhotoViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPhotoHolder(parent, viewType);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public PhotoViewHolder createPhotoHolder(ViewGroup parent, int viewType){

        // Stays null if inflation throws, and null is what gets returned then.
        PhotoViewHolder holder=null;
            try {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_tem, parent, false);
                holder = new PhotoViewHolder(v);

            } catch (Exception e) {
                AnalyticsTracker analitics = AnalyticsTracker.getInstance();
                if (analitics!=null)
                    analitics.trackException(e);
                Logger.logException(e);
            }
        return holder;
    }

    public void bindPhoto(PhotoViewHolder holder,final int position){
        try{
            holder.thumbnail.setImageBitmap(items.get(position).bitmap);
            // The click reports the position captured at bind time; a row shifted without
            // rebinding reports its old position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    listener.onItemClick(position,mode);
                }});

        }
        catch(Exception e){
            AnalyticsTracker analitics = AnalyticsTracker.getInstance();
            if (analitics != null)
                analitics.trackException(e);
            Logger.logException(e);
        }
    }
    @Override
    public int getItemCount() {
        // A null list shows no rows.
        if (items != null)
            return items.size();
        else return 0;
    }


}
