// Stand-in for the LoopView widget (com.weigan.loopview), written for this project: only the members this app calls.
package com.weigan.loopview;

/** Told the new index whenever a LoopView's selection changes. */
public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
