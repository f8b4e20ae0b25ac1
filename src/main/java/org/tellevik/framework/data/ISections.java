/*
 * Read access to unsectioned data, each section's data, and each section's error.
 */
package org.tellevik.framework.data;

import java.util.List;

public interface ISections {

    public List<?> getNoSectionData();

    public List<?> getSectionData(int section);

    public Object getSectionError(int section);
}
