/*
 * Marks a social detail row as failed by setting its calculation status to "1" and storing an
 * error text, given either directly or built from an error enum's localized message and its
 * parameters.
 */
package kd.sit.sitcs.business.sinsur.cal.helper;

import kd.sit.sitbp.common.constants.SocialDetailCalConstants;
import kd.sit.sitbp.common.entity.social.SocialDetailDTO;
import kd.sit.sitcs.common.enums.SocialCalErrorEnum;

public class CalHelper  implements SocialDetailCalConstants {

    public static void setCalFail(SocialDetailDTO detailDTO,SocialCalErrorEnum errorEnum,Object...params){
        String errorInfo = errorEnum.getI18nParamStringByParams(params);
        setCalFail(detailDTO,errorInfo);
    }

    public static void setCalFail(SocialDetailDTO detailDTO,String errorInfo){
        // "1" is the failed status that SocialDetailService checks when sorting rows.
        detailDTO.setCalstatus("1");
        detailDTO.setErrorInfo(errorInfo);
    }



}
