// Stand-in for Fragmentation's DefaultHorizontalAnimator (see FragmentAnimator: no animation is played).
package me.yokeyword.fragmentation.anim;

/**
 * This carries no horizontal slide animations here.
 */
public class DefaultHorizontalAnimator extends FragmentAnimator {
}
