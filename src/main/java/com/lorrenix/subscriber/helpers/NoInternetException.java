/*
 * IOException raised to signal that there is no Internet connection, with a fixed message.
 */
package com.lorrenix.subscriber.helpers;

import java.io.IOException;

public class NoInternetException extends IOException {

    public NoInternetException() {
        super("No Internet connection");
    }
}
