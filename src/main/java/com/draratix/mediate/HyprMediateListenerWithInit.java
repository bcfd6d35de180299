package com.draratix.mediate;

/**
 * A listener that also hears when HyprMediate.initialize has finished.
 */
public interface HyprMediateListenerWithInit extends HyprMediateListener {

    void hyprMediateInitializationComplete();
}
