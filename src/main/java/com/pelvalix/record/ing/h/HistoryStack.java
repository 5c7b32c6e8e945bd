/*
 * Undo/redo history made of a list and a cursor index that marks the current entry, with -1
 * meaning none. push drops everything after the cursor before appending, while add inserts right
 * after the cursor and keeps later entries. next and stepBack move the cursor, and removeAt shifts
 * it so it keeps pointing at the same entry. stepBack lowers the cursor without bounds checks, and
 * hasNeighbor reports whether a step either way stays in range.
 */
package com.pelvalix.record.ing.h;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class HistoryStack<T> {
    
    private List<T> items;
    private int index = -1;

    /**
     * Returns the internal list itself, so changes made through it alter the history.
     */
    public List<T> getItems() {
        return items;
    }

    public HistoryStack() {
        this.items = new ArrayList<>();
    }

    /**
     * Example: with items [A,B,C] and index 0 after two undos, push(D) removes C and then B,
     * giving [A,D] with index 1.
     */
    public void push(T item) {
        Log.i("StackUtil","current size :"+items.size()+"  add index :"+index);
        if (items.size()-1 >index) {
            for (int i = items.size()-1; i >index; i--) {
                items.remove(i);
            }
            Log.i("StackUtil","removed size :"+items.size());
        }
        items.add(item);
        index++;
    }

    /**
     * Puts item right after the current one and makes it current, keeping the redo branch; the
     * redo of a text sticker puts its rebuilt entry back this way.
     */
    public void add(T item) {
        items.add(index + 1, item);
        index++;
    }

    /**
     * Returns null when the cursor is -1 or otherwise outside the list.
     */
    public T current() {
        if (0 <= index && index < items.size()) {
            return items.get(index);
        }
        return null;
    }

    public boolean hasCurrent() {
        return index >= 0;
    }
    
    /**
     * With isPre true, any cursor of 0 or more counts as having a previous step, because undoing
     * entry 0 leaves index at -1; with false, a next entry exists only while index is below the
     * last position.
     */
    public boolean hasNeighbor(boolean isPre) {
        Log.i("StackUtil","hasPreOrNext :"+index +" size :"+items.size());
        if (isPre) {
            if (index < 0) {
                return false;
            }
        } else {
            if (index >= items.size() - 1) {
                return false;
            }
        }
        return true;
    }

    public void stepBack() {
        index--;
    }

    /**
     * Moves the cursor forward and returns the new current entry; at the end it clamps index to
     * the last position and returns null. If stepBack left index below -1, one call can still land
     * below 0, so the cursor is reset to -1.
     */
    public T next() {
        Log.i("StackUtil","nextStep :"+index +" size :"+items.size());
        if (index >= items.size() - 1) {
            index = items.size() - 1;
            return null;
        }
        index++;
        if (index >= 0) {
            return items.get(index);
        }
        index = -1;
        return null;
    }

    /**
     * Returns the entries from the current one back to index 0, newest first, for example [items2,
     * items1, items0] for index 2; with index 0 or lower it returns null and also sets the cursor
     * to -1.
     */
    public List<T> getBackList() {
        if (index <= 0) {
            index = -1;
            return null;
        }
        List<T> backList = new ArrayList<>();
        for (int i = index;i >=0;i--){
            backList.add(items.get(i));
        }
        return backList;
    }
    
    /**
     * index is decremented only when the removed item is the current one or lies before it.
     */
    public void removeAt(int index) {
        // Example: with the cursor at 2, removeAt(1) moves it to 1, the same entry, while
        // removeAt(3) leaves it at 2.
        Log.i("StackUtil","removeItemByIndex  :"+index +" size :"+items.size());
        if (index >= 0 && index < items.size()) {
            items.remove(index);
            if (index <= this.index) {
                this.index--;
            }
        }
    }
}
