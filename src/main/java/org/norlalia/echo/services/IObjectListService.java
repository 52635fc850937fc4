/*
 * Declares an interface with no methods, so any class can implement it.
 */
package org.norlalia.echo.services;

public interface IObjectListService {
}
