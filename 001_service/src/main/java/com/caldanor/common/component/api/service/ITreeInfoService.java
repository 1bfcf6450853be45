package com.caldanor.common.component.api.service;

import com.caldanor.edp.bef.api.lcp.IStandardLcp;
import com.caldanor.edp.cef.entity.entity.IEntityData;

/**
 * 设置树型结构业务字段Code和Name
 */
public interface ITreeInfoService {
    /**
     * 新增保存节点到同级下，同级设置中层代码为兄弟节点中层代码加1
     * @param  lcp 业务字段Code和Name所在的Lcp
     * @param  treeNodeResId 树节点元数据Id
     * @return the entity
     */
    IEntityData CreatePathSibling(IStandardLcp lcp, String treeNodeResId);

    /**
     * 新增保存节点到子层，子层设置中层代码为0
     * @param  lcp 业务字段Code和Name所在的Lcp
     * @param  treeNodeResId 树节点元数据Id
     * @return the entity
     */
    IEntityData CreatePathChildLayer(IStandardLcp lcp, String treeNodeResId);
    /**
     * 新增保存节点父级下的兄弟节点
     * @param  lcp 业务字段Code和Name所在的Lcp
     * @param  parentId 父节点Id
     * @return the entity
     */
    IEntityData CreateParentSibling(IStandardLcp lcp, String parentId);
    /**
     * 新增保存节点父级下的子层节点
     * @param  lcp 业务字段Code和Name所在的Lcp
     * @param  parentId 父节点Id
     * @return the entity
     */
    IEntityData CreateParentChildLayer(IStandardLcp lcp, String parentId);
    /**
     * 新增保存节点到任意节点下的兄弟节点
     * @param  lcp 业务字段Code和Name所在的Lcp
     * @param  parentId 父节点Id
     * @param  id 节点Id
     * @return the entity
     */
    IEntityData createParentSibling(IStandardLcp lcp, String parentId, String id);
    /**
     * 新增保存节点到任意节点下的子层节点
     * @param  lcp 业务字段Code和Name所在的Lcp
     * @param  parentId 父节点Id
     * @param  id 节点Id
     * @return the entity
     */
    IEntityData createParentChildLayer(IStandardLcp lcp, String parentId, String id);
    /**
     * 获取指定父节点下的同级节点最大中层代码Path值
     * @param  parentPath 父节点Path
     * @param  childCode 子节点代码
     * @return 最大中层代码Path值
     */
    String GetMaxChildPath(String parentPath, String childCode);

}
