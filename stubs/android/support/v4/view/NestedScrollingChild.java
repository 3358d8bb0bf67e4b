// Stand-in for the Android support library's NestedScrollingChild; View already has its methods.
package android.support.v4.view;

/**
 * Unlike the library's, declares no methods.
 */
public interface NestedScrollingChild {
}
