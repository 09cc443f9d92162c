// Stand-in for support-v13's FragmentStatePagerAdapter (com.android.support:support-v13, not
// served): a PagerAdapter over framework fragments (android.app.FragmentManager). A page's fragment
// is added when it comes into range and removed, keeping its saved state for its return, when it
// leaves; the transactions run in finishUpdate.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * saveState and restoreState are not overridden, so page fragments and their saved states live
 * only in this object and are lost when the activity is recreated; support-v13 stores them in the
 * pager's saved state.
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private final ArrayList<Fragment.SavedState> savedStates = new ArrayList<>();
    private FragmentTransaction transaction;
    private Fragment primary;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (position < fragments.size() && fragments.get(position) != null) return fragments.get(position);
        Fragment fragment = getItem(position);
        if (position < savedStates.size() && savedStates.get(position) != null) {
            fragment.setInitialSavedState(savedStates.get(position));
        }
        while (fragments.size() <= position) fragments.add(null);
        fragments.set(position, fragment);
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        transaction().add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        while (savedStates.size() <= position) savedStates.add(null);
        savedStates.set(position, fragment.isAdded() ? fragmentManager.saveFragmentInstanceState(fragment) : null);
        fragments.set(position, null);
        transaction().remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment == primary) return;
        if (primary != null) {
            primary.setMenuVisibility(false);
            primary.setUserVisibleHint(false);
        }
        fragment.setMenuVisibility(true);
        fragment.setUserVisibleHint(true);
        primary = fragment;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    private FragmentTransaction transaction() {
        if (transaction == null) transaction = fragmentManager.beginTransaction();
        return transaction;
    }
}
