/*
 * Holds three strings fixed at construction and returned unchanged by its getters; the constructor
 * does no checking, so null or empty values are kept exactly as given.
 */
package io.library.android.pay.alipay;

/**
 * 商户在支付宝的签约信息（合作者ID、卖家账号、RSA私钥），供 AliPayReq 在客户端签名订单。
 */
public class AliPayConfig {
    private final String partner;//签约合作者身份ID
    private final String seller;//签约卖家支付宝账号
    private final String aliRsaPrivate;//商户私钥，Base64 编码的 PKCS#8

    public AliPayConfig(String partner, String seller, String aliRsaPrivate) {
        this.partner = partner;
        this.seller = seller;
        this.aliRsaPrivate = aliRsaPrivate;
    }

    public String getPartner() {
        return partner;
    }

    public String getSeller() {
        return seller;
    }

    public String getAliRsaPrivate() {
        return aliRsaPrivate;
    }
}
