/*
 * Stand-in for the ShortcutBadger library (me.leolin:ShortcutBadger) at its old API, where a badger
 * extends the ShortcutBadger class (TCTHomeBadger does); the versions served (1.1.x) have another
 * API. A small working replacement. Called members only.
 */
package me.leolin.shortcutbadger;

/**
 * The badge could not be set.
 */
public class ShortcutBadgeException extends Exception {
    public ShortcutBadgeException(String message) {
        super(message);
    }
}
