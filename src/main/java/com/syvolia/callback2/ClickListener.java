package com.syvolia.callback2;

/**
 * Told when a click animation has finished and the click should take effect.
 */
public interface ClickListener {
    void onClick();
}
