/*
 * Base fragment that inflates its layout once and reuses that view for the fragment's whole life,
 * because rootView is cleared only in onDestroy. Subclasses supply the layout id and onViewInit,
 * which runs only for the first view, and can react in onUserVisible to the first time the
 * fragment becomes visible.
 */
package yzy.cc.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 自定义Fragment
 */
public abstract class RootFragment extends Fragment {
    private static final String BUG = "BaseFragment";
    private boolean mCreated = false;

    private View rootView;
    private boolean isFirstUserVisible = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating only while rootView is null means an onCreateView after onDestroyView returns
        // the same, already initialized view.
        if (rootView == null) {
            rootView = inflater.inflate(getLayoutResID(), container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mCreated is set in onActivityCreated, which follows onViewCreated, and is never reset,
        // so onViewInit runs for the first view only and later calls get the cached view it
        // already configured.
        if (!mCreated) {
            onViewInit(view, savedInstanceState);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!mCreated) {
            this.mCreated = true;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        rootView = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // onUserVisible fires only while isFirstUserVisible is true, which it is until the first
        // onUserVisible clears it.
        if (isVisibleToUser && isFirstUserVisible) {
            onUserVisible();
        }
    }

    public void startActivity(Class<? extends AppCompatActivity> activityClass) {
        startActivity(new Intent(getActivity(), activityClass));
    }


    /**
     * A subclass that overrides this must call super, otherwise isFirstUserVisible stays true and
     * the hook fires again on every visible hint.
     */
    public void onUserVisible() {
        this.isFirstUserVisible = false;
    }

    public abstract int getLayoutResID();

    public abstract void onFragmentCreated(Bundle savedInstanceState);

    public abstract void onViewInit(View view, Bundle savedInstanceState);

}
