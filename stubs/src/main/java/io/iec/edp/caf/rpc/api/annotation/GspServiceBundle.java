// Stand-in for the host platform's type of the same name, so that 001_service compiles; the platform supplies the real one at run time.
package io.iec.edp.caf.rpc.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an interface as a service exposed over RPC.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GspServiceBundle {
	String applicationName();

	String serviceUnitName();

	String serviceName();
}
