/*
 * Maps each MESSAGE result code to the Chinese text shown to the user; both the card errors and
 * the page's answers end as one of these codes.
 */
package utils;

/**
 * Texts shown to the user for the result codes.
 */
public class TCCertUtil {

    public static String getMessage(MESSAGE message) {
        // The switch expression has no default, so it compiles only while every MESSAGE constant
        // has a case, and a new constant needs a text here.
        return switch (message) {
            case CERTERROR_READER_NOT_EXIST -> "讀卡機不存在，請確認讀卡機已連接並安裝驅動程式";
            case CERTERROR_CARD_NOT_EXIST -> "卡片不存在，請插入學校憑證卡";
            case CERT_CHECK_SUCCESS -> "憑證檢查成功";
            case CERTERROR_EXCEPTION -> "憑證檢查發生異常";
            case CERTERROR_NOT_XCA -> "XCA未安裝";
            case CERTERROR_NOT_REG_XCA -> "XCA未註冊";
            case CERTERROR_OCSP_VERIFY_FAILED -> "憑證OCSP驗證失敗";
            case CERTERROR_OCSP_SERVER_CONNECT_FAILED -> "無法連線到OCSP伺服器";
            case CERTERROR_PINCODE_ERROR -> "PIN碼錯誤";
            case STUDMOVE_UPLOAD_COMPLETED -> "學籍異動資料上傳完成";
            case STUDMOVE_UPLOAD_API_ERROR -> "學籍異動資料上傳失敗：API錯誤";
            case ERROR_UPLOAD_IP -> "上傳的IP位址與申請上傳的IP位址不符";
            case STUDGRADE_UPLOAD_COMPLETED -> "畢業生資料上傳完成";
            case STUDGRADE_UPLOAD_API_ERROR -> "畢業生資料上傳失敗：API錯誤";
        };
    }
}
