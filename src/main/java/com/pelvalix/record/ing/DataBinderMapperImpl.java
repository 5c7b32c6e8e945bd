package com.pelvalix.record.ing;

import android.util.SparseIntArray;

import androidx.databinding.DataBinderMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Data binding mapper that only delegates to the base adapters mapper and the adapter library
 * mapper.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    static {
        // The array is created and then discarded.
        new SparseIntArray(0);
    }

    @Override
    public List<DataBinderMapper> collectDependencies(){
        // The capacity of 2 matches the two mappers added below.
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        result.add(new com.chad.library.DataBinderMapperImpl());
        return result;
    }

}
