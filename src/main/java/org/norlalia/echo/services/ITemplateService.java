/*
 * Registers a template under a namespace and processes one by namespace and key, each returning
 * its string result as a future.
 */
package org.norlalia.echo.services;

import com.google.common.util.concurrent.ListenableFuture;

import org.norlalia.echo.protos.Protos;

public interface ITemplateService {
    ListenableFuture<String> register(String namespace, Protos.Template template);
    ListenableFuture<String> process(String namespace, String key);
}
