/*
 * Reorders a list of Folder objects in place by title, item count or last-modified time, ascending
 * or descending. The public sort method maps one of six integer codes to a package-level helper.
 * Each helper calls Collections.sort with its own comparator and returns the same list it
 * received. No copy is made, so any other reference to that list sees the new order.
 */
package com.dalsanex.hideitprokey.objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FolderUtil {

    /**
     * These are the codes sort accepts. Any other value leaves the list in its current order.
     */
    public static final int SORT_NAME_ASC=0;
    public static final int SORT_NAME_DESC=1;
    public static final int SORT_COUNT_ASC =2;
    public static final int SORT_COUNT_DESC =3;
    public static final int SORT_DATE_ASC =4;
    public static final int SORT_DATE_DESC =5;



    static ArrayList<Folder> sortFileByCountDesc(ArrayList<Folder> files)
    {
        Collections.sort(files,new Comparator<Folder>() {
            @Override
            public int compare(Folder ob1, Folder ob2) {
                // Returns -1 when ob1 has the larger count, so bigger counts come first. For
                // example, counts 3 and 7 give 1, which places 7 before 3. Equal counts return 0
                // and, because Collections.sort is stable, keep their prior relative order.
                return ob1.count > ob2.count ? -1 : (ob1.count < ob2.count ) ? 1:0 ;
            }
        });
        return files;
    }

    static ArrayList<Folder> sortFileByCountAsc(ArrayList<Folder> files)
    {
        Collections.sort(files,new Comparator<Folder>() {
            @Override
            public int compare(Folder ob1, Folder ob2) {
                return ob1.count < ob2.count ? -1 : (ob1.count> ob2.count) ? 1:0 ;
            }
        });
        return files;
    }


    static ArrayList<Folder> sortFileByDateAsc(ArrayList<Folder> files)
    {
        // Oldest first.
        Collections.sort(files,new Comparator<Folder>() {
            @Override
            public int compare(Folder ob1, Folder ob2) {
                // Compares the two values directly rather than subtracting them, so no difference
                // is computed that could overflow.
                return ob1.lastModified < ob2.lastModified ? -1 : (ob1.lastModified > ob2.lastModified) ? 1:0 ;
            }
        });
        return files;
    }

    static ArrayList<Folder> sortFileByDateDesc(ArrayList<Folder> files)
    {
        Collections.sort(files,new Comparator<Folder>() {
            @Override
            public int compare(Folder ob1, Folder ob2) {
                return ob1.lastModified > ob2.lastModified ? -1 : (ob1.lastModified < ob2.lastModified) ? 1:0 ;
            }
        });
        return files;
    }


    static ArrayList<Folder> sortFileByNameDesc(   ArrayList<Folder> file)
    {
        Collections.sort(file, new Comparator<Folder>() {

            @Override
            public int compare(Folder ob1, Folder ob2) {
                // Inverts the sign of the case-insensitive comparison, so "beta" sorts before
                // "Alpha". Titles that differ only in case compare equal and keep their existing
                // order.
                return ob1.title.compareToIgnoreCase(ob2.title)<0 ? 1 : ob1.title.compareToIgnoreCase(ob2.title)>0 ? -1:0 ;
            }
        });

        return file;
    }

    static ArrayList<Folder> sortFileByNameAsc(   ArrayList<Folder> file)
    {
        Collections.sort(file, new Comparator<Folder>() {

            @Override
            public int compare(Folder ob1, Folder ob2) {
                // Case is ignored, so "apple" and "Apple" tie and "apple" still sorts before
                // "Banana".
                return ob1.title.compareToIgnoreCase(ob2.title)<0 ? -1 : ob1.title.compareToIgnoreCase(ob2.title)>0 ? 1:0 ;
            }
        });

        return file;
    }



    public static ArrayList<Folder> sort(ArrayList<Folder> folders, int sortOrder) {

        // Starts as the input list, so an unmatched sortOrder returns it untouched. Every helper
        // returns this same list object, now reordered.
        ArrayList<Folder> f = folders;

        switch (sortOrder)
        {
            case SORT_DATE_ASC:
                f=sortFileByDateAsc(folders);
                break;
            case SORT_DATE_DESC:
                f=sortFileByDateDesc(folders);
                break;

            case SORT_NAME_ASC:
                f=sortFileByNameAsc(folders);
                break;
            case SORT_NAME_DESC:
                f=sortFileByNameDesc(folders);
                break;

            case SORT_COUNT_DESC:
                f=sortFileByCountDesc(folders);
                break;
            case SORT_COUNT_ASC:
                f=sortFileByCountAsc(folders);
                break;

        }
        return f;
    }
}
