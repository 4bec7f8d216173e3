/*
 * Holds a glasses device's identity record and moves it between Android processes as a Parcelable,
 * with all twelve fields kept as strings. One constructor decodes a 64-byte record by fixed
 * offsets into hex or text fields. The other fills only the software version and a hex device id,
 * so an instance built either way leaves the other constructor's fields null. writeToParcel and
 * the Parcel constructor handle the twelve strings in the same order, which must stay in step.
 * getCompatibleGlxssId derives a shortened id from glxssId.
 */
package com.selvovel.glass3.library.proxy;

import android.os.Parcel;
import android.os.Parcelable;

public class SNInfo implements Parcelable {
    public String softwareVersion;          // 软件版本编号
    public String glxssId;                  // 设备唯一标示
    private String platformID;	            // 平台标识
    private String productID;	            // 产品标识(型号)
    private String firmID;	                // 固件标识
    private String bsnID;	                // 批次标识
    private String psnID;	                // 内部跟踪序列号
    private String bomID;	                // BOM标识
    private String ispID;	                // ISP标识
    private String firmwareID;	        // FirmwareID
    /**
     * Holds decimal text when bytes 60–61 parse as a decimal number, otherwise four hex digits;
     * see parse.
     */
    private String resolutionWidth;                   // 分辨率宽
    private String resolutionHeight;                  // 分辨率高

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.softwareVersion);
        dest.writeString(this.glxssId);
        dest.writeString(this.platformID);
        dest.writeString(this.productID);
        dest.writeString(this.firmID);
        dest.writeString(this.bsnID);
        dest.writeString(this.psnID);
        dest.writeString(this.bomID);
        dest.writeString(this.ispID);
        dest.writeString(this.firmwareID);
        dest.writeString(this.resolutionWidth);
        dest.writeString(this.resolutionHeight);
    }

    /**
     * Reads the strings in exactly the order writeToParcel writes them; changing one order without
     * the other shifts every later field into the wrong slot.
     */
    protected SNInfo(Parcel in) {
        this.softwareVersion = in.readString();
        this.glxssId = in.readString();
        this.platformID = in.readString();
        this.productID = in.readString();
        this.firmID = in.readString();
        this.bsnID = in.readString();
        this.psnID = in.readString();
        this.bomID = in.readString();
        this.ispID = in.readString();
        this.firmwareID = in.readString();
        this.resolutionWidth = in.readString();
        this.resolutionHeight = in.readString();
    }

    /**
     * The Parcel framework uses this to rebuild instances through the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<SNInfo> CREATOR = new Parcelable.Creator<SNInfo>() {
        @Override
        public SNInfo createFromParcel(Parcel source) {
            return new SNInfo(source);
        }

        @Override
        public SNInfo[] newArray(int size) {
            return new SNInfo[size];
        }
    };

    public String getGlxssId() {
        return glxssId;
    }

    public String getPlatformID() {
        return platformID;
    }

    public String getProductID() {
        return productID;
    }

    public String getFirmID() {
        return firmID;
    }

    public String getBsnID() {
        return bsnID;
    }

    public String getPsnID() {
        return psnID;
    }

    public String getBomID() {
        return bomID;
    }

    public String getIspID() {
        return ispID;
    }

    public String getFirmwareID() {
        return firmwareID;
    }

    public String getResolutionWidth() {
        return resolutionWidth;
    }

    public String getResolutionHeight() {
        return resolutionHeight;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    /**
     * Fills only the device identity fields; softwareVersion and glxssId stay null.
     */
    public SNInfo(byte[] data){
        parse(data);
    }

    public SNInfo(String softwareVersion, long deviceId) {
        this.softwareVersion = softwareVersion;
        // Long.toHexString gives lowercase unsigned hex without leading zeros, e.g. 255 gives "ff"
        // and any negative id gives 16 digits.
        this.glxssId = Long.toHexString(deviceId);
    }

    private void parse(byte[] data) {
        // Any failure, such as null data or data shorter than 64 bytes, is caught and printed;
        // fields parsed before it stay set and later ones stay null.
        try {

            // Masking with 0xff stops sign extension, so a negative byte still gives two hex
            // digits, e.g. 0x0A gives "0a" and -1 gives "ff".
            this.platformID = String.format("%02x", data[0] & 0x00ff).trim();
            StringBuilder stringBuilder = new StringBuilder();
            // Bytes 1–7 become characters one byte each; zero bytes are skipped wherever they
            // occur rather than ending the text.
            for (int index = 1; index < 8; ++index) {
                if (data[index] != 0) {
                    stringBuilder.append((char) data[index]);
                }
            }
            this.productID = stringBuilder.toString().trim();
            // Empties the shared builder so the next field does not start with this one's text.
            stringBuilder.replace(0,stringBuilder.length(),"");
            // Bytes 8 and 9 as four hex digits, e.g. 0x01 and 0x2F give "012f".
            this.firmID = String.format("%02x", data[8] & 0x00ff).trim()
                    + String.format("%02x", data[9] & 0x00ff).trim();
            // Bytes 10–25 (16 bytes), using the same zero-skipping text rule.
            for (int index = 10; index < 26; ++index) {
                if (data[index] != 0) {
                    stringBuilder.append((char) data[index]);
                }
            }
            this.bsnID = stringBuilder.toString().trim();
            stringBuilder.replace(0,stringBuilder.length(),"");
            // Bytes 26–41 (16 bytes), using the same zero-skipping text rule.
            for (int index = 26; index < 42; ++index) {
                if (data[index] != 0) {
                    stringBuilder.append((char) data[index]);
                }
            }
            this.psnID = stringBuilder.toString().trim();
            stringBuilder.replace(0,stringBuilder.length(),"");
            // Bytes 42 and 43 are appended even when zero; trim then drops zero characters at
            // either end, because it removes every character up to space.
            stringBuilder.append((char) (data[42]));
            stringBuilder.append((char) (data[43]));
            this.bomID = stringBuilder.toString().trim();

            stringBuilder.replace(0,stringBuilder.length(),"");
            // Bytes 44–51 (8 bytes), zero bytes skipped.
            for (int index = 44; index < 52; ++index) {
                if (data[index] != 0) {
                    stringBuilder.append((char) data[index]);
                }
            }
            this.ispID = stringBuilder.toString().trim();
            stringBuilder.replace(0,stringBuilder.length(),"");
            // Bytes 52–59 (8 bytes), zero bytes skipped.
            for (int index = 52; index < 60; ++index) {
                if (data[index] != 0) {
                    stringBuilder.append((char) data[index]);
                }
            }
            this.firmwareID = stringBuilder.toString().trim();
            stringBuilder.replace(0,stringBuilder.length(),"");

            // Bytes 60–61 become four hex digits, which are then read as a decimal number:
            // 0x07,0x80 gives "0780" and then "780", while 0x05,0x0A gives "050a", which fails to
            // parse and is kept as is.
            String tmpResolutionWidth = String.format("%02x", data[60] & 0x00ff) + String.format("%02x", data[61] & 0x00ff);
            try {
                this.resolutionWidth = "" + Integer.valueOf(tmpResolutionWidth);
            } catch (NumberFormatException nfe) {
                this.resolutionWidth = tmpResolutionWidth;
            }
            // The same rule applies to bytes 62–63.
            String tmpResolutionHeight = String.format("%02x", data[62] & 0x00ff) + String.format("%02x", data[63] & 0x00ff);
            try {
                this.resolutionHeight = "" + Integer.valueOf(tmpResolutionHeight);
            } catch (NumberFormatException nfe) {
                this.resolutionHeight = tmpResolutionHeight;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 返回兼容格式的 glxssId：长度不少于 8 时取前 8 位并加前缀 "00"，否则原样返回
     */
    public String getCompatibleGlxssId() {
        // Returns null when glxssId is null, which happens after the byte[] constructor.
        if (glxssId != null && glxssId.length() >= 8) {
            // For example, "1a2b3c4d5e" gives "001a2b3c4d".
            return "00" + glxssId.substring(0, 8);
        } else {
            return glxssId;
        }
    }

    @Override
    public String toString() {
        // glxssId is printed without the quotes given to the other fields.
        return "SNInfo{" +
                "softwareVersion='" + softwareVersion + '\'' +
                ", glxssId=" + glxssId +
                ", platformID='" + platformID + '\'' +
                ", productID='" + productID + '\'' +
                ", firmID='" + firmID + '\'' +
                ", bsnID='" + bsnID + '\'' +
                ", psnID='" + psnID + '\'' +
                ", bomID='" + bomID + '\'' +
                ", ispID='" + ispID + '\'' +
                ", firmwareID='" + firmwareID + '\'' +
                ", resolutionWidth='" + resolutionWidth + '\'' +
                ", resolutionHeight='" + resolutionHeight + '\'' +
                '}';
    }
}
