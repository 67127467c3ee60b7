/*
 * Keeps the hit list and the running search in step with the typed query. Each text change passes
 * the trimmed input to search, which cancels the previous task, empties the list and starts a
 * provider search with this object as its listener. The listener callbacks copy the accumulated
 * hits and hand them to the UI thread, where only the task still current may replace the shared
 * results list the adapter reads. A tapped row records its hit as the selection and posts the
 * event; bindSearchViews must be called before typing starts any search.
 */
package com.obnomex.pdf.tools;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EventPoster;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.RenderedPage;
import com.obnomex.pdf.search.SearchProvider;
import com.obnomex.pdf.search.SearchResult;
import com.obnomex.pdf.search.SearchTask;

import de.motorpresse.ams.digimagkiosk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Text search in the reader: searches the provider as the user types into the bound input,
 * lists the hits (page label and snippet) in the bound list, and on a tap marks the hit
 * (getSearchResult, drawn on its page) and posts "evSearchResultSelected" with it.
 */
public class SearchOverlay implements SearchListener {

	private final PdfReaderActivity activity;
	private final SearchProvider provider;
	/**
	 * The only task whose hits may reach the list; it is set and cleared in search and compared on
	 * the UI thread in publish.
	 */
	private SearchTask currentTask = null;
	private SearchResult selected = null;
	private final List<SearchResult> results = new ArrayList<>();
	private final ResultAdapter adapter = new ResultAdapter();

	public SearchOverlay(PdfReaderActivity activity, SearchProvider provider) {
		this.activity = activity;
		this.provider = provider;
	}

	public SearchResult getSearchResult() {
		return selected;
	}

	public void bindSearchViews(EditText input, RecyclerView resultList) {
		resultList.setAdapter(adapter);
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				search(s.toString().trim());
			}
		});
	}

	/**
	 * Cancels the running search and starts one for query; an empty query only clears the list.
	 */
	public void search(String query) {
		if (currentTask != null) {
			currentTask.cancel();
			// Nulling it also makes any publish already queued for the old task drop its hits,
			// even if cancel does not stop that task's callbacks.
			currentTask = null;
		}
		results.clear();
		adapter.notifyDataSetChanged();
		// A query that is empty after trimming, or an unavailable provider, leaves the list empty
		// with no task running.
		if (query.length() == 0 || !provider.isAvailable()) {
			return;
		}
		currentTask = provider.search(query, this);
	}

	private void publish(final SearchTask task, List<SearchResult> all) {
		final List<SearchResult> copy;
		// The copy is taken on the calling thread while holding the list's monitor, so the UI
		// runnable works on its own snapshot and not on the search's live list.
		synchronized (all) {
			copy = new ArrayList<>(all);
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Example: typing "ab" and then "abc" starts two tasks; hits from "ab" arriving
				// later are ignored because currentTask is now the "abc" task.
				if (task != currentTask) {
					return;
				}
				results.clear();
				results.addAll(copy);
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onPageSearchStarted(SearchTask task, RenderedPage page, List<SearchResult> resultsSoFar) {
	}

	@Override
	public void onPageResultsFound(SearchTask task, List<SearchResult> pageResults, List<SearchResult> allResults) {
		// Pages without hits do not redraw the list; onSearchFinished always publishes, so the
		// final list is shown even when the last page has no hits.
		if (!pageResults.isEmpty()) {
			publish(task, allResults);
		}
	}

	@Override
	public void onSearchFinished(SearchTask task, List<SearchResult> allResults) {
		publish(task, allResults);
	}

	private void select(SearchResult result) {
		selected = result;
		EventPoster.post("evSearchResultSelected", result);
	}

	class ResultHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		final TextView pageView;
		final TextView snippetView;
		/**
		 * Set by bind; because rows are recycled, a tap selects the hit most recently bound to
		 * this row.
		 */
		SearchResult result;

		ResultHolder(View v) {
			super(v);
			pageView = (TextView) v.findViewById(R.id.pdfSearchResultPage);
			snippetView = (TextView) v.findViewById(R.id.pdfSearchResultSnippet);
			v.setOnClickListener(this);
		}

		void bind(SearchResult r) {
			result = r;
			pageView.setText(activity.getPageLabel(r.getPage().getLogicalPageNos()));
			snippetView.setText(r.getSnippet());
		}

		@Override
		public void onClick(View v) {
			if (result != null) {
				select(result);
			}
		}
	}

	class ResultAdapter extends RecyclerView.Adapter<ResultHolder> {
		@Override
		public ResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ResultHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.pdf_search_result_item, parent, false));
		}

		@Override
		public void onBindViewHolder(ResultHolder holder, int position) {
			holder.bind(results.get(position));
		}

		@Override
		public int getItemCount() {
			return results.size();
		}
	}
}
