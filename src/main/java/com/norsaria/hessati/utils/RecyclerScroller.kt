/*
 * Scroll listener that asks for the next page when a downward scroll brings the end of a linear
 * list into view. It keeps the item count it last fired at, so further scroll events at that size
 * do nothing until rows are added. Every rule is applied inside onScrolled.
 */
package com.norsaria.hessati.utils

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Calls onLoadMore once the list is scrolled down to its last row (or to within visibleThreshold
 * rows of it). It fires once per list size, so a page that is still loading is not asked for
 * again; when rows are added, reaching the new end fires again. A null layoutManager means the
 * RecyclerView's own, a null visibleThreshold means 0.
 */
class RecyclerScroller(
    private val layoutManager: LinearLayoutManager?,
    private val visibleThreshold: Int?,
    private val onLoadMore: () -> Unit
) : RecyclerView.OnScrollListener() {

    private var firedAtCount = -1

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // Only downward movement counts. Upward scrolls and the dy 0 call RecyclerView makes after
        // a layout never load more.
        if (dy <= 0) return
        val manager = layoutManager ?: recyclerView.layoutManager as? LinearLayoutManager ?: return
        val itemCount = manager.itemCount
        if (itemCount == 0 || itemCount == firedAtCount) return
        // With 20 items and a threshold of 3 this fires once the last visible position reaches 16.
        // With no threshold it waits for position 19.
        if (manager.findLastVisibleItemPosition() >= itemCount - 1 - (visibleThreshold ?: 0)) {
            firedAtCount = itemCount
            onLoadMore()
        }
    }
}
