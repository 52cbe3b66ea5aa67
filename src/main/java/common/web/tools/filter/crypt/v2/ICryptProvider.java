/*
 * Contract for a pluggable crypt provider identified by a protocol string. Two flags report
 * whether it offers the encrypt/decrypt pair and the signature/checkSignature pair, so callers can
 * check a flag before using that pair.
 */
package common.web.tools.filter.crypt.v2;

public interface ICryptProvider {

    String getProtocol();

    String getProperty(String property);

    // 是否支持数据加解密（对应encrypt或者decrypt）
    boolean isSupportCrypt();

    // 是否支持数据签名校验（对应signature及checkSignature）
    boolean isSupportSignature();

    // 数据加密
    String encrypt(String data);

    // 数据解密
    String decrypt(String encData);

    // 计算签名
    // 通常是对加密数据或者非加密数据进行签名，由provider实现决定
    String signature(String data);

    // 校验数据签名
    boolean checkSignature(String data, String signature);


}
