/*
 * Two lock form modes, Set and Change, with no other state.
 */
package app.spirit.ui.screens.conversation;

public enum ChatLockForm {
    Set,
    Change;
}
