/*
 * Turns the insurance files of one calculation task into social detail rows and hands the rows
 * that pass its checks to SocialCalculateService. prepareData reads the task's calculation
 * configuration from the app cache, queries the insurance-file versions, and builds person info
 * and the file-to-standard-item map. dealData creates one SocialDetailDTO per file and puts it
 * either into the result package's calculation map or into its fail list. returnData passes the
 * same data and result packages onward and returns whatever that service returns. Each step reads
 * fields set by the one before, which is why handleData's fixed order matters.
 */
package kd.sit.sitcs.business.sinsur.cal.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.sitbp.common.StdInsuranceItemDTO;
import kd.sit.sitbp.business.hrperson.HrPersonInfoHelper;
import kd.sit.sitbp.business.hrperson.SInsurFileStdHelper;
import kd.sit.sitbp.common.entity.HrpiPersonInfoDTO;
import kd.sit.sitbp.common.entity.social.CalSocialDetailDTO;
import kd.sit.sitbp.common.entity.social.InsuredStandardDTO;
import kd.sit.sitbp.common.entity.social.PreCalCfgDTO;
import kd.sit.sitbp.common.entity.social.SocialDetailDTO;
import kd.sit.sitcs.business.sinsur.cal.entity.DataPackage;
import kd.sit.sitcs.business.sinsur.cal.entity.ResultPackage;
import kd.sit.sitcs.common.enums.SocialCalErrorEnum;

/**
 * 转社保明细service
 *
 */


public class SocialDetailService extends BaseCalService {


    /*---------------------------数据集----------------------------*/
    /**
     * 需要进行计算的参保期间
     */
    private DynamicObject insuredPeriodDy;
    /**
     * 保险档案集合
     */
    private DynamicObjectCollection insuredFileList;
    /**
     * key:保险档案(版本id),value: 人员信息
     */
    private Map<Long, HrpiPersonInfoDTO> insuredFileIdAndHrpiPersonInfoDTOMap;
    /**
     * key:保险档案(业务id),value:保险标准项目
     */
    private Map<Long, Map<Long, StdInsuranceItemDTO>> sinsurFileAndInsuranceItemMap;
    /**
     * 无保险标准的保险档案id
     */
    private Set<Long> nonCfgFileIdSet;


    /**
     * Deserialized from the app cache in prepareData; its insured-standard map, keyed by standard
     * id, supplies the version id for every file.
     */
    private PreCalCfgDTO preCalCfgDTO;


    public SocialDetailService(DataPackage dataPackage, ResultPackage resultPackage, DynamicObject insuredPeriodDy, Set<Long> welfareTypeIdSet) {
        super(dataPackage, resultPackage,welfareTypeIdSet);
        this.insuredPeriodDy = insuredPeriodDy;
    }


    /**
     * @Description 转社保明细的数据准备
     */
    @Override
    public void prepareData() {
        // The period end date is the reference date both for the standard items and for the person
        // and assignment data.
        DataPackage dataPackage = getDataPackage();
        Date periodEndDate = dataPackage.getPeriodEndDate();

        // The cache is scoped by the data package's record id. If it is absent, preparation stops
        // with every field still null, so the later steps cannot run and handleData ends in its
        // exception path.
        IAppCache cache = AppCache.get(dataPackage.getRecordId());
        if(cache == null) {
            return;
        }
        // The cached entry is a Base64 string stored under the task id as text.
        preCalCfgDTO = (PreCalCfgDTO) SerializationUtils.deSerializeFromBase64(cache.get(String.valueOf(dataPackage.getTaskId()), String.class));

        Map<Long, CalSocialDetailDTO> insuredFileBoIdVersionMap = dataPackage.getInsuredFileBoIdVersionMap();
        // Several business ids can point to the same version, so duplicates are dropped before
        // querying.
        List<Long> insuredFileVersionIdList = insuredFileBoIdVersionMap.values().stream().map(CalSocialDetailDTO::getInsuredFileVersionId).distinct().collect(Collectors.toList());
        nonCfgFileIdSet = new HashSet<>(insuredFileBoIdVersionMap.size());

        //保险标准
        Map<Long,InsuredStandardDTO> insuredStandardMap = preCalCfgDTO.getInsuredStandardMap();

        insuredFileList = getInsuredFilesByIdList(insuredFileVersionIdList);
        List<HrpiPersonInfoDTO> hrpiPersonInfoDTOs = new ArrayList<>(insuredFileList.size());
        // Maps file business id to standard version id; the value is null when the file's standard
        // is not in the cached configuration.
        Map<Long, Long> fileAndStdVIdMatchTaskMap = new HashMap<>(insuredFileList.size());
        for (DynamicObject insuredFileDy : insuredFileList) {
            HrpiPersonInfoDTO hrpiPersonInfoDTO = new HrpiPersonInfoDTO();
            // 设置 社保列表id,人员id,任职经历id,岗位序号属性
            hrpiPersonInfoDTO.setSinsurFileVId(insuredFileDy.getLong("id"));
            hrpiPersonInfoDTO.setEmployeeId(insuredFileDy.getLong("employee.id"));
            hrpiPersonInfoDTO.setAssignmentId(insuredFileDy.getLong("assignment.id"));
            hrpiPersonInfoDTO.setOrgrelseq(insuredFileDy.getInt("empposorgrel.orgrelseq"));
            // 设置任职经历id和任职组织id
            hrpiPersonInfoDTO.setEmpPosorgrelId(insuredFileDy.getLong("empposorgrel.id"));
            hrpiPersonInfoDTO.setAdminorgId(insuredFileDy.getLong("empposorgrel.adminorg.id"));

            // 设置社保档案业务ID
            long sinsurFileBoId = insuredFileDy.getLong("boid");
            hrpiPersonInfoDTO.setSinsurFileBoId(insuredFileDy.getLong("boid"));
            hrpiPersonInfoDTOs.add(hrpiPersonInfoDTO);
            // 从保险档案中取出所在 保险标准版本ID
            fileAndStdVIdMatchTaskMap.put(sinsurFileBoId, getStdVId(insuredFileDy.getLong("sinsurstd.id"), insuredStandardMap));
            // 保险标准不在计算配置中的档案
            if (insuredStandardMap == null || !insuredStandardMap.containsKey(insuredFileDy.getLong("sinsurstd.id"))) {
                nonCfgFileIdSet.add(sinsurFileBoId);
            }
        }

        //查询社保项目
        sinsurFileAndInsuranceItemMap = SInsurFileStdHelper.querySinsurFileRefStandardItem(hrpiPersonInfoDTOs, fileAndStdVIdMatchTaskMap, periodEndDate);
        // 初始化 人信DTO的人员与任职信息
        HrPersonInfoHelper.initHrpiPersonInfoDTO(hrpiPersonInfoDTOs, periodEndDate);
        // Keyed by file version id, matching the lookup in buildSocialDetailList; if two entries
        // share an id, the first one is kept.
        insuredFileIdAndHrpiPersonInfoDTOMap = hrpiPersonInfoDTOs.stream().collect(Collectors
                        .toMap(HrpiPersonInfoDTO::getSinsurFileVId, hrpiPersonInfoDTO -> hrpiPersonInfoDTO, (oldVal, newVal) -> oldVal));
    }

    /**
     * @Description 进行社保明细的转换
     */
    @Override
    public void dealData() {
        buildSocialDetailList();
    }

    @Override
    public List<SocialDetailDTO> returnData() {
        // The chained service receives this service's packages, so it sees the calculation map and
        // fail list built in dealData, along with the standard items loaded in prepareData.
        BaseCalService socialCalculateService = new SocialCalculateService(this.getDataPackage(), this.getResultPackage(), welfareTypeIdSet, insuredPeriodDy, sinsurFileAndInsuranceItemMap);
        socialCalculateService.setCacheSaveKey(cacheSaveKey);
        return socialCalculateService.handleData();
    }


    /**
     * @Desc 根据人员社保列表 构造社保明细列表
     */
    private void buildSocialDetailList() {

        Map<Long, SocialDetailDTO> insuredFileSocialDetailCalMap = new HashMap<>(insuredFileList.size());

        ResultPackage resultPackage = getResultPackage();

        // This is the package's own list, so failures added here stay visible to the chained
        // service and accumulate with any earlier entries.
        List<SocialDetailDTO> socialDetailFailList = resultPackage.getSocialDetailFailList();
        //保险档案业务id集合
        Set<Long> sinSurFileIds = insuredFileList.stream().map(dynamicObject -> dynamicObject.getLong("boid")).collect(Collectors.toSet());
        //获取 社保保险基数基础页面
        DynamicObject[] sinSurFileAttachs = querySinSurFileBasesBySinSurFileIds(sinSurFileIds);

        // The same lookup as in prepareData, repeated so that each row carries its standard
        // version id.
        Map<Long, InsuredStandardDTO> insuredStandardMap = preCalCfgDTO.getInsuredStandardMap();

        //以上查询结果用于错误信息的逻辑判断
        Set<Long> existSinSurBaseFileId = Arrays.stream(sinSurFileAttachs).map(sinSurFileAttach -> sinSurFileAttach.getLong("sinsurfile.id")).collect(Collectors.toSet());

        // Checks are tried in order and the first match decides: a failed status already set by
        // newInstance, then no standard, then no base record, then a found standard version (only
        // this case goes on to calculation), otherwise a missing-version error.
        for (DynamicObject insuredFile : insuredFileList) {
            Long insuredFileVersionId = insuredFile.getLong("id");
            Long insuredFileBOId = insuredFile.getLong("boid");
            // Null when the file's standard is missing from the cached configuration (such a file
            // is in nonCfgFileIdSet) or has no version there; the latter goes to the last branch.
            Long insuredStandardVersionId =getStdVId(insuredFile.getLong("sinsurstd.id"), insuredStandardMap);
            HrpiPersonInfoDTO hrpiPersonInfoDTO = this.insuredFileIdAndHrpiPersonInfoDTOMap.get(insuredFileVersionId);
            SocialDetailDTO detailDTO = SocialDetailDTO.newInstance(insuredFile, this.getDataPackage().getTaskId(), this.insuredPeriodDy,insuredStandardVersionId, hrpiPersonInfoDTO);

            if ("1".equals(detailDTO.getCalstatus())) {
                //计算期间错误数据
                socialDetailFailList.add(detailDTO);
            } else if(nonCfgFileIdSet.contains(insuredFileBOId)){
                //在用保险档案中无保险标准
                detailDTO.setCalstatus("1");
                // The two placeholders are filled with the welfare payer's name and the insured
                // period's name.
                detailDTO.setErrorInfo(MessageFormat.format(SocialCalErrorEnum.INSURED_STANDARD_NOT_EXIST.getI18nParamString(),
                        insuredFile.getString("welfarepayer.name"),insuredPeriodDy.getString("name")));
                socialDetailFailList.add(detailDTO);
            } else if (!existSinSurBaseFileId.contains(insuredFileBOId)){
                //在用保险档案中无有效的基数
                detailDTO.setCalstatus("1");
                detailDTO.setErrorInfo(SocialCalErrorEnum.SINSURBASE_NOT_EXIST.getI18nParamString());
                socialDetailFailList.add(detailDTO);
            } else if (insuredStandardVersionId != null) {
                // Keyed by business id, so files that share a business id keep only the last row.
                insuredFileSocialDetailCalMap.put(insuredFileBOId, detailDTO);
            } else{
                //在用保险档案中无有该保险标准生效版本
                detailDTO.setCalstatus("1");
                detailDTO.setErrorInfo(SocialCalErrorEnum.FILE_INSURED_STANDARD_NOT_EXISTS_ERROR.getI18nParamString());
                socialDetailFailList.add(detailDTO);
            }
        }
        resultPackage.setInsuredFileSocialDetailCalMap(insuredFileSocialDetailCalMap);
    }

    /**
     * @Desc 从保险档案中取出所在组织的 保险标准版本ID（为保险标准版本ID提供了空指针的处理）
     */
    private static Long getStdVId(Long sinsurstdId, Map<Long,InsuredStandardDTO> insuredStandardMap) {
        // Returns null both for a missing map and for an unknown standard id. For example, id 5
        // with map {5→dto whose vid is 9} gives 9, and id 6 gives null.
        if(insuredStandardMap==null){
            return null;
        }
        InsuredStandardDTO insuredStandardDTO = insuredStandardMap.get(sinsurstdId);
        return insuredStandardDTO == null ? null : insuredStandardDTO.getVid();
    }

    private DynamicObject[] querySinSurFileBasesBySinSurFileIds(Collection<Long> sinSurFileIds) {
        // Only the sinsurfile reference is selected; buildSocialDetailList uses these rows just to
        // learn which files have a base record.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sibase");
        // Compared against file business ids, because the set passed in is built from "boid".
        QFilter sinSurFileIdQFilter = new QFilter("sinsurfile", "in", sinSurFileIds);
        return hrBaseServiceHelper.query("sinsurfile",new QFilter[]{sinSurFileIdQFilter});
    }

    /**
     * Nothing to undo for this step; failures are only logged by handleData.
     */
    @Override
    void exceptionResultDeal() {

    }


    /*---------------------- 各实体的基本查询 ----------------------*/
    /**
     * 根据版本ID集合获取人员的社保列表对象
     *
     * @param insuredFileVersionIdList 人员社保列表版本ID集合
     * @return 人员社保列表对象
     */
    private DynamicObjectCollection getInsuredFilesByIdList(List<Long> insuredFileVersionIdList) {
        // Each selected field is read later: the ids and orgrelseq go into person info, boid is
        // the business key, welfarepayer.name fills an error message, and sinsurstd.id resolves
        // the standard version.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurfile");
        QFilter filter = new QFilter("id", "in", insuredFileVersionIdList);
        return helper.queryOriginalCollection("id,boid,number,employee.id,employee.name,employee.empnumber,"
                        + "assignment.id,empposorgrel.id,empposorgrel.orgrelseq,empposorgrel.adminorg.id,org.id,manageregion.id,empgroup.id,welfarepayer.id,sinsurstatus,welfarepayer.name,sinsurstd.id",
                new QFilter[]{filter});
    }
}
