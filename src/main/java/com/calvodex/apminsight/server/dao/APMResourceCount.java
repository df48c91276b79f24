/*
 * Keeps per-category resource counts and lets several such tallies be merged, where each category
 * maps to either an OS-split count or a single count. populateFromOsWiseResultSet loads rows from
 * a JDBC ResultSet into OS-wise entries through getOsWiseCountOfCategory. combineResourceCount
 * folds another instance's categories into this one by calling each entry's combine. SimpleCount
 * and OSWiseCount both implement CountData, and combine only adds when both sides are the same
 * kind. Instances hold a plain HashMap with no locking.
 */
package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public class APMResourceCount  {

    /**
     * Maps each category name to its count. A category holds one CountData at a time, and asking
     * for it as the other kind replaces it with a fresh zeroed entry.
     */
    private final Map<String, CountData> categoryVsCount = new HashMap<>();

    private static final String LINUX = "LINUX";
    private static final String WINDOWS = "WINDOWS";
    private static final String TOTAL = "TOTAL";
    private static final String CATEGORY = "CATEGORY";
    private static final String OS = "OS";
    private static final String COUNT = "COUNT";

    private CountData getCountDataOfCategory(String categoryName){
        if(StringUtils.isEmptyString(categoryName)){
            return null;
        }
        return categoryVsCount.get(categoryName);
    }

    private void setCountOfCategory(String categoryName, CountData countData){
        if(!StringUtils.isEmptyString(categoryName) && countData != null){
            categoryVsCount.put(categoryName, countData);
        }
    }

    /**
     * Returns the stored OSWiseCount so callers can update it in place. A null or empty name
     * yields a new object that is not stored, so writes to it are lost. If there is no entry, or
     * the entry is the other kind, it is replaced by a new zeroed OSWiseCount.
     */
    public OSWiseCount getOsWiseCountOfCategory(String categoryName){
        if(StringUtils.isEmptyString(categoryName)){
            return new OSWiseCount();
        }
        CountData existing = categoryVsCount.get(categoryName);
        if(existing instanceof OSWiseCount){
            return (OSWiseCount) existing;
        }
        OSWiseCount osWiseCount =  new OSWiseCount();
        categoryVsCount.put(categoryName, osWiseCount);
        return osWiseCount;
    }

    /**
     * Follows the same lookup-or-create rule as getOsWiseCountOfCategory, but for SimpleCount.
     */
    public SimpleCount getSimpleCountOfCategory(String categoryName){
        if(StringUtils.isEmptyString(categoryName)){
            return new SimpleCount();
        }
        CountData existing = categoryVsCount.get(categoryName);
        if(existing instanceof SimpleCount){
            return (SimpleCount) existing;
        }
        SimpleCount simpleCount =  new SimpleCount();
        categoryVsCount.put(categoryName, simpleCount);
        return simpleCount;
    }


    /**
     * Returns the live key view of the map, which combineResourceCount iterates on the other
     * instance.
     */
    private Set<String> getCategories(){
        return categoryVsCount.keySet();
    }

    /**
     * Assuming that unlike category, its type will not change.
     */
    public void combineResourceCount(APMResourceCount resourceCount){
        if(resourceCount != null){
            for(String category : resourceCount.getCategories()){
                if(StringUtils.isEmptyString(category)){
                    continue;
                }
                CountData incoming = resourceCount.getCountDataOfCategory(category);
                if(incoming == null){
                    continue;
                }
                // A missing category gets an empty entry of the incoming kind, so combine adds
                // onto zero. An existing entry of the other kind is kept, and its combine ignores
                // the incoming data.
                CountData currentCountData = getCountDataOfCategory(category);
                if(currentCountData == null){
                    if(incoming instanceof OSWiseCount){
                        currentCountData = new OSWiseCount();
                        setCountOfCategory(category, currentCountData);
                    }
                    else if(incoming instanceof SimpleCount){
                        currentCountData = new SimpleCount();
                        setCountOfCategory(category, currentCountData);
                    }
                }
                currentCountData.combine(incoming);
            }
        }
    }


    /**
     * Reads the CATEGORY, OS and COUNT columns of each row. Counts are set, not added, so two rows
     * for the same category and OS leave the later count. A row whose OS is neither LINUX nor
     * WINDOWS (case ignored) still creates the category with zero counts and still records it in
     * uniqueAgentTypes, which must be non-null and mutable.
     */
    public void populateFromOsWiseResultSet(ResultSet resultSet, Set<String> uniqueAgentTypes) throws Exception {
        try {
            while (resultSet.next()) {
                String categoryName = resultSet.getString(CATEGORY);
                String os = resultSet.getString(OS);
                int count = resultSet.getInt(COUNT);
                // A null or empty category is stored under UNKNOWN so the row's count is still
                // kept.
                if (StringUtils.isEmptyString(categoryName)) {
                    categoryName = "UNKNOWN";
                }

                OSWiseCount osWiseCount = APMResourceCount.this.getOsWiseCountOfCategory(categoryName);
                if(LINUX.equalsIgnoreCase(os)){
                    osWiseCount.setCount(LINUX, count);
                }
                else if(WINDOWS.equalsIgnoreCase(os)){
                    osWiseCount.setCount(WINDOWS, count);
                }
                uniqueAgentTypes.add(categoryName);
            }
        }
        catch (Exception e){
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while populating osWiseResourceCount of ResultSet", e);
            throw e;
        }
    }



    public static interface CountData{
        int getTotalCount();
        void combine(CountData countData);
    }

    /**
     * A single non-negative counter whose total is the count itself.
     */
    public static class SimpleCount implements CountData{

        private int count = 0;

        public int getCount() {
            return count;
        }

        /**
         * A negative value is ignored and the old count is kept.
         */
        public void setCount(int count) {
            if(count>=0){
                this.count = count;
            }
        }

        /**
         * Only positive amounts are added; zero or a negative amount leaves the count unchanged.
         */
        public void addCount(int count){
            if(count>0){
                this.count = this.count + count;
            }
        }

        public int getTotalCount() {
            return count;
        }

        public void combine(CountData simpleCount){
            if(simpleCount instanceof SimpleCount) {
                this.count = this.count + ((SimpleCount) simpleCount).count;
            }
        }
    }

    /**
     * Slot 0 holds Linux, slot 1 Windows and slot 2 their sum, which updateTotal keeps current
     * after each accepted setCount. Example: setCount(LINUX, 4) then setCount(WINDOWS, 6) gives a
     * total of 10.
     */
    public static class OSWiseCount implements CountData{
        private static final int LINUX_INDEX = 0;
        private static final int WINDOWS_INDEX = 1;
        private static final int TOTAL_INDEX = 2;


        private final int [] osWiseCount = new int[3];

        public int getTotalCount() {
            return osWiseCount[TOTAL_INDEX];
        }

        public void setCount(String os, int count) {
            if (!StringUtils.isEmptyString(os)) {
                if (os.equalsIgnoreCase(LINUX)) {
                    if (count >= 0) {
                        osWiseCount[LINUX_INDEX] = count;
                        updateTotal();
                    }
                } else if (os.equalsIgnoreCase(WINDOWS)) {
                    if (count >= 0) {
                        osWiseCount[WINDOWS_INDEX] = count;
                        updateTotal();
                    }
                }
            }
        }

        /**
         * Also answers TOTAL; any other or empty OS name returns 0.
         */
        public int getCount(String os) {
            if(!StringUtils.isEmptyString(os)){
                if(os.equalsIgnoreCase(LINUX)){
                    return osWiseCount[LINUX_INDEX];
                } else if (os.equalsIgnoreCase(WINDOWS)){
                    return osWiseCount[WINDOWS_INDEX];
                } else if(os.equalsIgnoreCase(TOTAL)){
                    return osWiseCount[TOTAL_INDEX];
                }
            }
            return 0;
        }

        /**
         * Adds the other object's Linux and Windows counts through setCount, which recomputes the
         * total. A sum that overflows to a negative int is dropped by setCount's guard, keeping
         * the old value.
         */
        private void updateCount(OSWiseCount count){
            setCount(LINUX, getCount(LINUX)+count.getCount(LINUX));
            setCount(WINDOWS, getCount(WINDOWS)+count.getCount(WINDOWS));
        }
        private void updateTotal(){
            osWiseCount[TOTAL_INDEX] = osWiseCount[LINUX_INDEX] + osWiseCount[WINDOWS_INDEX];
        }

        public void combine(CountData osWiseCount){
            if(osWiseCount instanceof  OSWiseCount){
                updateCount((OSWiseCount) osWiseCount);
            }
        }
    }
}
