package io.kam.app.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * A FragmentStatePagerAdapter that is also its pager's OnPageChangeListener, so it knows which
 * page is showing. Subclasses build pages in getItemAtIndex; getCurrentItem returns the fragment
 * of the page showing (the first page until another is selected), or null while that page has
 * no fragment yet.
 */
public abstract class FragmentStatePagerWithCurrentAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

	private final SparseArray<Fragment> fragments = new SparseArray<Fragment>();
	private int currentPosition = 0;

	public FragmentStatePagerWithCurrentAdapter(FragmentManager fm) {
		super(fm);
	}

	public abstract Fragment getItemAtIndex(int index);

	@Override
	public Fragment getItem(int position) {
		return getItemAtIndex(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object item = super.instantiateItem(container, position);
		fragments.put(position, (Fragment) item);
		return item;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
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
