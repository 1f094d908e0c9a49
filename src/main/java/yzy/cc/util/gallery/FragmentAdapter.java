/*
 * Builds ViewPager pages by creating Fragment instances through reflection from an array of
 * classes. When the array holds one class, that class serves every position, so the page count can
 * exceed the array length. Subclasses hand each page its arguments by overriding getBundle. The
 * count comes from the titles or the classes, and setPagerCount can override it.
 */
package yzy.cc.util.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

public class FragmentAdapter extends FragmentPagerAdapter {
    private static final String BUG = "FragmentAdapter";
    private Class[] fragmentCls;
    private CharSequence[] tabTitles;
    private int fragmentCount=1;

    public FragmentAdapter(FragmentManager fm, Class[] fragmentCls, CharSequence[] tabTitles) {
        super(fm);
        this.fragmentCls = fragmentCls;
        this.tabTitles = tabTitles;
        // When titles are given they set the count, otherwise the classes do; for example, two
        // classes and no titles give two pages.
        fragmentCount = tabTitles == null ? fragmentCls.length : tabTitles.length;
    }

    public FragmentAdapter(FragmentManager fm, Class[] fragmentCls) {
        this(fm, fragmentCls, null);
    }

    public void setPagerCount(int count) {
        this.fragmentCount = count;
    }

    @Override
    public Fragment getItem(int position) {
        // A one-element array is reused for every position, and any longer array is indexed by
        // position directly.
        Class cls = fragmentCls.length == 1 ? fragmentCls[0] : fragmentCls[position];
        Fragment fragment = null;
        try {
            // newInstance needs a public no-arg constructor. If creating the fragment fails, the
            // stack trace is printed and null is returned.
            fragment = (Fragment) cls.newInstance();
            Bundle bundle = getBundle(position);
            if (bundle != null) {
                fragment.setArguments(bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(BUG,"position="+position);
        return fragment;
    }



    /**
     * Hook that returns no arguments by default; ImagePagerActivity's adapter overrides it per
     * page.
     */
    public Bundle getBundle(int position) {
        return null;
    }

    @Override
    public int getCount() {
        return fragmentCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles == null ? null : tabTitles[position];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);

    }

}
