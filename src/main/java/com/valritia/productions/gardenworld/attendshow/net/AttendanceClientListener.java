package com.valritia.productions.gardenworld.attendshow.net;

import com.valritia.productions.gardenworld.attendshow.model.ChildInfo;

/** 对外回调：状态变化 + 推到本设备的幼儿刷卡数据 */
public interface AttendanceClientListener {
    /** 收到推送的幼儿刷卡数据。在后台 worker 线程回调，UI 代码务必自己 runOnUiThread */
    void onCardSwiped(ChildInfo child);

    /** 连接状态变化 */
    void onConnectionState(AttendanceClient.ConnectionState state, String detail);
}
