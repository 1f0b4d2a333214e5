// Stand-in for Fragmentation's ISupportFragment: the type of the fragments that SupportFragment and SupportActivity move.
package me.yokeyword.fragmentation;

/**
 * No methods are declared here, whereas Fragmentation's interface lists start, pop and visibility
 * calls.
 */
public interface ISupportFragment {
}
