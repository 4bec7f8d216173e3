// Stand-in for Xiaomi MiPush's com.xiaomi.channel.commonutils.logger.LoggerInterface (no registry serves
// that SDK): the log sink the app hands to Logger.setLogger.
package com.xiaomi.channel.commonutils.logger;

public interface LoggerInterface {

    void setTag(String tag);

    void log(String content);

    void log(String content, Throwable t);
}
