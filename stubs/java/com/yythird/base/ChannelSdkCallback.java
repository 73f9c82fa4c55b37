/*
 * Stand-in for the channel SDK's callback interface (outside code that can't be had here):
 * the members SDKEntry implements.
 */
package com.yythird.base;

import java.util.HashMap;

public interface ChannelSdkCallback {

    void onInitCallback(boolean success, String msg);

    void onPayExtParamCallback(HashMap<String, String> payExtMap, String payExtParam);

    void onLoginChannelCallback(String token);

    void onLogOutCallback(String s);

    void onPayFinishCallback(boolean success, String msg);

    void onExiGameCallback(boolean success, String msg);

    void onSetChannelTagCallback(String channelTag);
}
