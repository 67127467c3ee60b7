/*
 * Issue cell for the base app that overrides the click, cover, date and delete-mark behaviour of
 * app.edit.IssueViewHolder. In edit mode, clicks toggle the issue in the download controller's
 * selection instead of downloading or opening it. Each toggle posts DELETE_BUTTON_STATE_CHANGED
 * with whether anything is selected. The holder registers for evDocAccessUpdated when it is built
 * and rebinds its issue when that event arrives while the fragment is added.
 */
package com.obnomex.baseapp.view;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.download.manager.ZipIssueEntry;
import app.edit.MyIssuesFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.images.glide.GlideRequestBuilder;
import com.obnomex.p4p.policies.images.glide.GlideRequestManager;

import de.motorpresse.ams.digimagkiosk.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class IssueViewHolder extends app.edit.IssueViewHolder {

    public IssueViewHolder(View v, MyIssuesFragment frag) {
        super (v, frag);
        EventPoster.register("evDocAccessUpdated", this);

    }

    @Override
    protected void startDownload(View v) {
        // Outside edit mode this override starts no download. It only handles selection while
        // editing.
        if (!getDownloadController().isEditMode()) {
            return;
        }

        if (getDownloadController().isSelected(issue)) {
            getDownloadController().deselect(issue);
        } else {
            getDownloadController().select(issue);
        }

        EventPoster.post ("DELETE_BUTTON_STATE_CHANGED", getDownloadController().getSelectionCount () > 0);
    }

    @Override
    protected void openIssue(View v) {
        // In edit mode a tap never opens the issue.
        if (getDownloadController().isEditMode())
            return;
        // In state 7 the tracker handles the click instead of the base open.
        if (boundState == 7) {
            App.getInstance().getTracker().showUpdateDialog(issue, this);
        } else {
            super.openIssue(v);
        }
    }

    @Override
    protected boolean isBaseAppView() {
        return true;
    }

    @Override
    protected void cancelDownload(View v) {
        if(issue==null || getDownloadController().isEditMode())
            return;

        // Any download item whose state is not 0 is flushed before the base class cancels. The
        // cast requires that item to be a ZipIssueEntry.
        if(issue.getDownloadItem().getState() != 0) {
            ((ZipIssueEntry)issue.getDownloadItem()).flushIssue();
        }

        super.cancelDownload(v);
    }

    @Override
    protected void loadCover(ImageView image) {
        // Only these two cover views use the Glide path below. Any other ImageView falls back to
        // the base loader.
        if (image.getId() == R.id.oih_cover || image.getId() == R.id.arih_cover) {
            if (this.issue != null) {
                String cover = this.issue.getCoverUrl(true);
                DiskCacheStrategy cacheStrategy = cover.startsWith("pdf://") ? DiskCacheStrategy.NONE : DiskCacheStrategy.ALL;

                ((GlideRequestBuilder) ((GlideRequestManager) Glide.with(App.getInstance().getCurrentActivity()))
                        .asDrawable ()
                        .load(cover)
                ).signature(new ObjectKey(this.issue.getPdfUpdateTimestamp()))
                        .diskCacheStrategy(cacheStrategy)
                        .placeholder(R.drawable.tmp_cover)
                        .error(R.drawable.tmp_cover)
                        .addListener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // Returning false leaves Glide to show the error drawable.
                                return false;
                            }
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // A 400 x 1000 drawable gives 2.5, which is above 2, so the tall
                                // cover is switched to FIT_CENTER with a wrap_content width. The
                                // check on the current values skips resetting them when they are
                                // already set.
                                double longToShortFactor = (float)resource.getIntrinsicHeight() / (float)resource.getIntrinsicWidth();
                                if (longToShortFactor > 2f) {
                                    if(image.getScaleType() != ImageView.ScaleType.FIT_CENTER
                                            && image.getLayoutParams().width != ViewGroup.LayoutParams.WRAP_CONTENT){
                                        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                        image.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    }
                                }

                                // Returning false lets Glide still put the drawable into the view.
                                return false;
                            }
                        }).into(image);
            }
        } else {
            super.loadCover(image);
        }
    }

    @Override
    protected void setDate(TextView textView) {
        // A title without a slash is replaced by x/ plus the four-digit release year, formatted
        // with the German locale into the issue_name string.
        if(!this.issue.getTitle().contains("/")) {
            textView.setText(App.getInstance().getString(R.string.issue_name, new StringBuilder("x/").append(new SimpleDateFormat("yyyy", Locale.GERMANY).format(issue.getReleaseDate())).toString()));
        } else {
            textView.setText(App.getInstance().getString(R.string.issue_name, this.issue.getTitle()));
        }
    }

    @Override
    protected void updateDeleteMark(View mark) {
        // The mark shows only in edit mode and only for issues whose preview item is in state 3.
        // INVISIBLE keeps its layout space while hidden.
        mark.setVisibility (this.getDownloadController().isEditMode() && this.issue.getPreviewItem().getState() == 3 ? View.VISIBLE : View.INVISIBLE);
        // Outside edit mode the activated flag is left untouched.
        if (!this.getDownloadController().isEditMode()) return;
        mark.setActivated (getDownloadController().isSelected (this.issue));
    }

    @Override
    public boolean onEvent(String e, Object params) {
        // Events reaching a holder whose fragment is null or detached are reported as unhandled.
        if (fragment == null || (!fragment.isAdded())) return false;
        if (e.equals("evDocAccessUpdated")) {
            bindIssue (issue);
            return true;
        }
        return super.onEvent(e, params);
    }
}
