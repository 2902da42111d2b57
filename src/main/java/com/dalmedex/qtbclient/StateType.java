/*
 * Lists agent states with fixed integer codes, so a number can be mapped back to a state and
 * states can be compared by order. getByValue scans every constant and falls back to Agent_NoLogin
 * for any code not listed, such as 13 or 14. sendDropCall relies on this numeric order and treats
 * codes up to Agent_Waiting as having no call to drop.
 */
package com.dalmedex.qtbclient;

public enum StateType {
    Agent_NoLogin(0), //未登录状态。
    Agent_Waiting(1), //空闲状态。可以进入空闲状态。
    Agent_Ringing(2), //振铃状态。可以进入空闲状态、振铃状态、话后状态。
    Agent_Parking(3), //空闲状态可能进入的状态
    Agent_Talking(4),
    //通话状态。可以进入空闲状态、话后状态、手动呼出地址状态、双方线通话状态、保持状态、通话监听状态、管理状态。
    Agent_OpTalking(5), //人工通话状态。可以进入空闲状态、话后状态、保持状态、通话监听状态、管理状态。
    Agent_ForeProcess(6), //话后状态。可以进入通话状态、双方线通话状态、空闲状态、后续工作状态。
    Agent_BackProcess(7), //后续工作状态。可以进入空闲状态。
    Agent_Holding(8), //保持发起状态。可以进入人工通话状态、保持状态、空闲状态、保持播放状态、保持来电状态。
    Agent_Held(9), //保持发起状态。可以进入人工通话状态。

    Agent_Dialing(10), // 拨打中
    Agent_DialUnderHold(11), // 咨询中
    Agent_TalkUnderHold(12), // 通话中（转接时使用）
    Agent_ConferencePreside(15), //会议主持中
    Agent_ConferenceJoin(16), //会议参与中
    Agent_IVRnWait(17),
    Agent_Monitor(18); //通话监听状态。可以进入空闲状态、话后状态、人工通话状态、手动呼叫状态、管理状态。

    private final int value;

    private StateType(int value) {
        this.value = value;
    }

    public static StateType getByValue(int value) {
        for (StateType type : StateType.values()) {
            if (value == type.value)
                return type;
        }
        return StateType.Agent_NoLogin;
    }

    public int getValue() {
        return value;
    }
}
