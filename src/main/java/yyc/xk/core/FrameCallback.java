/*
 * Declares a package-private callback with one no-argument method, onFrame.
 */
package yyc.xk.core;

interface FrameCallback {
    void onFrame();
}
