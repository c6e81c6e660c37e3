/*
 * Payment type codes whose lowercase string comes back from both value() and toString(). String
 * concatenation therefore yields the code, such as "spcard", rather than the constant name.
 */
package com.aldalin.dlpaysdk.dao;

public enum PayTypeCode {
    ALIPAY("alipay"),           //支付宝
    WECHAT("wechat"),           //微信
    UNIONPAY("unionpay"),       //银联主站
    FASTPAY("fastpay"),         //银联快捷
    SHENZHOUFU("spcard");       //神州付

    private String _value;

    public String value() {
        return _value;
    }

    @Override
    public String toString() {
        return _value;
    }

    PayTypeCode(String value) {
        _value = value;
    }

}
