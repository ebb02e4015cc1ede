package com.quickblox.core.helper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Stand-in for the QuickBlox SDK class of this name, over the in-memory backend (QBBackend).
 */
public class StringifyArrayList<E> extends ArrayList<E> {
    @SafeVarargs
    public final void add(E... items) {
        Collections.addAll(this, items);
    }
}
