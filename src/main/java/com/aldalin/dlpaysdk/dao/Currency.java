/*
 * Four currency codes, each returning its own name from value().
 */
package com.aldalin.dlpaysdk.dao;

public enum Currency {
    CNY("CNY"),
    USD("USD"),
    EUR("EUR"),
    HKD("HKD");

    private String _value;

    public String value() {
        return _value;
    }

    Currency(String value) {
        _value = value;
    }
}
