/*
 * Feeds a RecyclerView with a mixed list of date headers and bookmark rows held as BookmarkItem
 * entries. Each item's layout resource id doubles as its view type, so onCreateViewHolder inflates
 * that id directly and chooses DateViewHolder for the date layout and PageViewHolder for anything
 * else. setItems replaces the whole list and redraws it.
 */
package com.obnomex.baseapp;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.bookmarks.IssueItem;
import app.edit.MyIssuesFragment;

import com.obnomex.baseapp.view.PageViewHolder;

import de.motorpresse.ams.digimagkiosk.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BookmarkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private List<BookmarkItem> items;
    private LayoutInflater inflater;
    private MyIssuesFragment listener;

    public BookmarkAdapter(MyIssuesFragment listener, Context context) {

        this.listener = listener;
        inflater = LayoutInflater.from(context);

    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Assumes items is set; the RecyclerView calls this only for positions below getItemCount,
        // which is 0 while items is null.
        return items.get(position).getLayoutId();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (items != null) {

            BookmarkItem item = items.get(position);

            if (item.getLayoutId() == R.layout.item_bookmark_date) {
                ((DateViewHolder) holder).bindDate(item);
            }
            if (item.getLayoutId() == R.layout.item_bookmark) {
                ((PageViewHolder) holder).bindBookmark(item.getBookmark());
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == R.layout.item_bookmark_date) {
            return new DateViewHolder(inflater.inflate(viewType, parent, false));
        } else
            return new PageViewHolder(inflater.inflate(viewType, parent, false), listener);
    }

    public void setItems(List<BookmarkItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Holds either a date header or a bookmark, depending on which constructor built it; the other
     * field stays null.
     */
    public static class BookmarkItem {

        private int layoutId;
        private Date date;
        private IssueItem bookmark;

        public BookmarkItem(int layoutId, IssueItem bookmark) {
            this.layoutId = layoutId;
            this.bookmark = bookmark;
        }

        public BookmarkItem(int layoutId, Date date) {
            this.layoutId = layoutId;
            this.date = date;
        }

        public int getLayoutId() {
            return layoutId;
        }

        public IssueItem getBookmark() {
            return bookmark;
        }

        public Date getDate() {
            return date;
        }
    }

    public static class DateViewHolder extends RecyclerView.ViewHolder {

        private TextView dateView;

        public DateViewHolder(View itemView) {
            super(itemView);

            dateView = itemView.findViewById(R.id.bookmark_date);
        }

        /**
         * Formats the date in German as weekday, day.month and year. Bold runs from just after ",
         * " up to the space before the year, so only the day and month are bold. Flag 0x21 is
         * Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
         */
        public void bindDate(BookmarkItem item) {

            String theYear = new SimpleDateFormat("yyyy", Locale.GERMAN).format(item.getDate());

            String theFormat = "EEEE, dd.MMMM yyyy";
            String theDate = new SimpleDateFormat(theFormat, Locale.GERMAN).format(item.getDate());

            SpannableStringBuilder sb = new SpannableStringBuilder(theDate);

            int startBoldIndex = theDate.indexOf(", ") + 2;
            int endBoldIndex = theDate.indexOf(" " + theYear);
            sb.setSpan(new StyleSpan(Typeface.BOLD), startBoldIndex, endBoldIndex, 0x21);
            dateView.setText(sb);
        }
    }
}
