/*
 * Callback that takes two values of independent generic types.
 */
package net.alvolia.meetyou.utils;

public interface TiDoubleCallback<T,K> {
    void process(T a, K b);
}
