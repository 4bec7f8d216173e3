/*
 * Gathers one poll's channel data plus the device description. jInitializeChannels must run first
 * to size the channel list, then the jSet* methods write into the Channel at a given position,
 * split by kind of data: wrapper integers, primitives, enums and strings. Only jSetSensorEnumsData
 * checks the position; the other setters pass it straight to List.get. Equality and hashing cover
 * the channel list, compared in order, and deviceInfo.
 */
package com.zentetor.thermalsdk.meterlink.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class holding data received from the device when connected and when polled.
 */
public class SensorPoll {

    private static final String TAG = SensorPoll.class.getSimpleName();

    public List<Channel> channels;
    public DeviceInfo deviceInfo;

    private SensorPoll() {
    }

    @SuppressWarnings("SimplifiableIfStatement")
    private boolean areChannelListsEqual(List<Channel> l1, List<Channel> l2) {
        // Both lists must be non-null; a size mismatch returns false before any Channel.equals
        // call.
        if (l1.size() != l2.size()) {
            return false;
        }

        for (int i = 0; i < l1.size(); i++) {
            // Comparison is positional, so the same channels in a different order make the lists
            // unequal.
            if (!l1.get(i).equals(l2.get(i))) {
                return false;
            }
        }

        return true;
    }

    private String channelListToString(List<Channel> channels) {
        StringBuilder sb = new StringBuilder();

        sb.append("[");

        for (Channel c : channels) {
            sb.append(c);
            sb.append(", ");
        }

        // Erase last ", "
        if (!channels.isEmpty()) {
            // Removes the separator after the last element, e.g. one channel gives "[c, " then
            // "[c" then "[c]"; an empty list skips this and yields "[]".
            sb.setLength(sb.length() - 2);
        }

        sb.append("]");

        return sb.toString();
    }

    private void jInitializeChannels(int channelCount) {
        // The list is kept when the count matches, so Channel objects live across polls and each
        // setter overwrites fields in place; any field not set again keeps its earlier value. With
        // 3 channels already present and a count of 3, nothing changes; with 2 present, the list
        // is replaced by 3 fresh channels.
        if (channels == null || channels.size() != channelCount) {
            channels = new ArrayList<>();
            for (int i = 0; i < channelCount; i++) {
                channels.add(new Channel());
            }
        }
    }

    private void jSetIntegerTypesChannelData(int channelIndex, Integer index, Integer unitPrefix) {
        // No bounds check: channelIndex must be from 0 to channels.size() - 1, and channels must
        // be non-null.
        Channel channel = channels.get(channelIndex);

        channel.index = index;
        channel.unitPrefix = unitPrefix;

    }

    private void jSetPrimitiveTypesChannelData(int channelIndex, double rawValue, long timestamp, int timestampMillis, int precision, boolean isDifference, boolean isValueValid, boolean isActive) {
        Channel channel = channels.get(channelIndex);

        channel.rawValue = rawValue;
        channel.timestamp = timestamp;
        channel.timestampMillis = timestampMillis;
        channel.precision = precision;
        channel.isDifference = isDifference;
        channel.isValueValid = isValueValid;
        channel.isActive = isActive;
    }

    @SuppressWarnings("unused") // Used in native
    private void jSetSensorEnumsData(int channelIndex, SensorQuantity sensorQuantity, SensorAuxInfo auxInfo, SensorMeasureInfo measureInfo) {
        // Ignore channels that are not initialized or don't exist
        if (channels.isEmpty() || channels.size() <= channelIndex) {
            // Indexes at or past the end, or any index on an empty list, are ignored here; a
            // negative index still reaches List.get.
            return;
        }

        Channel channel = channels.get(channelIndex);
        channel.quantity = sensorQuantity;
        channel.auxInfo = auxInfo;
        channel.measure = measureInfo;
    }

    private void jSetStringTypesChannelData(int channelIndex, String rawQuantity, String rawUnit) {
        Channel channel = channels.get(channelIndex);

        channel.rawQuantity = rawQuantity;
        channel.rawUnit = rawUnit;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SensorPoll that = (SensorPoll) o;

        // channels and deviceInfo on this object must be non-null.
        if (!areChannelListsEqual(channels, that.channels)) return false;
        return deviceInfo.equals(that.deviceInfo);

    }

    @Override
    public int hashCode() {
        // List.hashCode folds in each Channel.hashCode in order, which agrees with the positional
        // comparison in equals.
        int result = channels.hashCode();
        result = 31 * result + deviceInfo.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "SensorPoll{" +
                "channels=" + channelListToString(channels) +
                ", deviceInfo=" + deviceInfo +
                '}';
    }
}
