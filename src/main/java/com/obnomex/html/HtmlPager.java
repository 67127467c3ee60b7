package com.obnomex.html;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.pdf.PdfPPDService;

/**
 * Besides paging, this also receives the page-availability callbacks that the reader forwards.
 */
public interface HtmlPager extends ViewPager.OnPageChangeListener, PdfPPDService.PageListener {

    int getCurrentPage();

    /**
     * Receives the reader's pager when the reader navigates back.
     */
    void bindPager(ViewPager pager);

}
