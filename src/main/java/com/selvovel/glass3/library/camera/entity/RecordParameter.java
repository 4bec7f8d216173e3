package com.selvovel.glass3.library.camera.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The encoder settings of a recording: video bit rate, audio channel count and sample rate.
 */
public class RecordParameter implements Parcelable {
    private int videoBitRate;
    private int audioChannel;
    private int audioSampleRate;

    private RecordParameter(int videoBitRate, int audioChannel, int audioSampleRate) {
        this.videoBitRate = videoBitRate;
        this.audioChannel = audioChannel;
        this.audioSampleRate = audioSampleRate;
    }

    protected RecordParameter(Parcel in) {
        this(in.readInt(), in.readInt(), in.readInt());
    }

    public int getVideoBitRate() {
        return videoBitRate;
    }

    public void setVideoBitRate(int videoBitRate) {
        this.videoBitRate = videoBitRate;
    }

    public int getAudioChannel() {
        return audioChannel;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public void setAudioSampleRate(int audioSampleRate) {
        this.audioSampleRate = audioSampleRate;
    }

    /** 1 when other holds the same settings, 0 otherwise. */
    public int compareTo(RecordParameter other) {
        return other != null && videoBitRate == other.videoBitRate && audioChannel == other.audioChannel
                && audioSampleRate == other.audioSampleRate ? 1 : 0;
    }

    @Override
    public String toString() {
        return "RecordParameter{videoBitRate=" + videoBitRate + ", audioChannel=" + audioChannel
                + ", audioSampleRate=" + audioSampleRate + '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(videoBitRate);
        dest.writeInt(audioChannel);
        dest.writeInt(audioSampleRate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RecordParameter> CREATOR = new Creator<RecordParameter>() {
        @Override
        public RecordParameter createFromParcel(Parcel in) {
            return new RecordParameter(in);
        }

        @Override
        public RecordParameter[] newArray(int size) {
            return new RecordParameter[size];
        }
    };

    public static class RecordParameterBuilder {
        private final int videoBitRate;
        private final int audioChannel;
        private final int audioSampleRate;

        public RecordParameterBuilder(int videoBitRate, int audioChannel, int audioSampleRate) {
            this.videoBitRate = videoBitRate;
            this.audioChannel = audioChannel;
            this.audioSampleRate = audioSampleRate;
        }

        public RecordParameter build() {
            return new RecordParameter(videoBitRate, audioChannel, audioSampleRate);
        }
    }
}
