/*
 * Stand-in for at.grabner.circleprogress.AnimationState (Circle-Progress-View library, not served):
 * whether CircleProgressView is running a value animation.
 */
package at.grabner.circleprogress;

/**
 * Lacks the library's spinning states.
 */
public enum AnimationState {
    IDLE,
    ANIMATING
}
