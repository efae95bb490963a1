/*
 * A yes-or-no test telling whether a given object passes a filter.
 */
package base;

public interface Filter {
	boolean matchesFilter(Object obj);
}
