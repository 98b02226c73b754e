/*
 * Orders files newest first: times 200 and 100 put the 200 file first. Missing files report 0 and
 * so come last.
 */
package app.bridge;

import java.io.File;
import java.util.Comparator;

public final class ModifiedTimeComparator implements Comparator<File> {
    @Override
    public final int compare(File first, File second) {
        return Long.compare(second.lastModified(), first.lastModified());
    }
}
