/*
 * Service contract for tax tasks, resolved per application id as appId plus "TaxTaskAppService".
 * It finds or creates the raw task data for a calculation context and loads TaxTaskEntity lists by
 * id. It also adds deduction categories to tasks, either one task at a time or from a map of task
 * id to category ids. The other methods load net tax algorithms, check and replace calculation
 * rules on a task map keyed by id, and match grouped parameter lists to task ids.
 */
package kd.sit.sitcs.business.api.app;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.api.BizService;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.util.BizServiceFactory;

/**
 * @Description 个税任务AppService接口
 */
public interface TaxTaskAppService extends BizService {

    /**
     * Like the file lookup, this lookup performs no empty-id check before the factory is called.
     */
    static TaxTaskAppService lookUpTaxTaskAppService(String serviceAppId) {
        return ((TaxTaskAppService) BizServiceFactory.lookup(serviceAppId + "TaxTaskAppService"));
    }

    /**
     * 查找或创建任务计算数据
     *
     * @param taxCalContext 计算上下文
     * @return DynamicObject 税务任务数据
     */
    DynamicObject findOrCreateRawTask(TaxCalContext taxCalContext);

    /**
     * 根据纳税单位及发放日期查询税务任务实体
     *
     * @param taxUnitIds 纳税单位主键
     * @param payDate    发放日期
     * @return 税务任务实体
     */
    List<TaxTaskEntity> queryTaxTasks(Set<Long> taxUnitIds, Date payDate);

    /**
     * 根据税务任务主键查询关联税务任务实体
     *
     * @param taskIds 任务主键
     * @return TaxTaskEntity 税务任务实体
     */
    List<TaxTaskEntity> queryTaxTasks(Collection<Long> taskIds);

    /**
     * 为待计算任务添加扣除项
     *
     * @param entity        税务任务实体
     * @param taxCalContext 税务计算上下文
     * @param categorySet   待查询扣除项
     */
    void addCategoryForTask(TaxTaskEntity entity, TaxCalContext taxCalContext, Set<Long> categorySet);

    /**
     * 为待计算任务添加扣除项
     *
     * @param taxCalContext 税务计算上下文
     * @param taskMap       需待计算任务扣除项主键
     */
    void addCategoryForTask(TaxCalContext taxCalContext, Map<Long, Set<Long>> taskMap);

    /**
     * Works on the entities in the given map keyed by task id and returns nothing, so any result
     * stays on those entities.
     */
    void loadNetTaxAlgo(Map<Long, TaxTaskEntity> taskMap);

    /**
     * Takes the same task map plus the context, so rule checks can use both.
     */
    void checkCalRuleAndReplace(Map<Long, TaxTaskEntity> taskMap, TaxCalContext taxCalContext);

    /**
     * 从任务合并参数集合中，返回含有任务主键的参数
     *
     * @param taxCalContext 计算上下文
     * @param paramMap      分组后待合并参数
     * @return 指定任务主键和含有任务主键的参数
     */
    Map<Long, List<Map<String, Object>>> matchTaskForCalParams(TaxCalContext taxCalContext, Map<Long, List<Map<String, Object>>> paramMap);
}
