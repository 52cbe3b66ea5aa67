/*
 * Integer result codes for the crypt layer: missing provider, failed signature check, general data
 * crypt failure.
 */
package common.web.tools.filter.crypt.v2;

public class CryptRetCode {

    public static final int CRYPT_ERR_NO_PROVIDER = 10; // 加解密没有对应provider

    public static final int CRYPT_ERR_SIGNATURE_FAILED = 11; // 签名验证失败


    public static final int CRYPT_MOD = -999; // 数据加解密异常


}
