/*
 * Guice module that creates a metric registry, publishes it through JMX and to the log every 30
 * seconds, binds it for injection and installs the instrumentation module that records metrics for
 * annotated methods.
 */
package org.norlalia.echo.metrics;

import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Slf4jReporter;
import com.google.inject.AbstractModule;
import com.palominolabs.metrics.guice.MetricsInstrumentationModule;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsModule extends AbstractModule {
	
	private static final Logger logger = LoggerFactory.getLogger(MetricsModule.class);
	
	private MetricRegistry registry;
	private JmxReporter jmxReporter;
	private Slf4jReporter slf4jReporter;

	@Override
	protected void configure() {
		logger.debug("configure()");
		// create the metric registry
		registry = new MetricRegistry();
		// create the JMX reporter
		jmxReporter = JmxReporter.forRegistry(registry).build();
		// Each configure call builds a fresh registry and starts new reporters; the registry is
		// created first because both reporters and the binding take it.
		jmxReporter.start();
		// create the Slf4j reporter
		slf4jReporter = Slf4jReporter.forRegistry(registry).build();
		slf4jReporter.start(30, TimeUnit.SECONDS);
		logger.info("binding metric registry...");
		// Binding this exact instance lets injected code record into the same registry that the
		// reporters and the instrumentation module read.
		bind(MetricRegistry.class).toInstance(registry);
		logger.info("installing metrics module...");
		install(new MetricsInstrumentationModule(registry));
	}

}
