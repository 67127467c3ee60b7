/*
 * Binds one issue, a stack of issues (IssueSelection) or a bookmark to a list cell whose child
 * views are found by comma-separated string tags rather than by IDs. The constructor walks the
 * view tree once, files every view under each of its tag names, and builds typed lists for covers,
 * texts, progress bars and buttons, while state-tagged views are kept apart in stateAnyViews. Each
 * bind method resets boundState to 0 and calls updateState. updateState turns access rights and
 * the download entry's state into an index into STATE_NAMES, shows only the views tagged with that
 * name and then fills the visible ones. EventPoster events (directory updates, SKU loading,
 * edit-mode changes, network status) re-run parts of that refresh, and onClick dispatches button
 * presses according to the bound state.
 */
package app.edit;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.bookmarks.IssueItem;
import app.download.manager.ZipIssueEntry;
import app.magazine.group.AboProduct;
import app.magazine.group.Issue;
import app.magazine.group.IssueOrder;
import app.magazine.group.IssueSelection;
import app.storage.CacheLoader;
import app.storage2.DownloadItem;
import app.storage2.DownloadRecord;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;

import com.obnomex.baseapp.view.PageViewHolder;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.policies.images.glide.GlideImageLoader;
import com.obnomex.p4p.policies.images.glide.GlideRequestBuilder;
import com.obnomex.p4p.policies.images.glide.GlideRequestManager;
import com.obnomex.util.FontLoader;

import common.log.DateUtils;

import de.motorpresse.ams.digimagkiosk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Serves as the click listener for every clickable button and mark found in the cell, and as the
 * EventListener for the events it registers.
 */
public class IssueViewHolder extends RecyclerView.ViewHolder implements EventListener, View.OnClickListener
{
  //- VIEW TAG CONSTANTS: ------------------------------------------------------------------------

  public static final String[] STATE_NAMES = { "stateAny", "stateNoAccess", "stateDownloadable", "stateDownloadQueued", "stateDownloading", "stateDownloaded", "statePartialDownloaded" , "stateUpdateAvail"};

  //- INSTANCE MEMBERS: --------------------------------------------------------------------------

  protected MyIssuesFragment fragment;
  /**
   * Maps each raw tag name to every view carrying it across the whole cell; a view appears once
   * per name it lists, and views with no usable string tag are filed under "stateAny".
   */
  protected HashMap<String, List<View>> viewsByTag;
  /**
   * Views whose tag names a STATE_NAMES entry; updateState toggles only these, showing a view when
   * it is also filed under the current state's name, so a view tagged
   * "stateDownloaded,stateUpdateAvail" is visible in states 5 and 7 only.
   */
  protected List<View> stateAnyViews;

  /**
   * Each typed list stays null when no view in the cell carries its tag, which is why every use
   * checks for null first.
   */
  protected List<ImageView> coverViews;
  protected List<ProgressBar> progressBars;
  protected List<TextView> progressTextViews;
  protected List<TextView> titleViews;
  protected List<TextView> dateViews;
  protected List<TextView> sizeDownloadViews;
  protected List<TextView> sizeOnDiskViews;
  /**
   * The button and mark lists are the map's own lists, so they hold every view with that tag,
   * clickable or not.
   */
  protected List<View> downloadStartButtons;
  protected List<View> downloadStopButtons;
  protected List<View> deleteMarkViews;
  protected List<View> updateMarkViews;
  protected List<View> openButtons;
  protected List<View> buyButtons;

  protected List<TextView> stackIssuesCountViews;
  protected List<TextView> priceViews;
  protected List<TextView> bookmarkPageViews;

  protected List<ImageView> bookmarkTypeIconViews;

  /**
   * The issue shown: for a stack its current issue, for a bookmark the bookmark's issue, and it
   * can be replaced by a newer version on bind or after a canceled download.
   */
  protected Issue issue;
  protected IssueSelection issueCollection;
  protected IssueItem bookmark;
  /**
   * Index into STATE_NAMES last applied by updateState; onClick and the network event gate their
   * actions on it.
   */
  protected int boundState;
  /**
   * Set when the shown issue came from pickNewerVersion; it turns a downloaded entry into state 7
   * (stateUpdateAvail) instead of 5.
   */
  protected boolean isSubIssue = false;

  //- INITIALIZATION: ----------------------------------------------------------------------------

  public IssueViewHolder(View view, MyIssuesFragment fragment)
  {
    super(view);
    this.fragment = fragment;
    EventPoster.register("evAboProductSkuLoadingDone", this);
    EventPoster.register("evEditModeStateChanged", this);
    EventPoster.register("evNetworkMonitorStatusUpdate", this);

    this.viewsByTag = new HashMap<>();
    this.stateAnyViews = new ArrayList<>();
    // Indexing must finish before the typed lists below are built, since they are read from
    // viewsByTag; it starts at the root view, so a tag on the cell root counts too.
    this.indexViews(view);
    List<View> viewList;

    // A view of the wrong class is logged and skipped, so a tag placed on a wrapper layout instead
    // of its TextView leaves that slot empty.
    viewList = this.viewsByTag.get("cover");
    if(viewList != null)
    {
      this.coverViews = new ArrayList<>(viewList.size());
      for(int i = 0; i < viewList.size(); i++)
      {
        if(viewList.get(i) instanceof ImageView) { this.coverViews.add((ImageView) viewList.get(i)); }
        else
        {
          DateUtils.log("Not an ImageView with tag cover");
        }
      }
    }
    viewList = this.viewsByTag.get("progressBar");
    if(viewList != null)
    {
      this.progressBars = new ArrayList<>(viewList.size());
      for(int i = 0; i < viewList.size(); i++)
      {
        if(viewList.get(i) instanceof ProgressBar) { this.progressBars.add((ProgressBar) viewList.get(i)); }
        else
        {
          DateUtils.log("Not a ProgressBar with tag progressBar");
        }
      }
    }
    viewList = this.viewsByTag.get("progressText");
    if(viewList != null)
    {
      this.progressTextViews = new ArrayList<>(viewList.size());
      for(int i = 0; i < viewList.size(); i++)
      {
        if(viewList.get(i) instanceof TextView) { this.progressTextViews.add((TextView) viewList.get(i)); }
        else
        {
          DateUtils.log("Not a TextView with tag progressText");
        }
      }
    }
    viewList = this.viewsByTag.get("title");
    if(viewList != null)
    {
      this.titleViews = new ArrayList<>(viewList.size());
      for(int i = 0; i < viewList.size(); i++)
      {
        if(viewList.get(i) instanceof TextView) { this.titleViews.add((TextView) viewList.get(i)); }
        else
        {
          DateUtils.log("Not a TextView with tag title");
        }
      }
    }
    viewList = this.viewsByTag.get("date");
    if(viewList != null)
    {
      this.dateViews = new ArrayList<>(viewList.size());
      for(int i = 0; i < viewList.size(); i++)
      {
        if(viewList.get(i) instanceof TextView) { this.dateViews.add((TextView) viewList.get(i)); }
        else
        {
          DateUtils.log("Not a TextView with tag date");
        }
      }
    }
    viewList = this.viewsByTag.get("sizeDownload");
    if(viewList != null)
    {
      this.sizeDownloadViews = new ArrayList<>(viewList.size());
      for(int i = 0; i < viewList.size(); i++)
      {
        if(viewList.get(i) instanceof TextView) { this.sizeDownloadViews.add((TextView) viewList.get(i)); }
        else
        {
          DateUtils.log("Not a TextView with tag sizeDownload");
        }
      }
    }

    viewList = this.viewsByTag.get("sizeOnDisk");
    if(viewList != null)
    {
      this.sizeOnDiskViews = new ArrayList<>(viewList.size());
      for(int i = 0; i < viewList.size(); i++) {
        if(viewList.get(i) instanceof TextView) {
			this.sizeOnDiskViews.add((TextView) viewList.get(i));
		} else {
			DateUtils.log("Not a TextView with tag sizeOnDisk");
		}
      }
    }

    // Listeners go only to views that are clickable at construction time; a tagged view that is
    // not clickable never reaches onClick.
    this.downloadStartButtons = this.viewsByTag.get("downloadStartBtn");
    if(this.downloadStartButtons != null)
    {
      for(int i = 0; i < this.downloadStartButtons.size(); i++)
      {
        if(this.downloadStartButtons.get(i).isClickable()) { this.downloadStartButtons.get(i).setOnClickListener(this); }
      }
    }

    this.downloadStopButtons = this.viewsByTag.get("downloadStopBtn");
    if(this.downloadStopButtons != null)
    {
      for(int i = 0; i < this.downloadStopButtons.size(); i++)
      {
        if(this.downloadStopButtons.get(i).isClickable()) { this.downloadStopButtons.get(i).setOnClickListener(this); }
      }
    }

    this.deleteMarkViews = this.viewsByTag.get("deleteMark");
    if(this.deleteMarkViews != null)
    {
      for(int i = 0; i < this.deleteMarkViews.size(); i++)
      {
        if(this.deleteMarkViews.get(i).isClickable()) { this.deleteMarkViews.get(i).setOnClickListener(this); }
      }
    }

    this.updateMarkViews = this.viewsByTag.get("updateMark");
    if(this.updateMarkViews != null)
    {
      for(int i = 0; i < this.updateMarkViews.size(); i++)
      {
        if(this.updateMarkViews.get(i).isClickable()) { this.updateMarkViews.get(i).setOnClickListener(this); }
      }
    }

    this.openButtons = this.viewsByTag.get("openBtn");
    if(this.openButtons != null)
    {
      for(int i = 0; i < this.openButtons.size(); i++)
      {
        if(this.openButtons.get(i).isClickable()) { this.openButtons.get(i).setOnClickListener(this); }
      }
    }

    this.buyButtons = this.viewsByTag.get("buyBtn");
    if(this.buyButtons != null)
    {
      for(int i = 0; i < this.buyButtons.size(); i++)
      {
        if(this.buyButtons.get(i).isClickable()) { this.buyButtons.get(i).setOnClickListener(this); }
      }
    }

    viewList = this.viewsByTag.get("stackIssuesCount");
    if(viewList != null)
    {
      this.stackIssuesCountViews = new ArrayList<>(viewList.size());
      for(int i = 0; i < viewList.size(); i++) {
        if(viewList.get(i) instanceof TextView) {
			this.stackIssuesCountViews.add((TextView) viewList.get(i));
		} else {
			DateUtils.log("Not a TextView with tag stackIssuesCount");
		}
      }
    }
    viewList = this.viewsByTag.get("price");
    if(viewList != null)
    {
      this.priceViews = new ArrayList<>(viewList.size());
      for(int i = 0; i < viewList.size(); i++)
      {
        if(viewList.get(i) instanceof TextView) { this.priceViews.add((TextView) viewList.get(i)); }
        else
        {
          DateUtils.log("Not a TextView with tag price");
        }
      }
    }

    viewList = this.viewsByTag.get("bookmarkPage");
    if(viewList != null)
    {
      this.bookmarkPageViews = new ArrayList<>(viewList.size());
      for(int i = 0; i < viewList.size(); i++)
      {
        if(viewList.get(i) instanceof TextView) { this.bookmarkPageViews.add((TextView) viewList.get(i)); }
        else
        {
          DateUtils.log("Not a TextView with tag bookmarkPage");
        }
      }
    }

    viewList = this.viewsByTag.get("bookmarkTypeIcon");
    if(viewList != null)
    {
      this.bookmarkTypeIconViews = new ArrayList<>(viewList.size());
      for(int i = 0; i < viewList.size(); i++)
      {
        if(viewList.get(i) instanceof ImageView) { this.bookmarkTypeIconViews.add((ImageView) viewList.get(i)); }
        else
        {
        	DateUtils.log("Not an ImageView with tag bookmarkTypeIcon");
        }
      }
    }
  }

  //- ACTION METHODS: ----------------------------------------------------------------------------

  private void addViewForTag(String tag, View view)
  {
    // Creates the list on the first view for a tag, so a tag without views has no key and get
    // returns null.
    List<View> vlist = this.viewsByTag.get(tag);
    if(vlist == null) { this.viewsByTag.put(tag, vlist = new ArrayList<>()); }
    vlist.add(view);
  }

  /**
   * Example: with access and entry state 2 the index is 3 (stateDownloadQueued), entry state 3
   * gives 5, or 7 when isSubIssue is set; a null issue or no access gives 1, and access with a
   * null entry gives 2 (stateDownloadable).
   */
  private void updateState(Issue issue, DownloadItem releaseEntry)
  {
    int state = 0;
    if(issue==null || !App.getInstance().getSessionStore().hasAccess(issue)) {
      state = 1;
    } else {
      state = 2;
      if(releaseEntry!=null) {
        switch (releaseEntry.getState()) {
          case 0:
            state = 2;
            break;
          case 2:
            state = 3;
            break;
          case 1:
            state = 4;
            break;
          case 3:
            if(isSubIssue) {
              state = 7;
            } else {
              state = 5;
            }
            break;
          case 4:
            state = 6;
            break;
          default:
            state = 0;
            break;
        }
      }
    }

    // Visibility and contents are refreshed only when the state changes; the progress views
    // further down are updated on every call, so repeated updates within one state still move
    // them.
    if(state != this.boundState)
    {
      List<View> stateViews = this.viewsByTag.get(STATE_NAMES[state]);
      for(int i = 0; i < this.stateAnyViews.size(); i++)
      {
        View view = this.stateAnyViews.get(i);
        boolean vis = false;
        // Membership is tested by identity, and a null list for the state name hides every state
        // view.
        if(stateViews != null) { for(int ii = 0; ii < stateViews.size(); ii++) { if(stateViews.get(ii) == view) { vis = true; break; } } }
        this.setViewShown(view, vis);
      }

      // These fills run after the visibility pass and read the visibility it just set: only views
      // shown in the new state are filled, and hidden covers lose their bitmap.
      if(this.coverViews != null)
      {
        for(int i = 0; i < this.coverViews.size(); i++) {
			if(this.coverViews.get(i).getVisibility() == View.VISIBLE) {
				this.loadCover(this.coverViews.get(i));
			} else {
				this.coverViews.get(i).setImageBitmap(null);
			}
		}
      }

      if(this.titleViews != null)
      {
        for(int i = 0; i < this.titleViews.size(); i++)
        {
          if(this.titleViews.get(i).getVisibility() == View.VISIBLE) { this.setTitle(this.titleViews.get(i)); }
        }
      }
      if(this.dateViews != null)
      {
        for(int i = 0; i < this.dateViews.size(); i++)
        {
          if(this.dateViews.get(i).getVisibility() == View.VISIBLE) { this.setDate(this.dateViews.get(i)); }
        }
      }
      if(this.sizeDownloadViews != null)
      {
        for(int i = 0; i < this.sizeDownloadViews.size(); i++)
        {
          if(this.sizeDownloadViews.get(i).getVisibility() == View.VISIBLE) {
            this.sizeDownloadViews.get(i).setText(App.getInstance().getString(R.string.iivhDownloadSizeFormat, FontLoader.formatSize(this.issue.getPdfSizeOrThrow())));

          }
        }
      }

      if(this.sizeOnDiskViews != null)
      {
        for(int i = 0; i < this.sizeOnDiskViews.size(); i++)
        {
          if(this.sizeOnDiskViews.get(i).getVisibility() == View.VISIBLE) {
            TextView view = this.sizeOnDiskViews.get(i);
            // For a stack, sums the stored size of every issue's preview entry, skipping null
            // entries; for a single issue only states 5, 6 and 7 count. A total of 0 shows empty
            // text rather than "0".
            long storedSize = 0;
            if(issueCollection != null) {
              for (int j=0; j<issueCollection.getIssues().size(); ++j) {
                ZipIssueEntry zip = (ZipIssueEntry) issueCollection.getIssues().get(j).getPreviewItem();
                if(zip != null) { storedSize += zip.getStoredSize(); }
              }
            } else {
              if(state == 6 || state == 5 || state == 7) {
                ZipIssueEntry zip = (ZipIssueEntry) this.issue.getPreviewItem();
                storedSize = zip.getStoredSize();
              }
            }
            if(storedSize > 0) {
              view.setText(FontLoader.formatSize(storedSize));
            } else {
              view.setText("");
            }
          }
        }
      }

      if(this.stackIssuesCountViews != null)
      {
        for(int i = 0; i < this.stackIssuesCountViews.size(); i++)
        {
          if(this.stackIssuesCountViews.get(i).getVisibility() == View.VISIBLE)
          {
            TextView view = this.stackIssuesCountViews.get(i);

            // A single issue counts as 1 and picks the plural resource's singular form; a stack of
            // 3 passes 3 as both quantity and format argument.
            int count = issueCollection==null ? 1 : issueCollection.getIssues().size();
            view.setText(App.getInstance().getResources().getQuantityString(R.plurals.iivhStackIssuesCountFormat, count, count));
          }
        }
      }

      if(this.priceViews != null)
      {
        for(int i = 0; i < this.priceViews.size(); i++)
        {
          TextView view = this.priceViews.get(i);
          // Cleared first so a hidden price view holds no product; a visible one stores the
          // product setPrice chose, which onEvent later compares by identity with the payload of
          // evAboProductSkuLoadingDone.
          view.setTag(R.id.iivh_AboProduct_tag, null);
          if(view.getVisibility() == View.VISIBLE) {
        	view.setTag(R.id.iivh_AboProduct_tag, this.setPrice(view,null));
          }
        }
      }

      if(this.deleteMarkViews != null)
      {
        // Delete marks are refreshed whatever their current visibility, because updateDeleteMark
        // sets visibility from the edit mode itself.
        for(int i = 0; i < this.deleteMarkViews.size(); i++) { this.updateDeleteMark(this.deleteMarkViews.get(i)); }
      }

      if(this.updateMarkViews != null)
      {
        for(int i = 0; i < this.updateMarkViews.size(); i++)
        {
          // Update marks can appear only in state 7, where they follow connectivity; in every
          // other state they are hidden.
          if(state == 7) {
            this.updateNetworkState(this.updateMarkViews.get(i));
          } else {
            this.setViewShown(this.updateMarkViews.get(i), false);
          }
        }
      }

      if(this.bookmarkTypeIconViews != null) {
        for(int i = 0; i < this.bookmarkTypeIconViews.size(); i++) {
          ImageView icon = this.bookmarkTypeIconViews.get(i);
          // Bookmark icons and page texts depend only on whether a bookmark is bound, not on the
          // state.
          if(bookmark == null) {
            icon.setVisibility(View.INVISIBLE);
          } else {
            icon.setVisibility(View.VISIBLE);
          }
        }
      }

      if(this.bookmarkPageViews != null) {
        for(int i = 0; i < this.bookmarkPageViews.size(); i++) {
          this.setBookmarkPageText(this.bookmarkPageViews.get(i));
        }
      }
    }

    if(this.progressBars != null)
    {
      for(int i = 0; i < this.progressBars.size(); i++)
      {
        ProgressBar pb = this.progressBars.get(i);
        if(pb.getVisibility() == View.VISIBLE) {
          // Each bar passes its own maximum to getPartSize; the text views below pass 100 and
          // format the result as a percent of 100.
          pb.setProgress(releaseEntry.getPartSize(pb.getMax()));
        }
      }
    }

    if(this.progressTextViews != null)
    {
      for(int i = 0; i < this.progressTextViews.size(); i++)
      {
        if(this.progressTextViews.get(i).getVisibility() == View.VISIBLE) {
          this.progressTextViews.get(i).setText(FontLoader.formatPercent(releaseEntry.getPartSize(100), 100));
        }
      }
    }

    // Stored only after all views are updated, so the comparison at the top of the next call sees
    // this state.
    this.boundState = state;
  }

  //- WORKING METHODS: ---------------------------------------------------------------------------

  protected EditModeState getDownloadController()
  {
    // Returns null when the holder has no fragment; edit mode and selection come from the
    // fragment's EditModeState.
    return this.fragment == null ? null : this.fragment.getEditState();
  }

  /**
   * Picks the product for price and purchase: the main product if any, otherwise the available
   * products sorted by ISSUE_ORDER, skipping the first when its type is 1. Example: sorted [A of
   * type 1, B] yields B, and [A of type 1] alone yields null.
   */
  protected AboProduct findDisplayedIssue()
  {
  	AboProduct product = this.issue.getMainProduct(true); 
    if(product == null)
    {
      ArrayList<AboProduct> products = (ArrayList<AboProduct>) this.issue.getGroup().getAvailableProducts();
      if(!products.isEmpty())
      {
        Collections.sort(products, IssueOrder.ISSUE_ORDER);
        product = products.get(0);
        
        if(product.getType() == 1)
        { 
          if(products.size() > 1) { product = products.get(1); }
          else 
          {
            product = null; //no product to display
          }
        }
      }
    }
    return product;
  }

  /**
   * Selects the bound item in the fragment's edit state, preferring the bookmark, then the stack,
   * then the single issue; onClick reaches it from delete marks.
   */
  protected void startDownload(View sender)
  {
	if(this.bookmark != null) {
      this.fragment.getEditState().select(this.bookmark);
    } else if(this.issueCollection != null)
    {
      this.fragment.getEditState().select(this.issueCollection);
    }
    else
    {
      this.fragment.getEditState().select(this.issue);
    }
  }

  /**
   * A bookmark opens at its item, anything else opens the issue in the current activity; any
   * Throwable is swallowed, so a failed open leaves the cell as it was.
   */
  protected void openIssue(View sender) {
	try {
	  if(this.bookmark != null) {
        App.getInstance().getTracker().openItem(this.bookmark, this);
      } else {
		App.getInstance().getTracker().openIssueInCurrentActivity(this.issue, this);
	  }
	} catch(Throwable t) {
	  // ignored
	}
  }

  /**
   * Asks the tracker to ensureDownloaded the bound issue; onClick reaches it from download-start
   * buttons in states 2 and 6.
   */
  protected void cancelDownload(View sender)
  {
    App.getInstance().getTracker().ensureDownloaded(this.issue);
  }

  /**
   * A non-string or empty tag is filed only under "stateAny". If any trimmed name matches a
   * STATE_NAMES entry, ignoring case, the view joins stateAnyViews; otherwise it is also filed
   * under "stateAny".
   */
  protected void indexViews(View cell)
  {
	Object tag = cell.getTag();	  
    String[] tagNames = tag instanceof String ? ((String) tag).split(",") : null;
    if(tagNames == null || tagNames.length == 1 && tagNames[0].length() == 0)
    {
      tagNames = new String[] { STATE_NAMES[0] };
    }
    else
    {
      boolean containsFlag = false;
      outer:
      for(int i = 0; i < tagNames.length; i++)
      {
        String tag1 = tagNames[i].trim();
        for(int ii = 0; ii < STATE_NAMES.length; ii++)
        {
          if(tag1.equalsIgnoreCase(STATE_NAMES[ii])) { containsFlag = true; break outer; }
        }
      }
      if(containsFlag) { this.stateAnyViews.add(cell); }
      else
      {
        this.addViewForTag(STATE_NAMES[0], cell);
      }
    }
    // Names are filed untrimmed and case-sensitive, so "title, stateDownloaded" files the view
    // under " stateDownloaded", a key updateState never looks up, though the view still joins
    // stateAnyViews.
    for(int i = 0; i < tagNames.length; i++) { this.addViewForTag(tagNames[i], cell); }

    // Recurses depth-first into children, so every view in the subtree is indexed once, in layout
    // order.
    if(cell instanceof ViewGroup)
    {
      ViewGroup vgrp = (ViewGroup) cell;
      for(int i = 0; i < vgrp.getChildCount(); i++) { this.indexViews(vgrp.getChildAt(i)); }
    }
  }

  /**
   * Hides with INVISIBLE rather than GONE, so the cell keeps its layout; the checks skip
   * setVisibility when nothing changes.
   */
  protected void setViewShown(View view, boolean state)
  {
    if(state)
    {
      if(view.getVisibility() != View.VISIBLE) { view.setVisibility(View.VISIBLE); }
    }
    else
    {
      if(view.getVisibility() != View.INVISIBLE) { view.setVisibility(View.INVISIBLE); }
    }
  }

  //- PUBLIC METHODS: ----------------------------------------------------------------------------

  public void bindIssue(Issue issue1)
  {
    // When pickNewerVersion finds a newer version, it replaces the given issue and its own preview
    // entry decides the state.
    this.issue = issue1;
    this.issueCollection = null;
    this.bookmark = null;
    Issue newer = issue1.pickNewerVersion();
    if(newer != null) {
      this.issue = newer;
      this.isSubIssue = true;
    } else {
      this.isSubIssue = false;
    }
    // Resetting to 0 makes updateState refresh all views even though a recycled holder still
    // carries the previous item's state, unless the new state is 0 as well.
    this.boundState = 0;
    // Registered on every bind, unlike the three events registered in the constructor.
    EventPoster.register("evIssueDirUpdate", this);
    this.updateState(this.issue, this.issue.getPreviewItem());
  }

  public void bindIssueCollection(IssueSelection collection)
  {
    // A stack is shown through its current issue with isSubIssue cleared, so a downloaded stack
    // shows state 5, never 7.
    this.issue = collection.getCurrentIssue();
    this.issueCollection = collection;
    this.isSubIssue = false;
    this.boundState = 0;
    EventPoster.register("evIssueDirUpdate", this);
    this.updateState(this.issue, this.issue.getPreviewItem());
  }

  public void bindBookmark(IssueItem bookmark) {
    // The bookmark's issue supplies cover URL, title, date and state, while the bookmark itself
    // takes precedence in loadCover, openIssue and startDownload.
    this.bookmark = bookmark;
    this.issue = bookmark.getIssue();
    this.issueCollection = null;
    this.isSubIssue = false;
    this.boundState = 0;
    EventPoster.register("evIssueDirUpdate", this);
    this.updateState(this.issue, this.issue.getPreviewItem());
  }

  protected void setBookmarkPageText(TextView view) {
    if(this.bookmark == null) {
      view.setVisibility(View.INVISIBLE);
    } else {
      view.setVisibility(View.VISIBLE);
      // The format resource receives the bookmark's number as its only argument.
      view.setText(String.format(App.getInstance().getText(R.string.bookmarksPageNumberTextFormat).toString(), this.bookmark.getNumber()));
    }
  }

  /**
   * For a bookmark that is not downloaded the image is cleared and nothing loads; a downloaded one
   * whose file exists loads from that file and returns even without a current activity. Only a
   * missing file, or no bookmark, falls through to the cover URL.
   */
  protected void loadCover(ImageView view) {
	  if(this.bookmark != null) {
	      //- try to load downloaded file:
	      if(!bookmark.isDownloaded()) {
	          view.setImageBitmap(null);
	          return;
	      } else {
	    	  File jpg = this.bookmark.getFile();
		      if(jpg.exists())
		      {
		        CacheLoader loader = App.getInstance().getImageLoader();
		        P4PBaseActivity context = App.getInstance().getCurrentActivity();
		        // The cast inside requireNonNull throws if the app's image loader is null or not a
		        // GlideImageLoader, before any request is built.
		        Objects.requireNonNull((GlideImageLoader) loader);
		        if(context != null)
		        {
		          RequestBuilder request = ((GlideRequestManager) Glide.with(context)).asDrawable();
		          request.load(jpg);
		          ((GlideRequestBuilder) request).into(view);
		        }
		        return;
		      }
	      }
	  }
	  
	//- failed to load downloaded jpg, so load cover url instead:
	{
		CacheLoader imageLoader = App.getInstance().getImageLoader(); 
        String coverUrl = this.issue.getCoverUrl(this.isBaseAppView());
        P4PBaseActivity context = App.getInstance().getCurrentActivity();
        String timestamp = this.issue.getPdfUpdateTimestamp();
        Objects.requireNonNull((GlideImageLoader) imageLoader);
        // Without a current activity or a cover URL nothing is loaded, and the view keeps whatever
        // image it had.
        if(context != null && coverUrl != null)
        {
          DiskCacheStrategy cacheStrategy = coverUrl.startsWith("pdf://")
              ? DiskCacheStrategy.NONE : DiskCacheStrategy.ALL;
          RequestBuilder request = ((GlideRequestManager) Glide.with(context)).asDrawable();
          request.load(coverUrl);
          ((GlideRequestBuilder) request).signature(new ObjectKey(timestamp)).diskCacheStrategy(cacheStrategy)
              .placeholder(R.drawable.tmp_cover).error(R.drawable.tmp_cover).into(view);
        }
	}
  }
  
  /**
   * PageViewHolder instances pass true to getCoverUrl, all other holders false.
   */
  protected boolean isBaseAppView()
  {
	return this instanceof PageViewHolder;
  }

  protected void setDate(TextView view)
  {
    view.setText(this.issue.getReleaseDateFullString());
  }

  protected void updateDeleteMark(View view)
  {
    // In edit mode the mark is shown and activated when the stack, or else the single issue, is
    // selected; outside edit mode or without a fragment it is hidden.
    if(this.getDownloadController() != null && this.getDownloadController().inEditMode)
    {
      view.setVisibility(View.VISIBLE);

      boolean vis = false;
      if(this.issueCollection == null)
        vis = this.getDownloadController().isSelected(this.issue);
      else
        vis = this.getDownloadController().isSelected(this.issueCollection) ;

      view.setActivated(vis);

    }
    else
    {
      view.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * A given product sets the text to its SKU ID and is returned unchanged; onEvent takes this path
   * when SKU loading finishes. Otherwise findDisplayedIssue decides: no product shows empty text,
   * a subscription shows freeIssuePrice, missing SKU details show empty text and schedule a
   * refresh, and anything else shows the SKU ID.
   */
  protected AboProduct setPrice(TextView view, AboProduct product)
  {
	if(product != null )
	{
	  view.setText(product.getSkuId());
	  return product;
	}
    if(this.issue == null)
    {
      view.setText("");
      return null;
    }

    product = this.findDisplayedIssue();
    if(product == null)
    {
      view.setText("");
    }
    else if(product.isSubscription())
    {
      view.setText(R.string.freeIssuePrice);
    }
    else if(!product.hasSkuDetails())
    {
      view.setText("");
      // The returned product is stored on the view's tag, so the later evAboProductSkuLoadingDone
      // for this same object fills in the text.
      product.scheduleSkuRefresh();
    }
    else
    {
      view.setText(product.getSkuId());
    }
    return product;
  }

  protected void setTitle(TextView view)
  {
    view.setText(this.issue.getTitle());
  }

  protected void updateNetworkState(View view)
  {
    // Used for update marks in state 7, both on a state change and on network status events.
    if(App.getInstance().getNetworkPolicy().isConnected())
    {
      this.setViewShown(view, true);
    }
    else
    {
      this.setViewShown(view, false);
    }
  }

  //- INTERFACE EventListener: -------------------------------------------------------------------

  @Override
  public boolean onEvent(String event, Object eventPageParts)
  {
    // Events are refused while the holder has no fragment. While the fragment is inactive they
    // are ignored but the holder stays registered, since only evIssueDirUpdate is registered again
    // on bind.
    if(this.fragment == null)
    {
      return false;
    }
    else if(!this.fragment.isActive())
    {
      return true;
    }
    else if(event.equals("evIssueDirUpdate") && eventPageParts.equals(this.issue))
    {
      // The event applies only when its payload equals the bound issue, and that payload is then
      // read as the DownloadRecord whose entry drives the new state.
      DownloadRecord record = (DownloadRecord) eventPageParts;
      DownloadItem releaseEntry = record.getItem();

      // After a canceled download the cell switches to a newer version if there is one and uses
      // that version's preview entry; otherwise isSubIssue is cleared and the record's entry is
      // used.
      if(record.isCanceled()) {
        Issue newer = this.issue.pickNewerVersion();
        if(newer != null) {
          this.issue = newer;
          releaseEntry = newer.getPreviewItem();
          isSubIssue = true;
        } else {
          isSubIssue = false;
        }
      }

      updateState(this.issue, releaseEntry);
    }
    else if(event.equals("evAboProductSkuLoadingDone"))
    {
      if(this.priceViews != null)
      {
        for(int i = 0; i < this.priceViews.size(); i++)
        {
          TextView view = this.priceViews.get(i);
          Object tag = view.getTag(R.id.iivh_AboProduct_tag);
          // Matched by identity with the product stored by updateState, so only cells showing that
          // exact product update their price.
          if(tag != null && tag == eventPageParts) { this.setPrice(view, (AboProduct) eventPageParts); }
        }
      }
    }
    else if(eventPageParts == this.getDownloadController() && event.equals("evEditModeStateChanged"))
    {
      if(this.deleteMarkViews != null)
      {
        for(int i = 0; i < this.deleteMarkViews.size(); i++) { this.updateDeleteMark(this.deleteMarkViews.get(i)); }
      }
    }
    else if(this.boundState==7 && event.equals("evNetworkMonitorStatusUpdate")) {
      if(this.updateMarkViews != null) {
        for (int i = 0; i < this.updateMarkViews.size(); i++) {
          this.updateNetworkState(this.updateMarkViews.get(i));
        }
      }
    }
    // Every event reaching this point returns true, whether or not it matched a branch.
    return true;
  }

  /**
   * Finds the clicked view by identity, checking the groups in a fixed order and returning on the
   * first match; each group acts only in the states checked here, so a stop button clicked in
   * state 5 does nothing unless the same view carries a later tag.
   */
  @Override
  public void onClick(View sender)
  {
    if(this.downloadStartButtons != null && (this.boundState == 2 || this.boundState == 6))
    {
      for(int i = 0; i < this.downloadStartButtons.size(); i++)
      {
        if(this.downloadStartButtons.get(i) == sender) { this.cancelDownload(sender); return; }
      }
    }
    // In stack mode clicks on open buttons are consumed with no action; for a single issue or
    // bookmark they open only in states 5 and 7.
    if(this.openButtons != null && this.issueCollection==null && (this.boundState == 5 || this.boundState == 7))
    {
      for(int i = 0; i < this.openButtons.size(); i++)
      {
        if(this.openButtons.get(i) == sender) { this.openIssue(sender); return; }
      } 
    } 
    else if( this.openButtons!=null && this.issueCollection!=null )
    {
    	for(int i = 0; i < this.openButtons.size(); i++)
        {
          if(this.openButtons.get(i) == sender) { return; }
        }
    }
    // Buy buttons act only in state 1 and open the issue for the product findDisplayedIssue picks;
    // errors are swallowed.
    if(this.buyButtons != null && this.boundState == 1)
    {
      for(int i = 0; i < this.buyButtons.size(); i++)
      {
        if(this.buyButtons.get(i) == sender)
        {
          try {
            App.getInstance().getTracker().openIssueForProduct(App.getInstance().getCurrentActivity(), this.issue, findDisplayedIssue(), this, null);
          } catch(Throwable t) {
            // ignored
          }
          return;
        }
      }
    }
    if(this.downloadStopButtons != null && (this.boundState == 3 || this.boundState == 4))
    {
      for(int i = 0; i < this.downloadStopButtons.size(); i++)
      {
        if(this.downloadStopButtons.get(i) == sender) {
          // The stop runs while holding the preview entry's monitor, so it cannot interleave with
          // other code synchronized on that entry.
          ZipIssueEntry zip = (ZipIssueEntry) issue.getPreviewItem();
          synchronized (zip) {
            zip.getOrCreateHandle(true).stop();
          }
          return;
        }
      }
    }
    // Delete marks are not gated by state; they toggle selection through startDownload.
    if(this.deleteMarkViews != null)
    {
      for(int i = 0; i < this.deleteMarkViews.size(); i++)
      {
        if(this.deleteMarkViews.get(i) == sender) { this.startDownload(sender); return; }
      }
    }
    if(this.updateMarkViews != null)
    {
      for(int i = 0; i < this.updateMarkViews.size(); i++)
      {
        if(this.updateMarkViews.get(i) == sender) {
          // Update marks open the tracker's update dialog for the issue shown.
          App.getInstance().getTracker().showUpdateDialog(this.issue, this);
          return;
        }
      }
    }
  }
}
