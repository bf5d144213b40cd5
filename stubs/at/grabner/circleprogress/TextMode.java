/*
 * Stand-in for at.grabner.circleprogress.TextMode (Circle-Progress-View library, not served):
 * what CircleProgressView writes in its centre. Without a mode it writes its text, if any.
 */
package at.grabner.circleprogress;

/**
 * The library's TextMode also has TEXT and PERCENT; only VALUE exists here.
 */
public enum TextMode {
    /**
     * The current value, rounded.
     */
    VALUE
}
