/*
 * Holds a fixed catalogue of icon drawables keyed 0 to 70, built lazily into the shared map
 * Utility.cache2. getDrawableRes resolves a stored key to its drawable, and getPageImages returns
 * one page of decoded thumbnails. Both call ensureIconMap first, so the map exists before either
 * reads it. The thumbnails are decoded once into Utility.lookupList and reused by later calls,
 * including calls with a different Context.
 */
package com.norvezo.tasknotes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class IconEntry {
    public int drawableRes;
    /**
     * Equals the entry's map key and is handed on to the thumbnail, so a chosen picture maps back
     * to its key.
     */
    public int index;
    public IconEntry(int drawableRes, int index) {
        this.drawableRes = drawableRes;
        this.index = index;
    }

    /**
     * Keys run from 0 to 70 with no gaps. Iterating a LinkedHashMap follows insertion order, so
     * getPageImages lists the thumbnails in key order.
     */
    private static LinkedHashMap buildIconMap(){
        LinkedHashMap hashMap=new LinkedHashMap();
        hashMap.put(0, new IconEntry(R.drawable.cat1, 0));
        hashMap.put(1, new IconEntry(R.drawable.cat2, 1));
        hashMap.put(2, new IconEntry(R.drawable.cat3, 2));
        hashMap.put(3, new IconEntry(R.drawable.cat4, 3));
        hashMap.put(4, new IconEntry(R.drawable.cat5, 4));
        hashMap.put(5, new IconEntry(R.drawable.cat6, 5));
        hashMap.put(6, new IconEntry(R.drawable.cat7, 6));
        hashMap.put(7, new IconEntry(R.drawable.cat8, 7));
        hashMap.put(8, new IconEntry(R.drawable.cat9, 8));
        hashMap.put(9, new IconEntry(R.drawable.cat10, 9));
        hashMap.put(10, new IconEntry(R.drawable.dog1, 10));
        hashMap.put(11, new IconEntry(R.drawable.dog2, 11));
        hashMap.put(12, new IconEntry(R.drawable.dog3, 12));
        hashMap.put(13, new IconEntry(R.drawable.dog4, 13));
        hashMap.put(14, new IconEntry(R.drawable.dog5, 14));
        hashMap.put(15, new IconEntry(R.drawable.dog6, 15));
        hashMap.put(16, new IconEntry(R.drawable.dog7, 16));
        hashMap.put(17, new IconEntry(R.drawable.dog8, 17));
        hashMap.put(18, new IconEntry(R.drawable.dog9, 18));
        hashMap.put(19, new IconEntry(R.drawable.dog10, 19));
        hashMap.put(20, new IconEntry(R.drawable.frog1, 20));
        hashMap.put(21, new IconEntry(R.drawable.frog2, 21));
        hashMap.put(22, new IconEntry(R.drawable.frog3, 22));
        hashMap.put(23, new IconEntry(R.drawable.frog4, 23));
        hashMap.put(24, new IconEntry(R.drawable.frog5, 24));
        hashMap.put(25, new IconEntry(R.drawable.frog6, 25));
        hashMap.put(26, new IconEntry(R.drawable.frog7, 26));
        hashMap.put(27, new IconEntry(R.drawable.frog8, 27));
        hashMap.put(28, new IconEntry(R.drawable.frog9, 28));
        hashMap.put(29, new IconEntry(R.drawable.frog10, 29));
        hashMap.put(30, new IconEntry(R.drawable.snake1, 30));
        hashMap.put(31, new IconEntry(R.drawable.snake2, 31));
        hashMap.put(32, new IconEntry(R.drawable.snake3, 32));
        hashMap.put(33, new IconEntry(R.drawable.snake4, 33));
        hashMap.put(34, new IconEntry(R.drawable.snake5, 34));
        hashMap.put(35, new IconEntry(R.drawable.snake6, 35));
        hashMap.put(36, new IconEntry(R.drawable.snake7, 36));
        hashMap.put(37, new IconEntry(R.drawable.snake8, 37));
        hashMap.put(38, new IconEntry(R.drawable.snake9, 38));
        hashMap.put(39, new IconEntry(R.drawable.snake10, 39));
        hashMap.put(40, new IconEntry(R.drawable.whale1, 40));
        hashMap.put(41, new IconEntry(R.drawable.whale2, 41));
        hashMap.put(42, new IconEntry(R.drawable.whale3, 42));
        hashMap.put(43, new IconEntry(R.drawable.whale4, 43));
        hashMap.put(44, new IconEntry(R.drawable.whale5, 44));
        hashMap.put(45, new IconEntry(R.drawable.whale6, 45));
        hashMap.put(46, new IconEntry(R.drawable.whale7, 46));
        hashMap.put(47, new IconEntry(R.drawable.whale8, 47));
        hashMap.put(48, new IconEntry(R.drawable.whale9, 48));
        hashMap.put(49, new IconEntry(R.drawable.whale10, 49));
        hashMap.put(50, new IconEntry(R.drawable.cat11, 50));
        hashMap.put(51, new IconEntry(R.drawable.cat12, 51));
        hashMap.put(52, new IconEntry(R.drawable.cat13, 52));
        hashMap.put(53, new IconEntry(R.drawable.cat14, 53));
        hashMap.put(54, new IconEntry(R.drawable.cat15, 54));
        hashMap.put(55, new IconEntry(R.drawable.dog11, 55));
        hashMap.put(56, new IconEntry(R.drawable.dog12, 56));
        hashMap.put(57, new IconEntry(R.drawable.dog13, 57));
        hashMap.put(58, new IconEntry(R.drawable.dog14, 58));
        hashMap.put(59, new IconEntry(R.drawable.dog15, 59));
        hashMap.put(60, new IconEntry(R.drawable.frog11, 60));
        hashMap.put(61, new IconEntry(R.drawable.frog12, 61));
        hashMap.put(62, new IconEntry(R.drawable.frog13, 62));
        hashMap.put(63, new IconEntry(R.drawable.frog14, 63));
        hashMap.put(64, new IconEntry(R.drawable.frog15, 64));
        hashMap.put(65, new IconEntry(R.drawable.snake11, 65));
        hashMap.put(66, new IconEntry(R.drawable.snake12, 66));
        hashMap.put(67, new IconEntry(R.drawable.snake13, 67));
        hashMap.put(68, new IconEntry(R.drawable.icon_gear, 68));
        hashMap.put(69, new IconEntry(R.drawable.bird, 69));
        hashMap.put(70, new IconEntry(R.drawable.fox, 70));
        return hashMap;
    }

    /**
     * The int key is boxed to match the map's Integer keys. Keys outside 0..70, such as -1 or 71,
     * fall back to the drawable of entry 0.
     */
    public static int getDrawableRes(int key){
        ensureIconMap();
        IconEntry iconEntry=(IconEntry)Utility.cache2.get(key);
        if (iconEntry==null)
            return ((IconEntry)Utility.cache2.get(0)).drawableRes;
        return iconEntry.drawableRes;
    }

    /**
     * Builds the map only while cache2 is null, so later calls reuse the shared instance; an
     * exception while building goes to Utility.handleException instead of propagating.
     */
    public static void ensureIconMap(){
        try{
            if (Utility.cache2==null)
                Utility.cache2=buildIconMap();
        }
        catch (Exception ex){
            Utility.handleException(ex);
        }
    }

    /**
     * Uses Utility.defaultTextSize as the page size. Example with a page size of 20: page 3 gives
     * start 60 and end 79, which is clamped to 70, so entries 60–70 (11 items) come back. start
     * must not exceed the list size; when it equals the size, the slice is empty.
     */
    public static ArrayList getPageImages(Context context, int page) {

        ensureIconMap();

        // The first call decodes every drawable and keeps all the bitmaps in lookupList; later
        // calls reuse them without decoding.
        if (Utility.lookupList==null) {
            Utility.lookupList = new ArrayList();
            Iterator iterator = Utility.cache2.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                IconEntry iconEntry = (IconEntry) entry.getValue();
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), iconEntry.drawableRes);
                // The third argument is false for every entry.
                ThumbnailItem imageItem = new ThumbnailItem(bitmap, iconEntry.index, false);
                Utility.lookupList.add(imageItem);
            }
        }

        int start=page*Utility.defaultTextSize;
        int i = (page * Utility.defaultTextSize) + Utility.defaultTextSize - 1;
        if (i >= Utility.lookupList.size())
            i = Utility.lookupList.size() - 1;
        // Copying the slice into a new ArrayList lets callers change the returned list without
        // touching the cached one; the bitmaps are still shared.
        ArrayList imageModels = new ArrayList(Utility.lookupList.subList(start, i + 1));
        return imageModels;
    }
}
