// Stand-in for Fragmentation's SupportActivity: root fragments go onto the support FragmentManager, back goes to the top fragment first, then pops.
package me.yokeyword.fragmentation;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

public class SupportActivity extends AppCompatActivity {

    public <T extends ISupportFragment> T findFragment(Class<T> fragmentClass) {
        return SupportFragment.find(getSupportFragmentManager(), fragmentClass);
    }

    public void loadRootFragment(int containerId, ISupportFragment toFragment) {
        Fragment fragment = (Fragment) toFragment;
        getSupportFragmentManager().beginTransaction()
                .add(containerId, fragment, fragment.getClass().getName()).commitAllowingStateLoss();
    }

    public FragmentAnimator onCreateFragmentAnimator() {
        // The returned animator is never applied here, so fragment changes are not animated as
        // they are in Fragmentation.
        return new FragmentAnimator();
    }

    /** The visible fragments, innermost first, may take the back press; otherwise the back stack pops or the activity ends. */
    @Override
    public void onBackPressed() {
        if (!SupportFragment.dispatchBackPressed(getSupportFragmentManager())) {
            super.onBackPressed();
        }
    }
}
