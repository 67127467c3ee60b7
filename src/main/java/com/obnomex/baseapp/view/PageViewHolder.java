/*
 * Bookmark cell built on app.edit.IssueViewHolder. Selection, cover, page text, title and delete
 * mark all act on the bound bookmark, not on the issue. In edit mode, taps toggle the bookmark in
 * the download controller's selection and post DELETE_BUTTON_STATE_CHANGED, and opening is
 * blocked. Outside edit mode the base class opens the bookmark.
 */
package com.obnomex.baseapp.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.edit.IssueViewHolder;
import app.edit.MyIssuesFragment;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.squareup.picasso.Picasso;

import de.motorpresse.ams.digimagkiosk.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class PageViewHolder extends IssueViewHolder {

    public PageViewHolder (View view, MyIssuesFragment fragment) {
        super (view, fragment);
    }

    @Override
    protected void startDownload(View v) {
        if (!getDownloadController().isEditMode()) {
            return;
        }

        if (getDownloadController().isSelected(bookmark)) {
            getDownloadController().deselect(bookmark);
        } else {
            getDownloadController().select(bookmark);
        }

        EventPoster.post ("DELETE_BUTTON_STATE_CHANGED", getDownloadController().getSelectionCount () > 0);
    }

    @Override
    protected void openIssue(View v) {
        if (getDownloadController().isEditMode())
            return;
        super.openIssue(v);
    }

    @Override
    protected void setBookmarkPageText(TextView pageNumberText) {
        String pageNumber = App.getInstance().getResources().getString(R.string.page);
        // Shows the localised page label followed by the bookmark's version value.
        pageNumberText.setText(pageNumber + " " + this.bookmark.getVersion ());
    }

    @Override
    protected void loadCover(ImageView image) {
        if (this.bookmark != null) {
            // A downloaded bookmark loads its local image file through Picasso. If that file is
            // missing, the view is left as it was. A bookmark that is not downloaded has its image
            // cleared.
            if (this.bookmark.isDownloaded()){
                File imageFile = this.bookmark.getFile();
                if (imageFile.exists()) {
                    Picasso.with(App.getInstance().getCurrentActivity())
                            .load(imageFile)
                            .placeholder (R.drawable.example_cover)
                            .into(image, null);
                }
            } else {
                image.setImageBitmap(null);
            }
        }
    }

    @Override
    protected void setDate(TextView date) {
        // A title without a slash becomes x/ plus the four-digit release year, formatted into the
        // issue_name string.
        if(!this.issue.getTitle().contains("/")) {
            date.setText(App.getInstance().getString(R.string.issue_name, new StringBuilder("x/").append(new SimpleDateFormat("yyyy", Locale.GERMANY).format(issue.getReleaseDate())).toString()));
        } else {
            date.setText(App.getInstance().getString(R.string.issue_name, this.issue.getTitle()));
        }
    }

    @Override
    protected void updateDeleteMark(View mark) {
        // The mark is GONE outside edit mode, so it takes no space. There is no preview-state
        // condition.
        mark.setVisibility(this.getDownloadController().isEditMode() ? View.VISIBLE : View.GONE);
        if (!this.getDownloadController().isEditMode()) return;
        mark.setActivated (getDownloadController().isSelected (this.bookmark));
    }

    @Override
    protected void setTitle(TextView title) {
        // The title is the name of the group that the bookmarked issue belongs to.
        title.setText(this.bookmark.getIssue().getGroup().getGroupName());
    }
}
