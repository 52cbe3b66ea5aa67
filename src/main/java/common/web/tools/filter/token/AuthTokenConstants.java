/*
 * Shared keys and codes for the token filter: request attribute names set before forwarding to
 * errorUrl, the module code, and verify result codes.
 */
package common.web.tools.filter.token;

public class AuthTokenConstants {
    public static final String TOKEN_ATTR_ERR_CODE = "TOKEN_ERR_CODE";
    public static final String TOKEN_ATTR_ERR_REFER = "TOKEN_ERR_REFER";
    public static final int TOKEN_MODEL_CODE = 9000;
    // 密钥为空
    public static final int ERR_TOKEN_IS_EMPTY = 1;
    // 密钥解密失败
    public static final int ERR_TOKEN_DECRYPT_FAILED = 2;
    // 密钥验证失败
    public static final int ERR_TOKEN_VERIFY_FAILED = 4;
    // 密钥过期
    public static final int ERR_TOKEN_EXPIRED = 209;
    
    
}
