/*
 * Single no-argument callback that implementers receive through routeChanged.
 */
package no.fenvavex.android.bikecomputer;

public interface RouteListener {
    void routeChanged();
}
