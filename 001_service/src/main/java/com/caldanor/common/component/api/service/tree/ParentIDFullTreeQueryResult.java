/*
 * Extends the query result with one extra string, the selected row id, held in a field with a
 * plain getter and setter.
 */
package com.caldanor.common.component.api.service.tree;

import com.caldanor.edp.bff.api.manager.QueryResult;

public class ParentIDFullTreeQueryResult extends QueryResult {
    public String getSelectedRowId() {
        return selectedRowId;
    }

    public void setSelectedRowId(String value) {
        selectedRowId = value;
    }

    private String selectedRowId;

}
