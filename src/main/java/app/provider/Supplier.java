/*
 * Supplies an object on demand through a single no-argument get method.
 */
package app.provider;

public interface Supplier
{
    Object get();
}
