/*
 * Looks up cached data by key, and AMemCacheTanker treats a null result as a cache miss.
 */
package org.tellevik.framework.tanker.base.cache;

import org.tellevik.core2.IDataRoot;

public interface ICache {
	IDataRoot getData(String key);
}
