/*
 * Orders files by last-modified time, newest first, and treats equal times as equal.
 */
package app.util;

import java.io.File;
import java.util.Comparator;

public class NewestFirstComparator implements Comparator<File> {
    @Override
    public int compare(File lhs, File rhs) {
        if (lhs.lastModified() > rhs.lastModified()) {
            return -1;
        }
        return lhs.lastModified() == rhs.lastModified() ? 0 : 1;
    }
}
