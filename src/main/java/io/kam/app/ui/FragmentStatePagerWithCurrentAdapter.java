package io.kam.app.ui;

import android.database.DataSetObserver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.ViewGroup;

/**
 * A FragmentStatePagerAdapter that is also its pager's OnPageChangeListener, so it knows which
 * page is showing. Subclasses build pages in getItemAtIndex; getCurrentItem returns the fragment
 * of the page showing (the first page until another is selected), or null while that page has
 * no fragment yet. notifyDataSetChanged rebuilds every page from the data.
 */
public abstract class FragmentStatePagerWithCurrentAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

	private final SparseArray<Fragment> fragments = new SparseArray<Fragment>();
	private int currentPosition = 0;
	/** Counts notifyDataSetChanged calls; the count each page was built under, and each position's saved state. */
	private int dataVersion = 0;
	private final SparseIntArray pageVersions = new SparseIntArray();
	private final SparseIntArray stateVersions = new SparseIntArray();
	private DataSetObserver pagerObserver;

	public FragmentStatePagerWithCurrentAdapter(FragmentManager fm) {
		super(fm);
	}

	public abstract Fragment getItemAtIndex(int index);

	@Override
	public Fragment getItem(int position) {
		return getItemAtIndex(position);
	}

	@Override
	public int getItemPosition(Object object) {
		// A page whose fragment manager has already let it go is left as it is.
		return ((Fragment) object).isAdded() ? POSITION_NONE : POSITION_UNCHANGED;
	}

	/**
	 * Only the pager built last hears of changes: one whose view is gone would rebuild pages
	 * that its fragment manager has let go.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		if (pagerObserver != null) {
			super.unregisterDataSetObserver(pagerObserver);
		}
		pagerObserver = observer;
		super.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observer == pagerObserver) {
			super.unregisterDataSetObserver(observer);
			pagerObserver = null;
		}
	}

	@Override
	public void notifyDataSetChanged() {
		dataVersion++;
		super.notifyDataSetChanged();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		boolean built = fragments.get(position) == null;
		Object item = super.instantiateItem(container, position);
		if (built && stateVersions.get(position, dataVersion) != dataVersion) {
			// State saved by a page of older data would bring its old item back.
			((Fragment) item).setInitialSavedState(null);
		}
		fragments.put(position, (Fragment) item);
		pageVersions.put(position, dataVersion);
		return item;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		stateVersions.put(position, pageVersions.get(position, dataVersion));
		if (fragments.get(position) == object) {
			fragments.remove(position);
		}
		super.destroyItem(container, position, object);
	}

	public Fragment getCurrentItem() {
		return fragments.get(currentPosition);
	}

	@Override
	public void onPageSelected(int position) {
		currentPosition = position;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
