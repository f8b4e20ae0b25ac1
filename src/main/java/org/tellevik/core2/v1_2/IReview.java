/*
 * Declares an empty sub-interface of IDataRoot that adds no members of its own.
 */
package org.tellevik.core2.v1_2;

import org.tellevik.core2.IDataRoot;

public interface IReview extends IDataRoot {

}
