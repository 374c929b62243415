/*
 * Picks a GridLayoutManager span count from the RecyclerView's width on large screens.
 * setSpanCount stores the requested count in columnCount, and on attach computeColumns chooses the
 * count whose column width comes closest to the base width split into the requested count. If the
 * view has no width yet, a one-time global layout listener repeats the computation after layout.
 * The RecyclerView is held weakly and cleared on detach, so computeColumns falls back to the
 * requested count when no view is attached.
 */
package com.dorravel.djlaguindiaofflineremix;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

  /**
   * Starts empty, so computeColumns returns the requested count until the manager is attached.
   */
  protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
  protected int columnCount;

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    // The requested count. A computed one is applied through super, so every search starts from
    // the requested count.
    columnCount = spanCount;
  }

  protected final class GlobalLayoutListener
      implements ViewTreeObserver.OnGlobalLayoutListener {

    private RecyclerView recyclerView;

    public GlobalLayoutListener(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public final void onGlobalLayout() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        // The listener removes itself first so it runs only once. removeGlobalOnLayoutListener is
        // the name used before API 16.
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      // Applied through super so that columnCount keeps the requested count.
      ColumnGridLayoutManager.super.setSpanCount(computeColumns(columnCount));
    }
  }

  /**
   * Example: base width 1000 and a default of 2 give a target of 500. With a view width of 1600,
   * i=2 gives 800 (error 300), i=3 gives 533 (error 33) and i=4 gives 400 (error 100). The error
   * has grown, so the loop breaks and 3 columns are returned.
   */
  protected final int computeColumns(int defaultSpanCount) {
    RecyclerView recyclerView = recyclerRef.get();
    if (recyclerView == null) {
      return defaultSpanCount;
    }
    int columnCount;
    int recyclerViewWidth = recyclerView.getWidth();
    if (recyclerViewWidth != 0) {
      Context context = recyclerView.getContext();
      if (DisplayUtils.isLargeScreen(context)) {
        // try up to 9 column counts starting at the default one and keep the one whose
        // column width is closest to the default column width; stop as soon as the
        // difference grows again
        int bestColumnCount = defaultSpanCount;
        int lastError = Integer.MAX_VALUE;
        int bestError = Integer.MAX_VALUE;
        int baseWidth = DisplayUtils.getBaseWidth(context);
        int defaultColumnWidth = baseWidth / defaultSpanCount;
        for (int i = defaultSpanCount, end = i + 9; i < end; i++) {
          int actualWidth = recyclerViewWidth / i;
          int error = Math.abs(actualWidth - defaultColumnWidth);
          if (error < bestError) {
            bestError = error;
            bestColumnCount = i;
          } else if (error > lastError) {
            break;
          }
          lastError = error;
        }
        columnCount = bestColumnCount;
      } else {
        columnCount = defaultSpanCount;
      }
    } else {
      // not laid out yet; compute the columns again once the view has a width
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
          new GlobalLayoutListener(recyclerView));
      columnCount = defaultSpanCount;
    }
    return columnCount;
  }

  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
  }

  @Override
  public void onAttachedToWindow(RecyclerView view) {
    super.onAttachedToWindow(view);
    recyclerRef = new WeakReference<RecyclerView>(view);
    // Attaching stores the view first, because computeColumns reads the width from it.
    super.setSpanCount(computeColumns(columnCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    // Swapped for an empty reference, so the detached view is not retained and later computations
    // return the requested count.
    recyclerRef = new WeakReference<RecyclerView>(null);
  }
}
