// Stand-in for the host platform's type of the same name, so that 001_service compiles; the platform supplies the real one at run time.
package com.caldanor.edp.common.commonudt.billstate.entity;

/**
 * A bill's state.
 */
public enum BillStateEnum {
}
