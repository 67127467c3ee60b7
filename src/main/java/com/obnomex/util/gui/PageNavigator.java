package com.obnomex.util.gui;

import android.view.View;
import android.view.ViewGroup;

/**
 * A row of page indicators in a container, one item per page, made by the host. Tapping an item
 * moves the host to that page; the selected page's item is marked selected.
 */
public class PageNavigator {

    public interface PageHost {
        View createPageCtrlItem(int pageIdx);

        void setPage(int pageIdx);
    }

    protected final ViewGroup container;
    protected final PageHost host;
    protected final View[] items;

    public PageNavigator(ViewGroup container, PageHost host, int pageCount) {
        this.container = container;
        this.host = host;
        this.items = new View[pageCount];
        container.removeAllViews();
        for (int i = 0; i < pageCount; i++) {
            final int pageIdx = i;
            View item = host.createPageCtrlItem(i);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectPage(pageIdx, true);
                }
            });
            container.addView(item);
            items[i] = item;
        }
        selectPage(0, false);
    }

    /**
     * Marks the page's item selected; with notifyHost the host is moved to that page too.
     */
    public void selectPage(int pageIdx, boolean notifyHost) {
        for (int i = 0; i < items.length; i++) {
            items[i].setSelected(i == pageIdx);
        }
        if (notifyHost) {
            host.setPage(pageIdx);
        }
    }
}
