/*
 * Runs cut mode in the reader. attach binds the overlay, the floating menu and the action menu and
 * fills the menu. Showing and hiding the overlay turns cut mode on and off, as isOverlayShown
 * reports. positionMenu places the floating menu under the current selection. Menu clicks act on
 * the PdfView of the pager's current page: they discard the cut, share it as an image, or save it
 * as a bookmark. attach must run before showOverlay and hideOverlay, which use overlayView
 * unchecked.
 */
package com.obnomex.pdf.tools;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.ActionMenuView;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.RenderedPage;
import com.obnomex.util.ImageShareUtil;

import de.motorpresse.ams.digimagkiosk.R;

import java.util.Objects;

public class CutModeController implements ActionMenuView.OnMenuItemClickListener {
    
    private PdfReaderActivity activity;
    private ActionMenuView actionMenu; // the menu with 3 actions: close, share, bookmark
    private View overlayView;
    private View floatingMenuView;
    
    public CutModeController(PdfReaderActivity activity) {
        this.activity = activity;
    }

    private PdfView currentPdfView() {
        // Only PageFragment pages carry a PdfView. Any other page gives null, so exitCutMode
        // returns false and the menu actions leave the view alone.
        if (activity.getPagerAdapter().getCurrentPageView() != null && activity.getPagerAdapter().getCurrentPageView() instanceof PageFragment) {
            return ((PageFragment)activity.getPagerAdapter().getCurrentPageView()).getPdfView();
        } else {
            return null;
        }
    }
    
    public void hideOverlay() {
        // hide overlay
        this.overlayView.setVisibility(View.GONE);
    }
    
    public boolean exitCutMode() {

        PdfView pdfView = currentPdfView();

        if (pdfView != null) {
            // switch back to scroll-mode
            pdfView.switchToScrollMode();

            // hide the cut-mode overlay with menu
            hideOverlay();


            return true;
        } else {
            return false;
        }
    }
    
    public void attach(View overlayView, View floatingMenuView, ActionMenuView actionMenu) {
        this.overlayView = overlayView;
        this.floatingMenuView = floatingMenuView;
        
        this.actionMenu = actionMenu;
        // The menu is inflated into actionMenu.getMenu() without a check, so attach needs a
        // non-null action menu.
        if (actionMenu != null) {
            actionMenu.setOnMenuItemClickListener(this);
        }
        // inflate standard menu
        MenuInflater inflater = this.activity.getMenuInflater();
        inflater.inflate(R.menu.pdf_cut_menu, this.actionMenu.getMenu());
    }
    
    public void showOverlay() {
        // actual menu with actions
        this.overlayView.setVisibility(View.VISIBLE);
    }

    /**
     * Cut mode is on while the overlay is shown: a drag on the page then selects the cut-out.
     */
    public boolean isOverlayShown() {
        return this.overlayView != null && this.overlayView.getVisibility() == View.VISIBLE;
    }
    
    public void positionMenu(RectF selectionBounds) {
        if (this.floatingMenuView != null && this.floatingMenuView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            
            // Screen position of the menu's parent, used to turn the selection's screen
            // coordinates into the parent's. It stays 0,0 when the parent is not a View.
            int[] windowOffset = {0,0};
            
            if (this.floatingMenuView.getParent() != null && (this.floatingMenuView.getParent()) instanceof View) {
                ((View)this.floatingMenuView.getParent()).getLocationOnScreen(windowOffset);
            }
            
            Resources res = this.floatingMenuView.getResources();
            
            int padding = res.getDimensionPixelSize(R.dimen.pdfOverlayCutModeActionMenuPadding);
        
            // centered horizontally below the selection
            int left = (int) selectionBounds.centerX()  - windowOffset[0] - (floatingMenuView.getWidth() / 2);
            int top = (int) selectionBounds.bottom - windowOffset[1] + padding;
          
            Display display = this.floatingMenuView.getDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            
            // The display size minus the parent's offset is the room the clamping below may use.
            int width = dm.widthPixels - windowOffset[0];
            int height = dm.heightPixels - windowOffset[1];
            
            // keep the menu within the screen
            if (left - padding < 0) left = padding;
            if (left + floatingMenuView.getWidth() + padding > width) left = width - this.floatingMenuView.getWidth() -  padding;
            
            if (top - padding < 0) top = padding;
            if (top + this.floatingMenuView.getHeight() + padding > height) top = height - this.floatingMenuView.getHeight() - padding;
            
            // The position is applied as FrameLayout margins, and requestLayout makes it take
            // effect.
            FrameLayout.LayoutParams matParams = (FrameLayout.LayoutParams)this.floatingMenuView.getLayoutParams();
            
            matParams.leftMargin = left;
            matParams.topMargin = top;
            
            this.floatingMenuView.requestLayout();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        PdfView pdfView = currentPdfView();

        // Close only discards the selection. The overlay stays, so cut mode continues.
        if (item.getItemId() == R.id.pdfCutCloseBtn) {
            // delete cut
            if (pdfView != null) {
                pdfView.resetCut();
            }
        } else if (item.getItemId() == R.id.pdfCutCopyBtn) {
            if (pdfView != null) {
                // share cut
                Bitmap cutBitmap = pdfView.getCutBitmap();
                pdfView.resetCut();

                // Throws if the activity has no thumb controller, and then nothing is shared.
                Objects.requireNonNull(activity.getThumbController());
                ImageShareUtil.shareImage2(PdfReaderActivity.getInstance(), cutBitmap, "image/png", R.string.pdf_share_choose_app);
            }

            hideOverlay();
        } else if (item.getItemId() == R.id.pdfCutBookmarkBtn) {
            if (pdfView != null) {
                Bitmap cutBitmap = pdfView.getCutBitmap();
                pdfView.resetCut();
                BookmarkActions bookmarkAction = activity.getSelectionHelper();
                RenderedPage page = pdfView.getCurrentPage();
                // AddBookmarkTask is an inner class, so it needs the activity's BookmarkActions
                // instance, which must not be null.
                BookmarkActions.AddBookmarkTask task = bookmarkAction.new AddBookmarkTask(cutBitmap, page);
                task.execute(new Void[]{null});
            }

            hideOverlay();
        }

        // Every item counts as handled, including unknown ones.
        return true;
    }
    
}
