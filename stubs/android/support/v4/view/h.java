// Stand-in for the Android support library's nested-scrolling-child interface (obfuscated as h); View already has its methods.
package android.support.v4.view;

public interface h {
}
