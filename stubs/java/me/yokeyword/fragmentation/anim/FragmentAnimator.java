// Stand-in for Fragmentation's FragmentAnimator: the type an activity's onCreateFragmentAnimator returns; this stand-in plays no fragment animations.
package me.yokeyword.fragmentation.anim;

/**
 * No enter, exit or pop animations are held here, whereas Fragmentation's animator carries four
 * anim resources.
 */
public class FragmentAnimator {
}
