/*
 * Exposes the tax-calculation service: matching tax files, running or validating a calculation,
 * cancelling and terminating it, reading and updating the status and values of raw tax data, and
 * releasing operation resources. Every entry point follows the same path: it resolves a
 * source-specific ParamAdapter from the request map, lets it adapt the map into a context through
 * a ParamConfig and a handler, and then hands that context to the handler's dealData or
 * validateData. Map-returning methods copy the caller's map first and convert results with toMap.
 * The BaseResult-returning methods run on a shared thread pool and release the data mutex once the
 * context exists. adapterOpTypeAndBatchKey must run before adaptation wherever the operation type,
 * validate flag and batch key matter.
 */
package kd.sit.sitcs.business.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.StringUtils;
import kd.bos.threads.ThreadPool;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.api.BizHandler;
import kd.sit.sitbp.common.api.ParamAdapter;
import kd.sit.sitbp.common.api.SitBsService;
import kd.sit.sitbp.common.model.ParamConfig;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.model.TaxDataGetContext;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BizServiceFactory;
import kd.sit.sitbp.common.util.ParamAdapterFactory;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;
import kd.sit.sitcs.business.adapter.TaxCalInnerParamAdapter;
import kd.sit.sitcs.business.api.adapter.TaxCalCancelParamAdapter;
import kd.sit.sitcs.business.api.adapter.TaxCalParamAdapter;
import kd.sit.sitcs.business.api.adapter.TaxDataGetParamAdapter;
import kd.sit.sitcs.business.api.adapter.TaxFileMatchCalParamAdapter;
import kd.sit.sitcs.business.api.adapter.TerminateTaxCalParamAdapter;
import kd.sit.sitcs.business.api.biz.TaxCalService;
import kd.sit.sitcs.business.handler.CancelTaxCalHandler;
import kd.sit.sitcs.business.handler.DoTaxCalHandler;
import kd.sit.sitcs.business.handler.TaxCalInnerHandler;
import kd.sit.sitcs.business.handler.TerminateTaxCalHandler;
import kd.sit.sitcs.business.model.TaxCalCancelHandler;
import kd.sit.sitcs.business.model.TaxCalCancelParamConfig;
import kd.sit.sitcs.business.model.TaxCalHandler;
import kd.sit.sitcs.business.model.TaxCalInnerParamConfig;
import kd.sit.sitcs.business.model.TaxCalParamConfig;
import kd.sit.sitcs.business.model.TaxCalTerminateParamConfig;
import kd.sit.sitcs.business.model.TaxDataGetHandler;
import kd.sit.sitcs.business.model.TaxDataGetParamConfig;
import kd.sit.sitcs.business.model.TaxDataStatusUpdateHandler;
import kd.sit.sitcs.business.model.TaxDataStatusUptParamConfig;
import kd.sit.sitcs.business.model.TaxFileMatchCalHandler;
import kd.sit.sitcs.business.model.TaxFileMatchCalParamConfig;

import org.apache.commons.collections.MapUtils;

/**
 * Map-returning methods report failure as toMap(false) maps rather than throwing. The exceptions
 * are the MethodNotSupport stubs and getDataStatus, getDataValue and updateSrcDataStatus, which
 * have no catch.
 */
public class TaxCalServiceImpl implements TaxCalService {
    private static final Log LOGGER = LogFactory.getLog(TaxCalServiceImpl.class);
    /**
     * Shared by taxCalValid, taxCal, cancelTaxCal and terminateTaxCal. Their callers block on the
     * future, so each call still completes synchronously from the caller's view.
     */
    private static final ThreadPool TAX_CAL_THREAD_POOL = SITThreadPoolFactory.getTaxcalHanddataThreadPool();

    @Override
    public Map<String, Object> matchCalTaxFiles(Map<String, Object> params) {
        // Copying keeps the adapter and handler from writing into the caller's map.
        params = Maps.newHashMap(params);
        try {
            LOGGER.info("By Dev start matchCalTaxFiles");
            // Fails when no adapter matches the request's source; that failure is returned before
            // any handler is touched.
            BaseResult<TaxFileMatchCalParamAdapter> adapterRes = ParamAdapterFactory.getBySrcType(TaxFileMatchCalParamAdapter.class, params);
            if (!adapterRes.isSuccess()) {
                LOGGER.info("By Dev end matchCalTaxFiles for adapter fail");
                return adapterRes.toMap(false);
            } else {
                TaxFileMatchCalHandler handler = TaxFileMatchCalHandler.getInstance();
                // The same handler instance is passed to adapt and later given the context, so
                // adaptation and processing work on one handler.
                TaxDataGetContext context = adapterRes.getData().adapt(TaxFileMatchCalParamConfig.getInstance(), params, handler);
                if (!context.isSuccess()) {
                    LOGGER.info("By Dev end matchCalTaxFiles for adapter.adapt fail" + context.getMessage());
                    return context.toMap(false);
                } else {
                    handler.dealData(context);
                    // returnList is called after dealData here, while getDataValue calls it before
                    // dealData.
                    context.returnList();
                    LOGGER.info("By Dev end matchCalTaxFiles");
                    return context.toMap(true);
                }
            }
        } catch (Exception e) {
            LOGGER.error("By Dev error", e);
            return BaseResult.fromException(e).toMap(false);
        }
    }

    @Override
    public Map<String, Object> calculate(Map<String, Object> params) {
        params = Maps.newHashMap(params);
        // Sets operateType to "calculate", carries the caller's validate flag (false when absent)
        // and fills dataBatchKey. A later cancelCalculate on this map therefore reuses the same
        // batch key.
        this.adapterOpTypeAndBatchKey(params, "calculate", MapUtils.getBoolean(params, "validate", false));
        String operateKey = MapUtils.getString(params, "operateKey");
        // Built from the untouched operateKey. For operateKey "op1" the flag is read under
        // "op1cancelcalTerminate", even when the validate run below uses "op1_V".
        String terminateCacheKey = operateKey + "cancelcalTerminate";
        IAppCache appCache = AppCache.get("sitcs");
        String terminated = appCache.get(terminateCacheKey, String.class);
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(4);
        // Any non-empty cached value means the operation was already terminated. The request is
        // then refused with status 400 and an empty data list before any adapter runs.
        if (!StringUtils.isEmpty(terminated)) {
            result.put("success", Boolean.FALSE);
            result.put("status", 400);
            result.put("data", Lists.newArrayList());
            result.put("message", ResManager.loadKDString("计算已终止", "TaxCalServiceImpl_12", "sit-sitcs-business", new Object[0]));
            return result;
        } else {
            TaxCalContext taxCalContext = null;

            Map<String, Object> calcResult;
            try {
                // Reads back the flag adapterOpTypeAndBatchKey just stored. A missing or
                // unconvertible value counts as false.
                boolean validate = BaseDataConverter.convert(params.get("validate"), Boolean.class, Boolean.FALSE);
                if (validate) {
                    // A validation run gets its own operate key, e.g. "op1_V", so it does not
                    // share that key with a real calculation of "op1".
                    params.put("operateKey", operateKey + "_V");
                }

                LOGGER.info("By Dev start calculate");
                BaseResult<TaxCalParamAdapter> adapterRes = ParamAdapterFactory.getBySrcType(TaxCalParamAdapter.class, params);
                if (!adapterRes.isSuccess()) {
                    LOGGER.info("By Dev end calculate for adapter fail");
                    return adapterRes.toMap(false);
                }

                // A validation run uses DoTaxCalHandler.validateData, and a real run uses
                // TaxCalHandler.dealData. Both are adapted with the same TaxCalParamConfig.
                if (validate) {
                    DoTaxCalHandler handler = DoTaxCalHandler.getInstance();
                    taxCalContext = adapterRes.getData().adapt(TaxCalParamConfig.getInstance(), params, handler);
                    if (!taxCalContext.isSuccess()) {
                        LOGGER.info("By Dev end calculate for adapter.adapt fail" + taxCalContext.getMessage());
                        return taxCalContext.toMap(false);
                    }

                    handler.validateData(taxCalContext);
                } else {
                    TaxCalHandler handler = TaxCalHandler.getInstance();
                    taxCalContext = adapterRes.getData().adapt(TaxCalParamConfig.getInstance(), params, handler);
                    if (!taxCalContext.isSuccess()) {
                        LOGGER.info("By Dev end calculate for adapter.adapt fail" + taxCalContext.getMessage());
                        return taxCalContext.toMap(false);
                    }

                    handler.dealData(taxCalContext);
                }

                LOGGER.info("By Dev end calculate");
                // result and calcResult point at the same map. Changes the finally block makes to
                // result are therefore what the caller receives.
                result = taxCalContext.toMap(true);
                calcResult = result;
            } catch (Exception e) {
                LOGGER.error("By Dev error", e);
                return BaseResult.fromException(e).toMap(false);
            } finally {
                // a calculation terminated meanwhile is cancelled and reported as failed
                if (taxCalContext != null && taxCalContext.isSuccess() && taxCalContext.isTerminated()) {
                    // Uses the original key plus "cancelcal", e.g. "op1cancelcal", never the "_V"
                    // form. The copied map still carries the batch key, so the cancel targets the
                    // same batch.
                    params.put("operateKey", operateKey + "cancelcal");
                    // Runs however the try ended, including the early returns. When the try threw,
                    // the caller still gets the exception map, because result is then a different
                    // map from the one returned.
                    this.cancelCalculate(params);
                    result.put("success", Boolean.FALSE);
                    result.put("status", 400);
                    result.put("data", Lists.newArrayList());
                    result.put("message", ResManager.loadKDString("计算已终止", "TaxCalServiceImpl_12", "sit-sitcs-business", new Object[0]));
                }

            }

            // Reached only when the try finished normally, possibly rewritten by the finally block
            // to report termination.
            return calcResult;
        }
    }

    @Override
    public Map<String, Object> cancelCalculate(Map<String, Object> params) {
        // Also protects the map calculate passes in on termination from the changes below.
        params = Maps.newHashMap(params);

        try {
            // Forces operateType "cancel" and validate false, and keeps any dataBatchKey already
            // present.
            this.adapterOpTypeAndBatchKey(params, "cancel", false);
            boolean validate = BaseDataConverter.convert(params.get("validate"), Boolean.class, Boolean.FALSE);
            // The flag was just set to false, so this is read after that overwrite.
            if (validate) {
                params.put("operateKey", params.get("operateKey") + "_V");
            }

            LOGGER.info("By Dev start cancelCalculate");
            BaseResult<TaxCalCancelParamAdapter> adapterRes = ParamAdapterFactory.getBySrcType(TaxCalCancelParamAdapter.class, params);
            if (!adapterRes.isSuccess()) {
                LOGGER.info("By Dev end cancelCalculate for adapter fail");
                return adapterRes.toMap(false);
            } else {
                // adapt receives the same handler that later processes the context, as in
                // matchCalTaxFiles.
                TaxCalCancelHandler handler = TaxCalCancelHandler.getInstance();
                TaxCalContext taxCalContext = adapterRes.getData().adapt(TaxCalCancelParamConfig.getInstance(), params, handler);
                if (!taxCalContext.isSuccess()) {
                    LOGGER.info("By Dev end cancelCalculate for adapter.adapt fail");
                    return taxCalContext.toMap(false);
                } else {
                    handler.dealData(taxCalContext);
                    LOGGER.info("By Dev end cancelCalculate");
                    return taxCalContext.toMap(true);
                }
            }
        } catch (Exception e) {
            LOGGER.error("By Dev error", e);
            return BaseResult.fromException(e).toMap(false);
        }
    }

    @Override
    public Map<String, Object> calculatePreValidate(Map<String, Object> params) {
        // The pre-validate entry points are not supported and always throw instead of returning a
        // result map.
        throw new KDBizException("MethodNotSupport");
    }

    @Override
    public Map<String, Object> cancelCalculatePreValidate(Map<String, Object> params) {
        throw new KDBizException("MethodNotSupport");
    }

    @Override
    public Map<String, Object> getDataStatus(Map<String, Object> cond) {
        LOGGER.info("By Dev start getDataStatus");
        // No try/catch here: an exception from the adapter or handler reaches the caller
        // unchanged.
        cond = Maps.newHashMap(cond);
        BaseResult<TaxDataGetParamAdapter> adapterRes = ParamAdapterFactory.getBySrcType(TaxDataGetParamAdapter.class, cond);
        if (!adapterRes.isSuccess()) {
            LOGGER.info("By Dev end getDataStatus for adapter fail");
            return adapterRes.toMap(false);
        } else {
            // queryMedia is set only after the adapter lookup succeeds. It is the value that
            // separates this status read from getDataValue and updateSrcDataStatus, which share
            // the adapter type.
            cond.put("queryMedia", "taxRawStatusQueryMedia");
            TaxDataGetHandler handler = TaxDataGetHandler.getInstance();
            TaxDataGetContext dataGetContext = adapterRes.getData().adapt(TaxDataGetParamConfig.getInstance(), cond, handler);
            String entityKey = "taxrawdata";
            String[] fields = new String[]{"id", "bizstatus", "taxdatabasic.rawdatakey"};
            // The entity and fields are passed to the context before the success check. query is
            // therefore called even when adapt failed, unlike in getDataValue.
            dataGetContext.query(entityKey, fields);
            if (!dataGetContext.isSuccess()) {
                LOGGER.info("By Dev end getDataStatus for adapter.adapt fail");
                return dataGetContext.toMap(false);
            } else {
                handler.dealData(dataGetContext);
                LOGGER.info("By Dev end getDataStatus");
                return dataGetContext.toMap(true);
            }
        }
    }

    @Override
    public Map<String, Object> getDataValue(Map<String, Object> cond) {
        LOGGER.info("By Dev start getDataValue");
        cond = Maps.newHashMap(cond);
        BaseResult<TaxDataGetParamAdapter> adapterRes = ParamAdapterFactory.getBySrcType(TaxDataGetParamAdapter.class, cond);
        if (!adapterRes.isSuccess()) {
            LOGGER.info("By Dev end getDataValue for adapter fail");
            return adapterRes.toMap(false);
        } else {
            // Same adapter type and ParamConfig as getDataStatus; only the queryMedia value and
            // the fields requested differ.
            cond.put("queryMedia", "taxRawValueQueryMedia");
            TaxDataGetHandler handler = TaxDataGetHandler.getInstance();
            TaxDataGetContext dataGetContext = adapterRes.getData().adapt(TaxDataGetParamConfig.getInstance(), cond, handler);
            if (!dataGetContext.isSuccess()) {
                LOGGER.info("By Dev end getDataValue for adapter.adapt fail");
                return dataGetContext.toMap(false);
            } else {
                String entityKey = "taxrawdata";
                String[] fields = new String[]{"id", "taxcategory", "bizstatus", "yearmonth", "taxitem", "itemvalue", "calvalue", "datadirect"};
                // The query info returned here is extended with fields of the nested taxdatabasic
                // object (currency and rawdatakey) before the handler runs.
                PropertiesQueryInfo queryInfo = dataGetContext.query(entityKey, fields);
                queryInfo.subProp("taxdatabasic", new String[]{"currency", "rawdatakey"});
                // returnList comes before dealData here, the reverse of matchCalTaxFiles.
                dataGetContext.returnList();
                handler.dealData(dataGetContext);
                LOGGER.info("By Dev end getDataValue");
                return dataGetContext.toMap(true);
            }
        }
    }

    @Override
    public Map<String, Object> updateSrcDataStatus(Map<String, Object> cond) {
        LOGGER.info("By Dev start updateSrcDataStatus");
        cond = Maps.newHashMap(cond);
        BaseResult<TaxDataGetParamAdapter> adapterRes = ParamAdapterFactory.getBySrcType(TaxDataGetParamAdapter.class, cond);
        if (!adapterRes.isSuccess()) {
            LOGGER.info("By Dev end updateSrcDataStatus for adapter fail");
            return adapterRes.toMap(false);
        } else {
            // Pairs the shared data-get adapter with TaxDataStatusUptParamConfig and the
            // status-update handler, so the same adapter serves reads and this update.
            cond.put("queryMedia", "taxRawStatusUptMedia");
            TaxDataStatusUpdateHandler handler = TaxDataStatusUpdateHandler.getInstance();
            TaxDataGetContext dataGetContext = adapterRes.getData().adapt(TaxDataStatusUptParamConfig.getInstance(), cond, handler);
            String entityKey = "taxrawdatabasic";
            String[] fields = new String[]{"id", "yearmonth", "rawdatakey", "srcstatus", "taxtask.taxtasktype", "caltaskgetdate"};
            // Reads taxrawdatabasic rather than taxrawdata, including the task type through the
            // taxtask reference. As in getDataStatus, this runs before the success check.
            dataGetContext.query(entityKey, fields);
            if (!dataGetContext.isSuccess()) {
                LOGGER.info("By Dev end updateSrcDataStatus for adapter.adapt fail");
                return dataGetContext.toMap(false);
            } else {
                handler.dealData(dataGetContext);
                LOGGER.info("By Dev end updateSrcDataStatus");
                return dataGetContext.toMap(true);
            }
        }
    }

    @Override
    public BaseResult<TaxCalContext> taxCalValid(Map<String, Object> params) {
        // params is not copied, so the operateType, validate and dataBatchKey written below land
        // in the caller's map.
        Future<BaseResult<TaxCalContext>> future = TAX_CAL_THREAD_POOL.submit(() -> {
            LOGGER.info("By Dev start taxCalValid");
            // validate is true, so the adapted context is for validation only and goes to
            // DoTaxCalHandler.validateData.
            this.adapterOpTypeAndBatchKey(params, "calculate", true);
            TaxCalContext context = null;

            BaseResult<TaxCalContext> validResult;
            try {
                // Combines adapter lookup and adapt in one call. A failed result is returned as
                // is, and because context is still null no mutex is released.
                BaseResult<TaxCalContext> result = ParamAdapterFactory.adapter(TaxCalParamAdapter.class, DoTaxCalHandler.getInstance(), TaxCalParamConfig.getInstance(), params);
                if (!result.isSuccess()) {
                    return result;
                }

                context = result.getData();
                DoTaxCalHandler.getInstance().validateData(context);
                validResult = BaseResult.success(context);
            } catch (Exception ex) {
                LOGGER.error("TaxCalServiceImpl.taxCalValid", ex);
                return BaseResult.fromException(ex);
            } finally {
                // context is set only after a successful adapt. The mutex on the locked file ids,
                // operate key and batch key is released exactly when adaptation produced a
                // context, even if validation threw.
                if (context != null) {
                    SitBsService sitBsService = (SitBsService) BizServiceFactory.lookup("sitCsSitBsService");
                    sitBsService.releaseMutexByDataFlags(context.lockedFileIds(), context.getOperateKey(), context.dataBatchKey());
                }

            }

            return validResult;
        });

        try {
            // Blocks until the pool task finishes. Exceptions inside the task are already turned
            // into BaseResult, so get mostly fails on interruption or on a failure outside the
            // task's try.
            return future.get();
        } catch (Exception exception) {
            // Any exception from get, not only interruption, sets the interrupt flag on the
            // calling thread before a failed BaseResult is returned.
            Thread.currentThread().interrupt();
            return BaseResult.fromException(exception);
        }
    }

    @Override
    public BaseResult<TaxCalContext> taxCal(Map<String, Object> params) {
        Future<BaseResult<TaxCalContext>> future = TAX_CAL_THREAD_POOL.submit(() -> {
            LOGGER.info("By Dev taxCal start");
            // Real calculation: validate false, and TaxCalHandler.dealData does the work.
            // Otherwise the flow matches taxCalValid.
            this.adapterOpTypeAndBatchKey(params, "calculate", false);
            TaxCalContext context = null;

            BaseResult<TaxCalContext> calResult;
            try {
                BaseResult<TaxCalContext> result = ParamAdapterFactory.adapter(TaxCalParamAdapter.class, TaxCalHandler.getInstance(), TaxCalParamConfig.getInstance(), params);
                if (!result.isSuccess()) {
                    return result;
                }

                context = result.getData();
                TaxCalHandler.getInstance().dealData(context);
                calResult = BaseResult.success(context);
            } catch (Exception ex) {
                LOGGER.error("TaxCalServiceImpl.taxCal", ex);
                return BaseResult.fromException(ex);
            } finally {
                if (context != null) {
                    SitBsService sitBsService = (SitBsService) BizServiceFactory.lookup("sitCsSitBsService");
                    // Releases with the operate key and batch key from the context, so they must
                    // match the ones used when the files were locked during adapt.
                    sitBsService.releaseMutexByDataFlags(context.lockedFileIds(), context.getOperateKey(), context.dataBatchKey());
                }

                LOGGER.info("By Dev taxCal end");
            }

            return calResult;
        });

        try {
            return future.get();
        } catch (Exception exception) {
            Thread.currentThread().interrupt();
            return BaseResult.fromException(exception);
        }
    }

    @Override
    public BaseResult<TaxCalContext> cancelTaxCal(Map<String, Object> params) {
        Future<BaseResult<TaxCalContext>> future = TAX_CAL_THREAD_POOL.submit(() -> {
            LOGGER.info("By Dev cancelTaxCal start");
            // Marks the request as a cancel, so the cancel adapter and handler below see
            // operateType "cancel".
            this.adapterOpTypeAndBatchKey(params, "cancel", false);
            TaxCalContext context = null;

            BaseResult<TaxCalContext> cancelResult;
            try {
                // Uses CancelTaxCalHandler, whereas cancelCalculate uses TaxCalCancelHandler; both
                // share TaxCalCancelParamConfig.
                BaseResult<TaxCalContext> result = ParamAdapterFactory.adapter(TaxCalCancelParamAdapter.class, CancelTaxCalHandler.getInstance(), TaxCalCancelParamConfig.getInstance(), params);
                if (!result.isSuccess()) {
                    return result;
                }

                context = result.getData();
                CancelTaxCalHandler.getInstance().dealData(context);
                cancelResult = BaseResult.success(context);
            } catch (Exception ex) {
                LOGGER.error("TaxCalServiceImpl.cancelTaxCal", ex);
                return BaseResult.fromException(ex);
            } finally {
                if (context != null) {
                    SitBsService sitBsService = (SitBsService) BizServiceFactory.lookup("sitCsSitBsService");
                    sitBsService.releaseMutexByDataFlags(context.lockedFileIds(), context.getOperateKey(), context.dataBatchKey());
                }

                LOGGER.info("By Dev cancelTaxCal end");
            }

            return cancelResult;
        });

        try {
            return future.get();
        } catch (Exception exception) {
            Thread.currentThread().interrupt();
            return BaseResult.fromException(exception);
        }
    }

    @Override
    public BaseResult<TaxCalContext> terminateTaxCal(Map<String, Object> params) {
        Future<BaseResult<TaxCalContext>> future = TAX_CAL_THREAD_POOL.submit(() -> {
            LOGGER.info("By Dev terminateTaxCal start");
            // operateType "terminate" selects nothing here; the adapter, config and handler are
            // chosen explicitly below.
            this.adapterOpTypeAndBatchKey(params, "terminate", false);
            TaxCalContext context = null;

            BaseResult<TaxCalContext> terminateResult;
            try {
                // Terminate has its own adapter, handler and config triple. The mutex release in
                // finally follows the same rule as the other pool methods.
                BaseResult<TaxCalContext> result = ParamAdapterFactory.adapter(TerminateTaxCalParamAdapter.class, TerminateTaxCalHandler.getInstance(), TaxCalTerminateParamConfig.getInstance(), params);
                if (!result.isSuccess()) {
                    return result;
                }

                context = result.getData();
                TerminateTaxCalHandler.getInstance().dealData(context);
                terminateResult = BaseResult.success(context);
            } catch (Exception ex) {
                LOGGER.error("TaxCalServiceImpl.terminateTaxCal", ex);
                return BaseResult.fromException(ex);
            } finally {
                if (context != null) {
                    SitBsService sitBsService = (SitBsService) BizServiceFactory.lookup("sitCsSitBsService");
                    sitBsService.releaseMutexByDataFlags(context.lockedFileIds(), context.getOperateKey(), context.dataBatchKey());
                }

                LOGGER.info("By Dev terminateTaxCal end");
            }

            return terminateResult;
        });

        try {
            return future.get();
        } catch (Exception exception) {
            Thread.currentThread().interrupt();
            return BaseResult.fromException(exception);
        }
    }

    @Override
    public BaseResult<TaxCalContext> triggerCalculate(Map<String, Object> params) {
        LOGGER.info("By Dev triggerCalculate start");
        // Runs on the caller's thread and has no catch. It does not set operateType, validate or
        // dataBatchKey, so these must already be in the map, and no mutex is released afterwards.
        params = Maps.newHashMap(params);
        BaseResult<TaxCalContext> result = ParamAdapterFactory.adapter(TaxCalInnerParamAdapter.class, TaxCalInnerHandler.getInstance(), TaxCalInnerParamConfig.getInstance(), params);
        if (!result.isSuccess()) {
            return result;
        } else {
            TaxCalContext context = result.getData();
            // The context is flagged as triggered before TaxCalInnerHandler processes it.
            context.trigger(true);
            TaxCalInnerHandler.getInstance().dealData(context);
            LOGGER.info("By Dev triggerCalculate end");
            return BaseResult.success(context);
        }
    }

    @Override
    public Map<String, Object> releaseOpResource(Map<String, Object> params) {
        params = Maps.newHashMap(params);
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(4);
        // Both values may be null; BaseDataConverter turns missing entries into strings here.
        String operateType = BaseDataConverter.toString(params.get("operateType"));
        String operateKey = BaseDataConverter.toString(params.get("operateKey"));
        // With no operate key there is nothing to release, so success is reported without calling
        // any adapter.
        if (StringUtils.isEmpty(operateKey)) {
            result.put("success", true);
            return result;
        } else {
            Class<? extends ParamAdapter<TaxCalUnit, Map<String, Object>, TaxCalContext>> clazz;
            ParamConfig<TaxCalContext> paramConfig;
            BizHandler<TaxCalUnit, Map<String, Object>, TaxCalContext> bizHandler;
            // Only "calculate" selects the calculation triple. Any other value, including null,
            // "cancel" or "terminate", falls to the cancel adapter, config and handler.
            if ("calculate".equals(operateType)) {
                clazz = TaxCalParamAdapter.class;
                paramConfig = TaxCalParamConfig.getInstance();
                bizHandler = TaxCalHandler.getInstance();
            } else {
                clazz = TaxCalCancelParamAdapter.class;
                paramConfig = TaxCalCancelParamConfig.getInstance();
                bizHandler = TaxCalCancelHandler.getInstance();
            }

            String srcType = BaseDataConverter.toString(params.get("srcType"));
            // This overload takes the srcType string and returns the adapter itself rather than a
            // BaseResult, so there is no success check before releaseOpResource.
            ParamAdapter adapter = ParamAdapterFactory.getBySrcType(clazz, srcType);
            adapter.releaseOpResource(paramConfig, params, bizHandler);
            result.put("success", true);
            result.put("operateType", operateType);
            result.put("operateKey", operateKey);
            return result;
        }
    }

    @Override
    public Map<String, Object> deleteData(Map<String, Object> cond) {
        throw new KDBizException("MethodNotSupport");
    }

    /**
     * Name under which this service identifies itself.
     */
    public String name() {
        return "TaxCalService";
    }

    /**
     * Prepares the request map in place, before adaptation, for every calculation, cancel and
     * terminate entry point. operateType and validate are always overwritten, while an existing
     * non-empty dataBatchKey is kept.
     */
    private void adapterOpTypeAndBatchKey(Map<String, Object> params, String opType, boolean validate) {
        params.put("operateType", opType);
        params.put("validate", validate);
        String dataBatchKey = MapUtils.getString(params, "dataBatchKey");
        // Batch-key fallback: use preValidateKey when present, otherwise the current request's
        // trace id. For example {dataBatchKey: "", preValidateKey: "k1"} ends with dataBatchKey
        // "k1", and a map with neither key gets the trace id.
        if (StringUtil.isEmpty(dataBatchKey)) {
            Object preValidateKey = params.get("preValidateKey");
            if (preValidateKey == null) {
                params.put("dataBatchKey", RequestContext.getOrCreate().getTraceId());
            } else {
                params.put("dataBatchKey", preValidateKey);
            }
        }
    }
}
