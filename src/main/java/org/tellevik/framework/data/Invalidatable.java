/*
 * Marks an object invalid with a bundle and reports whether it is invalid.
 */
package org.tellevik.framework.data;

import android.os.Bundle;

public interface Invalidatable {
    boolean isInvalidated();
    public void invalidate(Bundle bundle);
}
