// Stand-in for the RecyclerView animators library's scale-in adapter: wraps another adapter (or
// another of its kind), hands it every adapter call, and animates bound item views in with a fade
// and grow from half size.
package jp.wasabeef.recyclerview.adapters;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ScaleInAnimationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> wrapped;
    private final SparseBooleanArray animated = new SparseBooleanArray();
    private final Map<View, Animator> running = new WeakHashMap<View, Animator>();
    private int duration = 300;
    private Interpolator interpolator = new LinearInterpolator();
    private boolean firstOnly = true;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ScaleInAnimationAdapter(RecyclerView.Adapter adapter) {
        wrapped = adapter;
        super.setHasStableIds(adapter.hasStableIds());
    }

    /** Sets the animation's duration in milliseconds. */
    public void setDuration(int ms) {
        duration = ms;
    }

    /** Sets the animation's interpolator. */
    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    /** When true (the default), each position is animated only the first time it is bound. */
    public void setFirstOnly(boolean firstOnly) {
        this.firstOnly = firstOnly;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return wrapped.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        wrapped.onBindViewHolder(holder, position);
        animate(holder.itemView, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position,
            List<Object> payloads) {
        wrapped.onBindViewHolder(holder, position, payloads);
        animate(holder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return wrapped.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return wrapped.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return wrapped.getItemId(position);
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(hasStableIds);
        if (wrapped.hasStableIds() != hasStableIds) {
            wrapped.setHasStableIds(hasStableIds);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        wrapped.onViewRecycled(holder);
        reset(holder.itemView);
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        return wrapped.onFailedToRecycleView(holder);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        wrapped.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        wrapped.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        wrapped.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        wrapped.onDetachedFromRecyclerView(recyclerView);
    }

    /** The wrapped adapter's notify calls reach the same observers as this adapter's. */
    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.registerAdapterDataObserver(observer);
        wrapped.registerAdapterDataObserver(observer);
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);
        wrapped.unregisterAdapterDataObserver(observer);
    }

    /**
     * An ObjectAnimator of its own, so the RecyclerView's item animator (which cancels the view's
     * animate()) does not stop it half way. Auto-cancel lets an outer adapter take over from an inner.
     */
    private void animate(View view, int position) {
        // Each position is remembered separately, whereas the library animates only positions
        // above the highest one animated so far.
        if (firstOnly && animated.get(position)) {
            reset(view);
            return;
        }
        animated.put(position, true);
        stop(view);
        // The fade is extra: the library's scale-in adapter animates only scaleX and scaleY.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.ALPHA, 0.5f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0.5f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.5f, 1f));
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        animator.setAutoCancel(true);
        running.put(view, animator);
        animator.start();
    }

    private void reset(View view) {
        stop(view);
        view.setAlpha(1f);
        view.setScaleX(1f);
        view.setScaleY(1f);
    }

    private void stop(View view) {
        Animator animator = running.remove(view);
        if (animator != null) {
            animator.cancel();
        }
    }
}
