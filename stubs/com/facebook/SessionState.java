/* Stand-in for the Facebook SDK's session states. */
package com.facebook;

/**
 * The real enum also has OPENING and closed states.
 */
public enum SessionState {
    CREATED,
    OPENED,
}
