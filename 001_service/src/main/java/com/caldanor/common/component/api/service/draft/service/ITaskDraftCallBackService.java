/*
 * Declares an RPC service contract, registered under the runtime application, whose single delete
 * call takes the beId and id values as named RPC parameters.
 */
package com.caldanor.common.component.api.service.draft.service;

import io.iec.edp.caf.rpc.api.annotation.GspServiceBundle;
import io.iec.edp.caf.rpc.api.annotation.RpcParam;

@GspServiceBundle(applicationName = "runtime", serviceUnitName = "", serviceName = "ITaskDraftCallBackService")
public interface ITaskDraftCallBackService {
	void delete(@RpcParam(paramName = "beId") String beId,
			@RpcParam(paramName = "id") String id);
}
