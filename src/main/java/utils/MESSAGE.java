/*
 * Result codes that tasks return, such as the grade upload task whose value the controller turns
 * into text through TCCertUtil.getMessage.
 */
package utils;

public enum MESSAGE {
    CERTERROR_READER_NOT_EXIST,         //讀卡機不存在
    CERTERROR_CARD_NOT_EXIST,           //卡片不存在
    CERT_CHECK_SUCCESS,                 //未發生異常
    CERTERROR_EXCEPTION,                //異常
    CERTERROR_NOT_XCA,                  //XCA未安裝
    CERTERROR_NOT_REG_XCA,
    CERTERROR_OCSP_VERIFY_FAILED,
    CERTERROR_OCSP_SERVER_CONNECT_FAILED,
    CERTERROR_PINCODE_ERROR,
    STUDMOVE_UPLOAD_COMPLETED,
    STUDMOVE_UPLOAD_API_ERROR,
    ERROR_UPLOAD_IP,
    STUDGRADE_UPLOAD_COMPLETED,
    STUDGRADE_UPLOAD_API_ERROR
}
