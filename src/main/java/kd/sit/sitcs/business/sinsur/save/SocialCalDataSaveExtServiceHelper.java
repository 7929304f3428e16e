/*
 * Runs the extension hook that fires after a social-insurance calculation task finishes. It reads
 * the extension parameters cached for the batch record, rebuilds them as a map, and passes them
 * with the task id to the afterSocialTaskCalFinished extension point. Any failure is logged and
 * rethrown as a business exception.
 */
package kd.sit.sitcs.business.sinsur.save;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sit.sitcs.business.extpoint.AfterSocialTaskCalFinishedEventArgs;
import kd.sdk.sit.sitcs.business.extpoint.ISocialTaskCalExtPlugin;
import kd.sdk.sit.sitcs.business.extpoint.SocialTaskCalExtPlugin;

class SocialCalDataSaveExtServiceHelper {

	private final static Log log = LogFactory.getLog(SocialCalDataSaveExtServiceHelper.class);
	/**
	 * 单一任务
	 */
	private static final String CAL_TYPE_UPDATE_TASK_BY_TASKID_FOR_RPC = "6";

	private SocialCalDataSaveExtServiceHelper() {

	}

	/**
	 * 调用社保核算任务完成后置处理事件
	 *
	 * @param recordId 批次id
	 * @param taskId   核算任务id
	 */
	public static void invokeAfterSocialTaskCalFinished(String recordId, Long taskId){
		try {
			IAppCache appCache = AppCache.get(recordId);
			String calType = appCache.get("calType", String.class);
			String extendParamsStr;
			// Calculation type "6" stores parameters per task, so task 42 reads the key
			// "extendParams42". All other types share a single "extendParams" key.
			if (CAL_TYPE_UPDATE_TASK_BY_TASKID_FOR_RPC.equals(calType)) {
				extendParamsStr = appCache.get("extendParams" + taskId, String.class);
			} else {
				extendParamsStr = appCache.get("extendParams", String.class);
			}
			Map<String, Object> extendParams = null;
			if (HRStringUtils.isNotEmpty(extendParamsStr)) {
				extendParams = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(extendParamsStr);
			}
			// Missing or empty parameters become an empty map, so the event always carries a map.
			if (extendParams == null) {
				extendParams = new HashMap<>(0);
			}
			AfterSocialTaskCalFinishedEventArgs event = new AfterSocialTaskCalFinishedEventArgs(taskId, extendParams);
			HRPluginProxy<ISocialTaskCalExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(new SocialTaskCalExtPlugin(),
					ISocialTaskCalExtPlugin.class,
					"kd.sdk.sit.sitcs.business.extpoint.ISocialTaskCalExtPlugin#afterSocialTaskCalFinished", null);
			// The hook returns nothing, so the callback returns null.
			hrPluginProxy.callReplaceIfPresent(plugin-> {
				plugin.afterSocialTaskCalFinished(event);
				return null;
			});
		} catch (Exception exception){
			log.error("SocialCalDataSaveExtServiceHelper.invokeAfterSocialTaskCalFinished: ", exception);
			// Wrapping the error puts the plugin's message in front of the caller. The end log
			// line below is reached only on success.
			throw new KDBizException(ResManager.loadKDString("二开埋点异常：{0}", "SocialCalDataSaveExtServiceHelper_0", "sit-sitcs-business", exception.getMessage()));
		}
		log.info("SocialCalDataSaveExtServiceHelper.invokeAfterSocialTaskCalFinished, end");
	}

}
