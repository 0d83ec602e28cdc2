/* Stand-in for the Huawei HMS audio editor SDK (com.huawei.hms.audioeditor), which no registry serves:
   a column (category) of the materials catalogue. getChildren() is null when it has no sub-columns. */
package com.huawei.hms.audioeditor.sdk.materials.bean;

import java.util.List;

public class MaterialsCutColumn {
    private final String columnId;
    private final String columnName;
    private final List<MaterialsCutColumn> children;

    public MaterialsCutColumn(String columnId, String columnName, List<MaterialsCutColumn> children) {
        this.columnId = columnId;
        this.columnName = columnName;
        this.children = children;
    }

    public String getColumnId() {
        return columnId;
    }

    public String getColumnName() {
        return columnName;
    }

    public List<MaterialsCutColumn> getChildren() {
        return children;
    }
}
