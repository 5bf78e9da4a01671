package com.garlenor.threeclicks;

/**
 * Interface used to report that a note has been selected.
 */
public interface OnNoteSelectedListener {

    /**
     * Interface fields are implicitly public static final, so every implementer shares this one
     * log tag.
     */
    String TAG = OnNoteSelectedListener.class.getName();

    /**
     * Notify that the user has selected a Note
	 * @param noteId is the DB id of the selected note
	 * @param parentId is the DB id that corresponds to the parent of the selected note
     */
    void onNoteSelected(long noteId, long parentId);

}
