package com.syvolia.callback;

import androidx.annotation.Nullable;

/**
 * Answer of a background request: the text it returned, or its error message.
 */
public interface StringCallback {
    void onSuccess(@Nullable String result);

    void onFailure(String error);
}
