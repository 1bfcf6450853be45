// Stand-in for the host platform's type of the same name, so that 001_service compiles; the platform supplies the real one at run time.
package com.caldanor.edp.bef.api.lcp;

/**
 * A business entity's standard lifecycle processor.
 */
public interface IStandardLcp {
}
