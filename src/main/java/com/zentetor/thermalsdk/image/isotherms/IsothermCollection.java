/*
 * Package-private collection type for Isotherm objects. It is backed by a private final ArrayList
 * created with each instance, and it declares add, remove, contains, get by position, clear and
 * size.
 */
package com.zentetor.thermalsdk.image.isotherms;

import java.util.ArrayList;
import java.util.List;

class IsothermCollection {
    private final List<Isotherm> mIsothermList = new ArrayList<Isotherm>();

    void add(Isotherm isotherm) {

    }


    void clear() {

    }


    boolean contains(Isotherm isotherm) {
        return false;
    }

    Isotherm get(int position) {
        return null;
    }

    void remove(Isotherm isotherm) {

    }

    int size() {
        return 0;
    }
}
