/*
 * Stand-in for the Facebook SDK's CallbackManager: the activity hands it the results of the screens the
 * SDK started, and it passes each to the handler registered for that request code.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** True when a handler took the result. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
