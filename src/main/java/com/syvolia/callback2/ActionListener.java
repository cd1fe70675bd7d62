package com.syvolia.callback2;

/**
 * Told when an animation starts and when it stops.
 */
public interface ActionListener {
    void onStart();

    void onStop();
}
