// Stand-in for the Magnet ad SDK's BadImplementationException (the Magnet SDK is not served
// here): thrown by MagnetNativeViewBinder.Builder.build for an unusable binding.
package com.magnetadservices.sdk;

public class BadImplementationException extends Exception {

    public BadImplementationException(String message) {
        super(message);
    }
}
