// Stand-in for the Google Drive Android API's MetadataBuffer (see Drive): the listed files.
package com.google.android.gms.drive;

import java.util.Iterator;
import java.util.List;

public class MetadataBuffer {
    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Iterator<Metadata> iterator() {
        return items.iterator();
    }
}
