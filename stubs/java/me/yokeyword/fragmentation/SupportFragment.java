// Stand-in for Fragmentation's SupportFragment: a support Fragment that starts others onto its FragmentManager's back stack,
// loads and switches child fragments, and reports when it is first and again shown.
package me.yokeyword.fragmentation;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import java.util.List;

public class SupportFragment extends Fragment implements ISupportFragment {

    protected FragmentActivity _mActivity;
    private Bundle mSavedState;
    private boolean mSupportVisible;
    private boolean mLazyInitDone;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _mActivity = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSavedState = savedInstanceState;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateSupportVisible();
    }

    @Override
    public void onPause() {
        super.onPause();
        setSupportVisible(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        updateSupportVisible();
    }

    /** Called once, the first time this fragment is shown (after onSupportVisible). */
    public void onLazyInitView(Bundle savedInstanceState) {
    }

    /** Called each time this fragment becomes visible: resumed, not hidden, and its parent visible. */
    public void onSupportVisible() {
    }

    /** Return true to take the activity's back press. */
    public boolean onBackPressedSupport() {
        return false;
    }

    public final View requireView() {
        View view = getView();
        if (view == null) {
            throw new IllegalStateException("Fragment " + this + " has no view");
        }
        return view;
    }

    /** Adds the fragment over this one in the same container, hides the fragment on top, and puts it on the back stack. */
    public void start(final ISupportFragment toFragment) {
        // The transaction is committed with no transition animation, whereas Fragmentation
        // animates the new fragment in using the activity's FragmentAnimator.
        onMainThread(() -> push(requireFragmentManager(), getId(), (Fragment) toFragment));
    }

    /** Pops the back stack down to popTo (and popTo too if includeTargetFragment), then starts toFragment. */
    public void startWithPopTo(final ISupportFragment toFragment, final Class<?> popTo, final boolean includeTargetFragment) {
        onMainThread(() -> {
            FragmentManager manager = requireFragmentManager();
            int containerId = getId();
            manager.popBackStackImmediate(popTo.getName(), includeTargetFragment ? FragmentManager.POP_BACK_STACK_INCLUSIVE : 0);
            push(manager, containerId, (Fragment) toFragment);
        });
    }

    /** Adds the children to containerId; all but the one at showPosition are hidden. */
    public void loadMultipleRootFragment(int containerId, int showPosition, ISupportFragment... toFragments) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < toFragments.length; i++) {
            Fragment fragment = (Fragment) toFragments[i];
            transaction.add(containerId, fragment, fragment.getClass().getName());
            if (i != showPosition) {
                transaction.hide(fragment);
            }
        }
        transaction.commitAllowingStateLoss();
    }

    /** Shows the child and hides every other child. */
    public void showHideFragment(ISupportFragment showFragment) {
        showHideFragment(showFragment, null);
    }

    /** Shows one child and hides the other (every other child when hideFragment is null). */
    public void showHideFragment(ISupportFragment showFragment, ISupportFragment hideFragment) {
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction().show((Fragment) showFragment);
        for (Fragment fragment : manager.getFragments()) {
            if (fragment != showFragment && (hideFragment == null || fragment == hideFragment)) {
                transaction.hide(fragment);
            }
        }
        transaction.commitAllowingStateLoss();
    }

    public <T extends ISupportFragment> T findChildFragment(Class<T> fragmentClass) {
        return find(getChildFragmentManager(), fragmentClass);
    }

    /**
     * setUserVisibleHint is ignored here, so a fragment in a ViewPager counts as visible once it
     * is resumed, whereas Fragmentation also checks the user-visible hint.
     */
    private void updateSupportVisible() {
        Fragment parent = getParentFragment();
        setSupportVisible(isResumed() && !isHidden()
                && (!(parent instanceof SupportFragment) || ((SupportFragment) parent).mSupportVisible));
    }

    private void setSupportVisible(boolean visible) {
        if (visible == mSupportVisible) {
            return;
        }
        mSupportVisible = visible;
        // Becoming invisible makes no callback here, whereas Fragmentation calls
        // onSupportInvisible.
        if (visible) {
            onSupportVisible();
            if (!mLazyInitDone) {
                mLazyInitDone = true;
                onLazyInitView(mSavedState);
            }
        }
        if (isAdded()) {
            for (Fragment child : getChildFragmentManager().getFragments()) {
                if (child instanceof SupportFragment) {
                    ((SupportFragment) child).updateSupportVisible();
                }
            }
        }
    }

    private static void push(FragmentManager manager, int containerId, Fragment toFragment) {
        String name = toFragment.getClass().getName();
        FragmentTransaction transaction = manager.beginTransaction().add(containerId, toFragment, name);
        SupportFragment top = top(manager);
        if (top != null) {
            transaction.hide(top);
        }
        transaction.addToBackStack(name).commitAllowingStateLoss();
    }

    private static void onMainThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            new Handler(Looper.getMainLooper()).post(action);
        }
    }

    /** The last added SupportFragment that is not hidden. */
    private static SupportFragment top(FragmentManager manager) {
        List<Fragment> fragments = manager.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof SupportFragment && !fragment.isHidden()) {
                return (SupportFragment) fragment;
            }
        }
        return null;
    }

    static boolean dispatchBackPressed(FragmentManager manager) {
        SupportFragment top = top(manager);
        return top != null && (dispatchBackPressed(top.getChildFragmentManager()) || top.onBackPressedSupport());
    }

    static <T> T find(FragmentManager manager, Class<T> fragmentClass) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragmentClass.isInstance(fragment)) {
                return fragmentClass.cast(fragment);
            }
        }
        return null;
    }
}
