package com.lannora.dictroid.entry;

import android.net.Uri;

import com.lannora.dictroid.manager.DictContainer;

/**
 * An entry that can step to neighbouring entries of its dictionary. getNext and getPrevious return
 * null at either end of the chain.
 */
public interface ChainedEntry extends Entry {

    /**
     * @return the dictionary containing the entry
     */
    public DictContainer getDictionary();

    /**
     * @return the id to chain entries
     */
    public long getId();

    /**
     * @return a Uri to this entry
     */
    public Uri getUri();

    /**
     * @return the next entry in the Entry chain, or null
     */
    public ChainedEntry getNext();

    /**
     * @return the previous entry in the Entry chain, or null
     */
    public ChainedEntry getPrevious();

}
