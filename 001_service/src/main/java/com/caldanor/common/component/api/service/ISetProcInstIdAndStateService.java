package com.caldanor.common.component.api.service;

import com.caldanor.edp.common.commonudt.billstate.entity.BillStateEnum;

import java.util.List;

/**
 * Sets the process instance ID and bill state on a bill, either a single bill or the child bills
 * under a parent.
 */
public interface ISetProcInstIdAndStateService {

	/**
	 * Deprecated in favour of setStatus, which takes the state as a BillStateEnum instead of a
	 * free-form string.
	 */
	@Deprecated
	void SetState(String billId,
			String buBillCode,
			String procInstId,String state);

	/**
	 * 统一单据状态的设置
	 * @param billId 单据ID
	 * @param buBillCode 单据编号
	 * @param processInstId 流程实例ID
	 * @param state 单据状态枚举
	 */
	void setStatus(String billId,
			String buBillCode,
			String processInstId,BillStateEnum state);

	/**
	 * 统一子单据状态的设置
	 * @param parentBuBillCode 父单据编号
	 * @param childBillTypes 子单据编码列表
	 * @param childBillIds 子单据id列表
	 * @param parentBillId 父单据ID
	 * @param state 单据状态枚举。
	 */
	void setchildStatus(String parentBuBillCode,
			List<String> childBillTypes,
			List<String> childBillIds,
			String parentBillId,BillStateEnum state);
}
