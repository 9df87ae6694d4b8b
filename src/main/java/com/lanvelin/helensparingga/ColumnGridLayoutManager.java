package com.lanvelin.helensparingga;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid whose span count is recomputed on attach so that, on tablets, the item width stays close to
 * the screen width divided by the desired span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Holds the last value passed to setSpanCount.
     */
    protected int spanCount;
    /**
     * The span count given to the constructor, from which every computation starts.
     */
    protected final int desiredSpanCount;
    /**
     * Held weakly so the manager does not keep a detached view alive. It is null while detached.
     */
    protected WeakReference<RecyclerView> viewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.desiredSpanCount = spanCount;
    }

    /**
     * Computes the span count for the attached view. On tablets this picks, from the desired
     * span count up to eight more, the count whose item width is closest to the screen width
     * divided by the desired span count. Otherwise the desired span count is returned.
     *
     * @param desiredSpanCount the desired span count
     * @return the span count to use
     */
    protected final int computeSpanCount(final int desiredSpanCount) {
        final RecyclerView view = viewRef.get();
        if (view != null) {
            // The width is 0 before the first layout. Each call made in that state registers
            // another one-shot listener.
            if (view.getWidth() == 0) {
                // width is not determined yet so register a callback to update the grid
                // after layout.
                ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
                viewTreeObserver.addOnGlobalLayoutListener(new SpanUpdateListener(view));
            } else {
                Context context = view.getContext();
                if (DisplayUtils.isTablet(context)) {
                    final int viewWidth = view.getWidth();
                    // desiredSpanCount must be positive. Example: screen 1200, view 2000, desired
                    // 3 gives a target of 400. The candidates 3, 4, 5 and 6 give diffs of 266,
                    // 100, 0 and 67, so the result is 5.
                    final int desiredItemWidth = DisplayUtils.getScreenWidth(context) / desiredSpanCount;
                    int candidateSpanCount = desiredSpanCount;
                    int smallestDiff = Integer.MAX_VALUE;
                    int resultSpanCount = desiredSpanCount;
                    int previousDiff = Integer.MAX_VALUE;
                    // Tries at most desiredSpanCount through desiredSpanCount + 8, and never fewer
                    // columns than desired.
                    for (int i = 0; i < 9; i++) {
                        // Divide by the candidate span count to get newItemWidth.
                        candidateSpanCount = desiredSpanCount + i;
                        final int newItemWidth = viewWidth / candidateSpanCount;
                        final int diff = Math.abs(newItemWidth - desiredItemWidth);
                        // On a tie, the smaller span count is kept.
                        if (diff < smallestDiff) {
                            smallestDiff = diff;
                            resultSpanCount = candidateSpanCount;
                        } else if (diff > previousDiff) {
                            // the difference has started to grow again, so stop searching
                            break;
                        }
                        previousDiff = diff;
                    }
                    return resultSpanCount;
                } else {
                    // just use the desired span count if it is not a tablet.
                    return desiredSpanCount;
                }
            }
        }
        // Default. No grid view is ready yet so just return the desired
        // span count.
        return desiredSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        viewRef = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(desiredSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        viewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Recorded after super so the field matches what the grid actually uses.
        this.spanCount = spanCount;
    }

    /**
     * One-shot listener that removes itself, then recomputes the span count once the width is
     * known.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }


        @Override
        public final void onGlobalLayout() {
            // called once layout is done, when the view's width is known
            final RecyclerView view = this.recyclerView;
            // removeOnGlobalLayoutListener exists only from API 16, so older versions use the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(desiredSpanCount));
        }
    }
}
