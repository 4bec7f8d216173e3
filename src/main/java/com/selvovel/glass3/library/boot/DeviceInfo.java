/*
 * Parses a device record of at least 64 bytes into string fields and carries them between
 * processes as a Parcelable. The byte constructor fills every parsed field and keeps a copy of the
 * record, but leaves softwareVersion and glxssId null. The (String, long) constructor sets only
 * those two and leaves the parsed fields null. The parcel constructor reads all fields back in the
 * exact order writeToParcel writes them.
 */
package com.selvovel.glass3.library.boot;

import android.os.Parcel;
import android.os.Parcelable;

import com.selvovel.glxss.common.utils.LogUtil;

public class DeviceInfo implements Parcelable {
    public String softwareVersion;
    public String glxssId;
    private String platformId;
    private String productId;
    private String firmId;
    private String bsnId;
    private String psnId;
    private String bomId;
    private String ispId;
    private String firmwareId;
    private String resolutionWidth;
    private String resolutionHeight;

    private byte[] srcBytes;


    public DeviceInfo(byte[] buf) {
        parse(buf);
    }

    private void parse(byte[] buf) {
        // Any failure is caught below, such as a null buffer or one shorter than 64 bytes. Fields
        // parsed before the failing offset keep their values, and the rest stay null.
        try {
            srcBytes = buf.clone();
            LogUtil.i("The byte length:" + buf.length);
            //平台标识
            platformId = String.format("%02x", (int) buf[0] & 0xFF).trim();
            StringBuilder stringBuilder = new StringBuilder();
            //产品标识
            for (int i = 1; i < 8; i++) {
                // Bytes 1 to 7: any non-zero byte is kept as a char, including bytes of 0x80 and
                // above.
                byte b = buf[i];
                if (b != 0) {
                    stringBuilder.append((char) b);
                }
            }
            productId = stringBuilder.toString().trim();
            stringBuilder.setLength(0);

            //厂商ID
            String firmID_hi = String.format("%02x", (int) buf[8] & 0xFF).trim();
            String firmID_lo = String.format("%02x", (int) buf[9] & 0xFF).trim();
            // Bytes 8 and 9 give four hex digits, e.g. 0x12 0x34 gives "1234".
            firmId = firmID_hi + firmID_lo;
            stringBuilder.setLength(0);

            //生产板SN
            for (int i = 10; i < 26; i++) {
                byte b = buf[i];
                // Only positive bytes are kept, so zero padding and bytes of 0x80 and above drop
                // out of bytes 10 to 25.
                if (b > 0) {
                    stringBuilder.append((char) b);
                }
            }
            bsnId = stringBuilder.toString().trim();
            stringBuilder.setLength(0);

            //产品SN
            for (int i = 26; i < 42; i++) {
                // Bytes 26 to 41 follow the same positive-byte rule.
                byte b = buf[i];
                if (b > 0) {
                    stringBuilder.append((char) b);
                }
            }
            psnId = stringBuilder.toString().trim();
            stringBuilder.setLength(0);

            //BOM
            stringBuilder.append((char) buf[42]);
            stringBuilder.append((char) buf[43]);
            bomId = stringBuilder.toString().trim();
            stringBuilder.setLength(0);

            //ISP
            for (int i = 44; i < 52; i++) {
                byte b = buf[i];
                if (b > 0) {
                    stringBuilder.append((char) b);
                }
            }
            ispId = stringBuilder.toString().trim();
            stringBuilder.setLength(0);

            //固件版本
            for (int i = 52; i < 60; i++) {
                byte b = buf[i];
                if (b > 0) {
                    stringBuilder.append((char) b);
                }
            }
            firmwareId = stringBuilder.toString().trim();
            stringBuilder.setLength(0);


            int b_hi = (int) buf[60] & 0xFF;
            int b_lo = (int) buf[61] & 0xFF;

            String hexStr;
            // The bytes are printed as hex and then read as decimal: 0x07 0x80 gives "0780" and
            // width 780, and 0x19 0x20 gives 1920.
            hexStr = String.format("%02x", b_hi) + String.format("%02x", b_lo);

            try {
                resolutionWidth = "" + Integer.valueOf(hexStr);
            } catch (NumberFormatException e) {
                resolutionWidth = hexStr;
            }

            // Bytes 62 and 63 decode the same way into the height.
            b_hi = (int) buf[62] & 0xFF;
            b_lo = (int) buf[63] & 0xFF;
            hexStr = String.format("%02x", b_hi) + String.format("%02x", b_lo);
            try {
                resolutionHeight = "" + Integer.valueOf(hexStr);
            } catch (NumberFormatException e) {
                resolutionHeight = hexStr;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public String getBomID() {
        return bomId;
    }

    public String getBsnID() {
        return bsnId;
    }

    /**
     * 长度不少于8时取glxssId的前8个字符并在前面补"00"
     */
    public String getCompatibleGlxssId() {
        String glxssId = this.glxssId;

        // Needs glxssId, which only the (String, long) constructor or a parcel sets. For example,
        // "1234567890ab" gives "0012345678"; shorter ids come back unchanged.
        if (glxssId.length() >= 8) {
            return ("00" + glxssId.substring(0, 8));
        }

        return glxssId;
    }

    public String getFirmID() {
        return firmId;
    }

    public String getFirmwareID() {
        return firmwareId;
    }

    public String getGlxssId() {
        return glxssId;
    }

    public String getIspID() {
        return ispId;
    }

    public String getPlatformID() {
        return platformId;
    }

    public String getProductID() {
        return productId;
    }

    public String getPsnID() {
        return psnId;
    }

    public String getResolutionHeight() {
        return resolutionHeight;
    }

    public String getResolutionWidth() {
        return resolutionWidth;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public byte[] getSrc() {
        // Returns the stored array itself, not a new clone, so caller changes show up here.
        return srcBytes;
    }


    @Override
    public String toString() {
        // srcBytes is left out of the text.
        return "DeviceInfo{" +
                "softwareVersion='" + softwareVersion + '\'' +
                ", glxssId=" + glxssId +
                ", platformID='" + platformId + '\'' +
                ", productID='" + productId + '\'' +
                ", firmID='" + firmId + '\'' +
                ", bsnID='" + bsnId + '\'' +
                ", psnID='" + psnId + '\'' +
                ", bomID='" + bomId + '\'' +
                ", ispID='" + ispId + '\'' +
                ", firmwareID='" + firmwareId + '\'' +
                ", resolutionWidth='" + resolutionWidth + '\'' +
                ", resolutionHeight='" + resolutionHeight + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel constructor reads these fields by position, so this order must match it
        // exactly.
        dest.writeString(this.softwareVersion);
        dest.writeString(this.glxssId);
        dest.writeString(this.platformId);
        dest.writeString(this.productId);
        dest.writeString(this.firmId);
        dest.writeString(this.bsnId);
        dest.writeString(this.psnId);
        dest.writeString(this.bomId);
        dest.writeString(this.ispId);
        dest.writeString(this.firmwareId);
        dest.writeString(this.resolutionWidth);
        dest.writeString(this.resolutionHeight);
        // Written last; createByteArray reads it back, and a null array stays null.
        dest.writeByteArray(this.srcBytes);
    }

    public DeviceInfo(String softwareVersion, long glxssId) {
        this.softwareVersion = softwareVersion;
        // Lowercase hex without leading zeros, e.g. 255 gives "ff"; a negative value gives all 16
        // digits.
        this.glxssId = Long.toHexString(glxssId);
    }

    protected DeviceInfo(Parcel in) {
        this.softwareVersion = in.readString();
        this.glxssId = in.readString();
        this.platformId = in.readString();
        this.productId = in.readString();
        this.firmId = in.readString();
        this.bsnId = in.readString();
        this.psnId = in.readString();
        this.bomId = in.readString();
        this.ispId = in.readString();
        this.firmwareId = in.readString();
        this.resolutionWidth = in.readString();
        this.resolutionHeight = in.readString();
        this.srcBytes = in.createByteArray();
    }

    public static final Parcelable.Creator<DeviceInfo> CREATOR = new Parcelable.Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel source) {
            return new DeviceInfo(source);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };
}
