/*
 * Stand-in for Tencent Beacon's IAsyncQimeiListener (com.tencent.beacon.qimei): receives the
 * device id ("qimei") once it is known.
 */
package com.tencent.beacon.qimei;

public interface IAsyncQimeiListener {
    void onQimeiDispatch(String qimei);
}
