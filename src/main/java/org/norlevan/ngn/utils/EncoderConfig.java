/*
 * Sets the video encoder settings once, at class load, from the build flags in NgnProject and the
 * device details in Build. The static initializers run in the order they appear: first
 * encoderApiLevel, then encoderMode through detectEncoderMode, then useFastPath. All fields are
 * final afterwards.
 */
package org.norlevan.ngn.utils;

import android.os.Build;

import org.norlevan.ngn.NgnProject;
import org.webrtc.MediaCodecVideoEncoder;

public abstract class EncoderConfig {
	
	public static final boolean useHardwareEncoder = !NgnProject.isEsfp();
	public static final int maxThreads = (NgnProject.isCgnBuild()) ? 4 : 3;
	public static final int smartglassFlag = !NgnProject.isSgBuild ? 0 : 4;
	public static final boolean useSoftwareEncoder =!NgnProject.isCgnBuild(); 

	public static final boolean notAlps = !"alps".equals(Build.BRAND);
	public static final boolean notAlpsStrict = !"alps".equals(Build.BRAND);
	
	public static final int encoderApiLevel;

	public static final String encoderMode;
	
	public static final boolean useFastPath;
	
	static {
			
		String brand = Build.BRAND;
		// Level 2 needs SDK 28 or newer, and neither the brand nor the manufacturer may contain
		// rockchip. Every other device gets level 1.
		if (Build.VERSION.SDK_INT >= 28 &&
				!brand.toLowerCase().startsWith("rockchip") && !Build.MANUFACTURER.toLowerCase().contains("rockchip")) {
			encoderApiLevel=2;
		} else {
			encoderApiLevel=1;
		}
	}
	
	static {
		encoderMode = detectEncoderMode();
	}

	private static String detectEncoderMode() {
		// On isEsfp builds, Qualcomm or Exynos chips below SDK 26 and models containing crown get
		// CQ, and all others get CBR. Elsewhere MediaTek chips get CQ and everything else gets
		// AUTO.
		if (NgnProject.isEsfp()){
			if (Build.VERSION.SDK_INT < 26 && (MediaCodecVideoEncoder.isQualcommChip()
					|| MediaCodecVideoEncoder.isExynosChip())) {
				return "CQ";
			}
			if (Build.MODEL.toLowerCase().contains("crown")) {
				return "CQ";
			}
			return "CBR";
		} else if (MediaCodecVideoEncoder.isMediatekChip()) {
			return "CQ";
		}

		return "AUTO";
	}

	static {
		useFastPath=NgnProject.isFastPathBuild()||NgnProject.isCgnBuild();
	}
	
}
