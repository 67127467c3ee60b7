package com.obnomex.pdf.engine;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import java.util.List;

/**
 * pageIndex starts at -2, the same value findSpreadIndex uses for "not found".
 */
public class BasePageFragment extends Fragment {
	protected PageSpread pageSpread;
	protected int pageIndex = -2; // index within page item list

	public BasePageFragment() {
		super();
		setMenuVisibility(false);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void onPageSelected(BasePageFragment lastPageViewed) {
	}

	public void onPageDeselected(BasePageFragment lastPageViewed) {
	}

	

	/**
	 * Looks up this fragment's spread in the given list.
	 * 
	 * @param pdfViewItems
	 * @return -1 when the spread is found at this fragment's page index,
	 *         otherwise -2
	 */
	public int findSpreadIndex(List<PageSpread> pdfViewItems) {
		int spreadIndex = -2;

		if (pageSpread == null)
			return -2;

		// The spread is matched by identity, so an equal but separate PageSpread instance does not
		// count.
		for (int i = 0; i < pdfViewItems.size(); i++) {
			if (pdfViewItems.get(i) == pageSpread) {
				spreadIndex = i;
				break;
			}
		}

		if (spreadIndex != -2 && spreadIndex == this.pageIndex) {
			return -1;
		} else
			return -2;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("Fragment: ");
		sb.append(pageSpread);
		return sb.toString();
	}

	public boolean isZoomed() {
		return false;
	}

	public final PageSpread getPageSpread() {
		return pageSpread;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}


}
