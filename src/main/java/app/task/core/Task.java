/*
 * Empty abstract base whose only content is the TResult type parameter its subclasses carry.
 */
package app.task.core;

public abstract class Task<TResult> {

}
