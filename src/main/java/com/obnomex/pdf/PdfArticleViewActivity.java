/*
 * Shows the articles tied to a PDF page as swipeable pages, each an ArticleFragment hosting its
 * own WebView. onCreate reads the media directory, media JSON and selected index from the intent
 * and parses them into a list with the selected item first and the remaining article entries after
 * it. initViews then builds the page navigator and pager over that list. A font size index is
 * restored from saved state or preferences and saved again on stop. It is applied by reloading the
 * current fragment at once, and other fragments when they next become primary.
 */
package com.obnomex.pdf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.media.ArticleHtmlTemplate;
import app.media.OverlayCache;
import app.media.PageMediaList;

import com.obnomex.util.gui.PageNavigator;

import de.motorpresse.ams.digimagkiosk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PdfArticleViewActivity extends PdfReaderBaseActivity implements PageNavigator.PageHost, ViewPager.OnPageChangeListener {

    /**
     * Shared by every fragment and activity instance; created for the first template article with
     * the font scales and index current at that moment.
     */
    protected static ArticleHtmlTemplate sharedRenderer;

    public static final int DEFAULT_START_INDEX = 0;
    protected int startPageIdx;

    protected int rawPageIdx;
    protected JSONArray mediaJson;
    protected PageMediaList mediaLoader;
    protected File mediaDir;
    protected List<PageMediaList.Media> articles;

    protected PageNavigator pageControl;

    protected SparseArray articleWebviewCache = new SparseArray();

    /**
     * Read from the intent; copied into exitProcess only on back press, after which onDestroy ends
     * the whole process.
     */
    protected boolean killProcessOnExit = false;
    protected boolean exitProcess = false;

    protected ArticlePagerAdapter pagerAdapter;
    protected ViewPager viewPager;
    protected ArticleFragment currentFragment;

    protected ViewGroup pageCtrlContainer;
    protected TextView pageNoTextView;
    protected String pageFormat;

    protected String[] fontScales = new String[]{"100%", "130%", "160%"};
    /**
     * Index into fontScales, kept within 0..2 by the font buttons; 1 selects the middle scale.
     */
    protected int fontSizeIndex = 1;

    /**
     * Pager position to jump to in onResume; 0 means no jump, since the pager already starts
     * there.
     */
    protected int pendingArticleIdx = 0;

    protected void initViews(Bundle savedInstanceState) {
        // onCreate() may already have finished the activity
        if (this.isFinishing()) {
            return;
        }

        this.setContentView(R.layout.pdf_article_activity);

        this.pageCtrlContainer = (ViewGroup) this.findViewById(R.id.pdfArticlePageCtrlContainer);
        // The navigator is sized from articles, so onCreate must fill that list before calling
        // here.
        this.pageControl = new PageNavigator(this.pageCtrlContainer, this, this.articles.size());

        if (savedInstanceState != null) {
            this.pageControl.selectPage(savedInstanceState.getInt("artIdx", 0), false);
        }

        this.pageNoTextView = (TextView) this.findViewById(R.id.pdfArticlePageNoTextView);
        this.pageFormat = this.getString(R.string.pdf_singlePageFormat);

        if (this.pageNoTextView != null) {
            // Shows the page of the item selected at launch; in the custom-set path startPageIdx
            // is never assigned and stays 0.
            this.pageNoTextView.setText(String.format(this.pageFormat, this.startPageIdx));
        }

        this.pagerAdapter = new ArticlePagerAdapter(this.getSupportFragmentManager());
        this.viewPager = ((ViewPager) this.findViewById(R.id.pdfArticleViewPager));
        // The pager's own position is not saved; the index stored as "artIdx" is applied instead
        // through pendingArticleIdx in onResume.
        this.viewPager.setSaveEnabled(false);
        this.viewPager.setAdapter(this.pagerAdapter);

        this.viewPager.addOnPageChangeListener(this);
    }

    /**
     * Navigator callback: inflates one control item, using the container only for layout
     * parameters and leaving attachment to the navigator.
     */
    public View createPageCtrlItem(int pageIdx) {
        return LayoutInflater.from(this).inflate(R.layout.pdf_article_page_ctrl_item, this.pageCtrlContainer, false);
    }

    /**
     * Chooses the HTML variant by font index: 0 small, 1 default, any other value big; non-HTML
     * media get null.
     */
    protected String getArticleUrl(int pageIdx) {
        if (this.articles.get(pageIdx) instanceof PageMediaList.ArticleHtmlMedia) {
            String url;
            switch (fontSizeIndex) {
                case 0:
                    url = ((PageMediaList.ArticleHtmlMedia) this.articles.get(pageIdx)).getSmallUrl();
                    break;
                case 1:
                    url = ((PageMediaList.ArticleHtmlMedia) this.articles.get(pageIdx)).getDefaultUrl();
                    break;
                default:
                    url = ((PageMediaList.ArticleHtmlMedia) this.articles.get(pageIdx)).getBigUrl();
            }

            return url;
        } else {
            return null;
        }
    }

    /**
     * Each new fragment learns its position only through the "fragmentIdxARG" argument and
     * resolves its article from the activity's list.
     */
    protected class ArticlePagerAdapter extends FragmentStatePagerAdapter {

        public ArticlePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new ArticleFragment();

            Bundle args = new Bundle();
            args.putInt("fragmentIdxARG", position);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public int getCount() {
            return PdfArticleViewActivity.this.articles.size();
        }

        /**
         * Whenever a page becomes primary it is recorded as currentFragment and reloaded if its
         * font index is stale. Example: a page loaded at index 1, the user raises the size to 2 on
         * another page and swipes back, so 1 != 2 triggers a reload.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            if (object != null) {
                PdfArticleViewActivity.this.currentFragment = (ArticleFragment) object;

                PdfArticleViewActivity.this.currentFragment.reloadIfFontChanged();
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static class ArticleFragment extends Fragment {

        protected WebView webView;
        /**
         * -1 never equals a valid font index, so the first reloadIfFontChanged always loads.
         */
        protected int lastFontSize = -1;

        protected int fragmentIdx = 0;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (savedInstanceState != null) {
                this.fragmentIdx = savedInstanceState.getInt("fragmentIdxARG");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (savedInstanceState != null) {
                this.fragmentIdx = savedInstanceState.getInt("fragmentIdxARG");
            } else {
                // On a fresh view the position comes from the adapter's arguments; after
                // recreation the saved value wins.
                this.fragmentIdx = this.getArguments().getInt("fragmentIdxARG");
            }

            this.webView = new WebView(this.getActivity());
            // JavaScript and file access are enabled for the local article files, while file pages
            // are denied universal access.
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.getSettings().setAllowFileAccess(true);
            this.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

            this.reloadIfFontChanged();

            return this.webView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            this.webView.stopLoading();
            // Nulling the view makes a later loadArticle return early instead of touching a
            // destroyed WebView.
            this.webView.destroy();
            this.webView = null;
        }

        @Override
        public void onSaveInstanceState(Bundle bundle) {
            bundle.putInt("fragmentIdxARG", fragmentIdx);
        }

        /**
         * Records the font index before loading, so reloadIfFontChanged treats the page as
         * current. HTML media load by URL for that index, template media render through the shared
         * renderer, and other media leave the view as is. Any failure is printed and swallowed.
         */
        public void loadArticle(int idx) {
            try {
                final PdfArticleViewActivity activity = (PdfArticleViewActivity) this.getActivity();

                if (this.webView == null || activity == null) {
                    return;
                }

                PageMediaList.Media articlePos = activity.articles.get(idx);
                this.lastFontSize = activity.fontSizeIndex;

                if (articlePos instanceof PageMediaList.ArticleHtmlMedia) {
                    String articleFileName = activity.getArticleUrl(idx);

                    this.webView.loadUrl(articleFileName);
                } else if (articlePos instanceof PageMediaList.ArticleMedia) {
                    if (PdfArticleViewActivity.sharedRenderer == null) {
                        try {
                            PdfArticleViewActivity.sharedRenderer = new ArticleHtmlTemplate(activity.getCacheFile(), activity.mediaDir, activity.fontScales, activity.fontSizeIndex);
                        } catch (Throwable e) {
                            e.printStackTrace();
                            activity.finish();
                        }
                    }

                    PdfArticleViewActivity.sharedRenderer.loadToWebView((PageMediaList.ArticleMedia) articlePos, this.webView, this.lastFontSize);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        protected void reloadIfFontChanged() {
            PdfArticleViewActivity activity = (PdfArticleViewActivity) this.getActivity();
            if (activity == null) {
                return;
            }

            if (this.lastFontSize != activity.fontSizeIndex) {
                this.loadArticle(this.fragmentIdx);
            }
        }
    }

    /**
     * Navigator callback; onPageSelected sends swipes the other way so both stay in step.
     */
    public void setPage(int pageIdx) {
        this.viewPager.setCurrentItem(pageIdx);
    }

    @Override
    public void onPageSelected(int currentPageIdx) {
        this.pageControl.selectPage(currentPageIdx, false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    public void layoutOnBackBtn(View v) {
        this.onBackPressed();
    }

    /**
     * Finishes without calling super, and arms the process exit if the intent asked for it.
     */
    @Override
    public void onBackPressed() {
        this.finish();
        this.exitProcess = this.killProcessOnExit;
    }

    /**
     * Lowers the index, not below 0, and reloads only the visible article; other pages catch up
     * through setPrimaryItem. At 0 nothing happens, and an error such as having no current
     * fragment yet is ignored.
     */
    public void layoutOnDecFontSize(View v) {
        try {
            boolean changed = false;

            if (fontSizeIndex > 0) {
                fontSizeIndex--;
                changed = true;
            } else {
                changed = false;
            }

            if (changed == true) {
                this.currentFragment.loadArticle(this.viewPager.getCurrentItem());
            }
        } catch (Throwable e) {}
    }

    public void layoutOnIncFontSize(View v) {
        try {
            boolean changed = false;

            // The upper bound is fontScales.length - 1, so with three scales the index stops at 2.
            if (fontSizeIndex < fontScales.length - 1) {
                fontSizeIndex++;
                changed = true;
            } else {
                changed = false;
            }

            if (changed == true) {
                this.currentFragment.loadArticle(this.viewPager.getCurrentItem());
            }
        } catch (Throwable e) {}
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        this.killProcessOnExit = this.getIntent().getBooleanExtra("killProcessOnExit", false);

        try {
            if (bundle != null) {
                // Saved state takes priority over the stored preference; both fall back to 1.
                this.fontSizeIndex = bundle.getInt("mSize", 1);
            } else {
                try {
                    fontSizeIndex = this.getSharedPreferences("pdfAV", Context.MODE_PRIVATE).getInt("pdfAvFontSize", 1);
                } catch (Throwable e) {}
            }

            this.articles = new ArrayList<PageMediaList.Media>();
            // A missing path extra makes the File constructor throw, which the outer catch turns
            // into finish().
            this.mediaDir = new File(this.getIntent().getStringExtra("pdfMediaDirPath"));
            this.mediaLoader = OverlayCache.loadMediaList(this.mediaDir);

            String json = this.getIntent().getStringExtra("pdfMediaJson");

            this.rawPageIdx = this.getIntent().getIntExtra("pdfRawPageIdx", 0);
            
            // Missing media JSON gives an empty list to parse.
            this.mediaJson = (json == null) ? new JSONArray() : new JSONArray(json);
            List<PageMediaList.Media> medias = this.mediaLoader.parseMedia(this.mediaJson, this.rawPageIdx);

            if (!this.getIntent().hasExtra("CustomSetOfArticles") && !this.getIntent().hasExtra("CustomSetOfArticlesFilePath")) {
                // The selected item is removed by index and placed first whatever its type; from
                // the rest only article media are kept. Example: parsed [htmlA, video, articleB]
                // with index 2 gives [articleB, htmlA]. An out-of-range index throws and finishes
                // the activity.
                PageMediaList.Media startPage = medias.remove(this.getIntent().getIntExtra("pdfSelectedMediaIdx", 0));

                this.startPageIdx = startPage.getPage();
                this.articles.add(startPage);

                for (int i=0; i<medias.size(); i++) {
                    PageMediaList.Media media = medias.get(i);

                    if (media instanceof PageMediaList.ArticleHtmlMedia || media instanceof PageMediaList.ArticleMedia) {
                        PdfArticleViewActivity.this.articles.add(media);
                    }
                }
            } else {
                // hasCustomArticleSet returns false here, so a custom-set extra closes the
                // activity through the back path, and initViews then returns at its isFinishing
                // check.
                if (this.hasCustomArticleSet()) {
                    this.pendingArticleIdx = this.getIntent().getIntExtra("pdfSelectedMediaIdx", 0);
                } else {
                    this.layoutOnBackBtn(null);
                }
            }

            if (bundle != null) {
                // A saved position overrides the one from the intent.
                this.pendingArticleIdx = bundle.getInt("artIdx", 0);
            }

            this.initViews(bundle);
        } catch (Throwable e) {
            Log.e("PDF", "Error launching article act", e);
            this.finish();
        }
    }

    protected boolean hasCustomArticleSet() {

        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Both values are read back in onCreate under the same keys.
        savedInstanceState.putInt("mSize", this.fontSizeIndex);
        savedInstanceState.putInt("artIdx", this.viewPager.getCurrentItem());


    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        final int fontSizeFinal = this.fontSizeIndex;

        try {
            // Persists the font index synchronously with commit, so the next launch without saved
            // state reads it in onCreate.
            SharedPreferences.Editor prefEdit = this.getSharedPreferences("pdfAV", Context.MODE_PRIVATE).edit();
            prefEdit.putInt("pdfAvFontSize", fontSizeFinal);
            prefEdit.commit();
        } catch (Throwable e) {}
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (this.pendingArticleIdx > 0) {
            // Jumps without animation and clears the index so later resumes do not jump back.
            this.viewPager.setCurrentItem(this.pendingArticleIdx, false);
            this.pendingArticleIdx = 0;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


        if (this.exitProcess) {
            // Ends the whole process, not just this activity, after normal destruction has run.
            System.exit(0);
        }
    }
}
