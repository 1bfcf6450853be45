/*
 * Checks by reflection the RPC contract of the draft callback service: the application and service
 * names on the interface and the names its delete(String, String) parameters are sent under.
 */
package com.caldanor.common.component.api.service;

import static org.junit.Assert.assertEquals;

import com.caldanor.common.component.api.service.draft.service.ITaskDraftCallBackService;

import io.iec.edp.caf.rpc.api.annotation.GspServiceBundle;
import io.iec.edp.caf.rpc.api.annotation.RpcParam;

import java.lang.reflect.Method;

import org.junit.Test;

public class ContractsTest {

	@Test
	public void draftCallBackIsExposedWithTheNamesRemoteCallersSend() throws Exception {
		GspServiceBundle bundle = ITaskDraftCallBackService.class.getAnnotation(GspServiceBundle.class);
		assertEquals("runtime", bundle.applicationName());
		assertEquals("ITaskDraftCallBackService", bundle.serviceName());
		Method delete = ITaskDraftCallBackService.class.getMethod("delete", String.class, String.class);
		// Index [0] assumes RpcParam is each parameter's first annotation; another one placed
		// first would make the cast throw.
		assertEquals("beId", ((RpcParam) delete.getParameterAnnotations()[0][0]).paramName());
		assertEquals("id", ((RpcParam) delete.getParameterAnnotations()[1][0]).paramName());
	}
}
