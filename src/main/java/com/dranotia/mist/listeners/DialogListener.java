package com.dranotia.mist.listeners;

/**
 * Implemented by the activity that hosts a dialog. The tag names the event, and the object's type
 * depends on the tag.
 */
public interface DialogListener {
    void performDialogAction(String tag, Object object);
}
