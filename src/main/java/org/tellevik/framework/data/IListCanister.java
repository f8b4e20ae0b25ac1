/*
 * Empty sub-interface of ICanister, marked deprecated, that adds no members.
 */
package org.tellevik.framework.data;

@Deprecated
public interface IListCanister extends ICanister {
}
