/*
 * Holds the build-edition switches as static members of an abstract class that is never
 * instantiated. Some checks compare appCode, copied from NgnApplication, against the CodeName
 * strings ignoring case, while most others return fixed values. getBrandName and getBuildSuffix
 * walk these checks in a fixed order and use the first match, so the order decides the result when
 * several hold. The static initializer copies the brand and app code and the AppFlags debug and
 * store flags when the class loads. initialize copies only the brand and app code again.
 */
package org.norlevan.ngn;

import app.notification.AppFlags;

public abstract class NgnProject {
    /**
     * Each constant carries the string that appCode is compared with. Because the comparisons use
     * equalsIgnoreCase, the case of these strings does not matter.
     */
    protected enum CodeName {
        Norlevan("norlevan"),
        FacePro("facepro"),
        ISoftstone("isoftstone"),
        OCN("ocn"),
        HebeiPolice("hebei"),
        Secco("Secco"),
        Huawei("Huawei"),
        ESFP("esfp"),
        OSSN("ossn"),
        Vmeeting("vmeeting");

        private String name;

        private CodeName(String name) {
            this.name = name;
        }

        /**
         * Returns the same value as getName, for callers that hold only the constant.
         */
        static String nameOf(CodeName codeName) {
            return codeName.name;
        }

        public String getName() {
            return name;
        }
    }

    public static boolean projectFlag;
    public static String emailDomain = "@voip.example";
    public static boolean isSgBuild;
    public static boolean isRemote;
    public static String brand = "";
    public static String appCode = "";
    public static boolean isDebug;
    public static boolean isStoreBuild;
    public static boolean retailTest;
    /** The OAuth password is also the SIP password. */
    public static boolean enabled;
    /** SIP identities carry FIXED_DOMAIN_SUFFIX instead of the realm. */
    public static final boolean USE_FIXED_DOMAIN = false;
    /**
     * Final, so it keeps the value emailDomain had when the class initialized. Later writes to
     * emailDomain do not change it.
     */
    public static final String FIXED_DOMAIN_SUFFIX = emailDomain;
    public static final boolean USE_VIDEO_PRIORITY = false;
    public static final boolean FORCE_VERBOSE_LOG = false;
    public static final boolean useInspectionsV3 = true;
    /**
     * Assigned once in the static block below.
     */
    public static final String channelId;

    static {
        // These assignments override the "" initializers above. The appCode checks call
        // equalsIgnoreCase on appCode, so NgnApplication.appCode must be non-null by the time one
        // of them runs.
        brand = NgnApplication.brandCode;
        appCode = NgnApplication.appCode;
        isDebug = AppFlags.isDebug;
        isStoreBuild = AppFlags.isStoreBuild;
        channelId = "4";
    }

    public static boolean isCcsBuild() {
        return false;
    }

    public static boolean isCgnBuild() {
        return false;
    }

    public static boolean isCsiBuild() {
        return false;
    }

    public static boolean isChongqingBuild() {
        return false;
    }

    public static boolean isEsfp() {
        // Case-insensitive, so for example an appCode of "ESFP" also matches.
        return appCode.equalsIgnoreCase(CodeName.nameOf(CodeName.ESFP));
    }

    public static boolean isNorlevanOrFacePro() {
        return appCode.equalsIgnoreCase(CodeName.nameOf(CodeName.Norlevan)) || appCode.equalsIgnoreCase(CodeName.nameOf(CodeName.FacePro));
    }

    public static boolean isGroupBuild() {
        return false;
    }

    public static boolean isOcn() {
        return appCode.equalsIgnoreCase(CodeName.nameOf(CodeName.OCN));
    }

    public static boolean isOssn() {
        return appCode.equalsIgnoreCase(CodeName.nameOf(CodeName.OSSN));
    }

    public static boolean isBeijingBuild() {
        return false;
    }

    public static boolean isHebeiPolice() {
        return appCode.equalsIgnoreCase(CodeName.nameOf(CodeName.HebeiPolice));
    }

    public static boolean isHiRemote() {
        return false;
    }

    public static boolean isHonda() {
        return false;
    }

    public static boolean isHuaweiBuild() {
        return false;
    }

    public static boolean isISoftstone() {
        return appCode.equalsIgnoreCase(CodeName.nameOf(CodeName.ISoftstone));
    }

    public static boolean isAisino() {
        return false;
    }

    public static boolean isRcs() {
        return false;
    }

    public static boolean isUnlistedBuild() {
        return false;
    }

    public static boolean isSecco() {
        return false;
    }

    public static boolean isYili() {
        return false;
    }

    public static boolean isVmeeting() {
        return appCode.equalsIgnoreCase(CodeName.nameOf(CodeName.Vmeeting));
    }

    public static String getBrandName() {
        // Every check here except the four that compare appCode returns false. The label therefore
        // depends on appCode alone: a code matching one of those four gives its label, and any
        // other code, including the first two CodeName values, gives "Normal app".
        if (isSecco()) {
            return "Secco";
        }
        if (isHuaweiBuild()) {
            return "Huawei";
        }
        if (isYili()) {
            return "Yilli";
        }
        if (isHonda()) {
            return "Honda";
        }
        if (isAisino()) {
            return "NingboTax";
        }
        if (isChongqingBuild()) {
            return "Chongquing";
        }
        if (isHiRemote()) {
            return "hiRemote";
        }
        if (isISoftstone()) {
            return "iSoftstone";
        }
        if (isHebeiPolice()) {
            return "HebeiPolice";
        }
        if (isOcn()) {
            return "OCN";
        }
        if (isOssn()) {
            return "Ossn";
        }
        if (isCgnBuild()) {
            return "CGN";
        }
        if (isCcsBuild()) {
            return "CCS";
        }
        if (isCsiBuild()) {
            return "CSI";
        }
        if (isRcs()) {
            return "RCS";
        }
        if (isVmeeting()) {
            return "vmeeting";
        }
        return "Normal app";
    }

    /**
     * Builds "<package tail>.android[.variant]". The app package is "com.pelnerio.facepro", so
     * a store build gives "facepro.android.store". Vmeeting is checked first and always maps to
     * "facepro.android.vmeeting".
     */
    public static String getBuildSuffix() {
        StringBuilder sb = new StringBuilder();
        String pkg = NgnApplication.getAppPackage();
        if (isVmeeting()) {
            pkg = "facepro";
        } else if (isRcs()) {
            pkg = "esfp";
        } else if (pkg.startsWith("com.pelnerio.")) {
            pkg = pkg.replace("com.pelnerio.", "");
        }
        sb.append(pkg);
        sb.append(".android");
        // The store flag is tested before the sg flag, so a build with both set gets only
        // ".store". An appCode-matched edition adds its segment only when neither flag is set.
        if (isVmeeting()) {
            sb.append(".vmeeting");
        } else if (isStoreBuild) {
            sb.append(".store");
        } else if (isSgBuild) {
            sb.append(".sg");
            // Both nested checks return false here, so the sg branch adds only ".sg".
            if (isCcsBuild()) {
                sb.append(".ccs");
            } else if (isCsiBuild()) {
                sb.append(".csi");
            }
        } else if (isSecco()) {
            sb.append(".secco");
        } else if (isHebeiPolice()) {
            sb.append(".hebei");
        } else if (isHuaweiBuild()) {
            sb.append(".huawei");
        } else if (isYili()) {
            sb.append(".yili");
        } else if (isHonda()) {
            sb.append(".honda");
        } else if (isAisino()) {
            sb.append(".aisino");
        } else if (isHiRemote()) {
            sb.append(".hiRemote");
        } else if (isISoftstone()) {
            sb.append(".isoftstone");
        } else if (isCgnBuild()) {
            sb.append(".cgn");
        } else if (isCcsBuild()) {
            sb.append(".ccs");
        } else if (isCsiBuild()) {
            sb.append(".csi");
        } else if (isRcs()) {
            sb.append(".rcs");
        }
        return sb.toString();
    }

    public static boolean isSgGroup() {
        // All four checks return false in this class, so this is always false.
        return isCcsBuild() || isCsiBuild() || isCgnBuild() || isAisino();
    }

    public static boolean isSoftstoneOrOcn() {
        // Combines two appCode comparisons, so it is true when appCode matches either name,
        // ignoring case.
        return isISoftstone() || isOcn();
    }

    public static boolean isDefaultBuild() {
        return false;
    }

    /**
     * Variant switches of other editions of the app. This edition has none of them.
     */
    public static boolean isCompactEdition() {
        return false;
    }

    public static boolean isConferenceOnly() {
        return false;
    }

    public static boolean isWhiteLabelBuild() {
        return false;
    }

    public static boolean hasAlternateSplashLayout() {
        return false;
    }

    public static boolean hideArState() {
        return false;
    }

    public static boolean isCallingDisabled() {
        return false;
    }

    public static boolean isChinaBuild() {
        return false;
    }

    public static boolean isChinaMobile() {
        return false;
    }

    public static boolean isClientBrandBuild() {
        return false;
    }

    public static boolean isCoBrandedBuild() {
        return false;
    }

    public static boolean isContactInfoHidden() {
        return false;
    }

    public static boolean isCustomBuild() {
        return false;
    }

    public static boolean isCustomizedProject() {
        return false;
    }

    public static boolean isDisclaimerBuild() {
        return false;
    }

    public static boolean isDomesticBuild() {
        return false;
    }

    public static boolean isEnterprise() {
        return false;
    }

    public static boolean isEnterpriseBuild() {
        return false;
    }

    public static boolean isExtendedSplashBuild() {
        return false;
    }

    public static boolean isFastPathBuild() {
        return false;
    }

    public static boolean isInternalBuild() {
        return false;
    }

    public static boolean isLocalBuild() {
        return false;
    }

    public static boolean isDedicatedBuild() {
        return false;
    }

    public static boolean isUnbrandedBuild() {
        return false;
    }

    public static boolean isSimplifiedUi() {
        return false;
    }

    public static boolean isManagedUpdateBuild() {
        return false;
    }

    public static boolean isLocationProfileEnabled() {
        return false;
    }

    public static boolean isRestrictedBuild() {
        return false;
    }

    public static boolean isPartnerBrandBuild() {
        return false;
    }

    public static boolean isSingleServiceBuild() {
        return false;
    }

    public static boolean isProfileHidden() {
        return false;
    }

    public static boolean isPrivateLabelBuild() {
        return false;
    }

    public static boolean isPrivateCloudBuild() {
        return false;
    }

    public static boolean isPartnerBuild() {
        return false;
    }

    public static boolean isOnPremiseBuild() {
        return false;
    }

    public static boolean isOfflineModeEnabled() {
        return false;
    }

    public static boolean isMainlandBuild() {
        return false;
    }

    public static boolean isLocationUnavailable() {
        return false;
    }

    public static boolean usesCustomFont() {
        return false;
    }

    public static boolean supportsLowLatencyAudio() {
        return false;
    }

    /** Meetings run on the MCU, so a meeting chat's members are the meeting's participants. */
    public static boolean isMcuMode() {
        return true;
    }

    /** Remote zoom is sent as a level, not as zoom-in/zoom-out steps. */
    public static boolean useZoomToLevel() {
        return true;
    }

    /** A release build: no debug overlays on the video views. */
    public static boolean isReleaseMode() {
        // isDebug is copied from AppFlags when the class loads, and initialize does not copy it
        // again.
        return !isDebug;
    }

    public static boolean isRk30Board() {
        // Delegates to NgnApplication's exact, case-insensitive HARDWARE match.
        return NgnApplication.isRk30Board();
    }

    // The More tab's entries: e shows inspection (XPERT) work; c, r, s and o hide inspection,
    // recorded videos, password change and logout in restricted editions; t shows the
    // battery-optimisation entry.
    public static boolean e() {
        return true;
    }

    public static boolean c() {
        return false;
    }

    public static boolean r() {
        return false;
    }

    public static boolean s() {
        return false;
    }

    public static boolean t() {
        return false;
    }

    public static boolean o() {
        return false;
    }

    /**
     * The static block leaves this false, so isInitialized reports only an explicit initialize
     * call.
     */
    private static boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Takes brand and app code again from NgnApplication, for values set after this class loaded.
     */
    public static void initialize() {
        brand = NgnApplication.brandCode;
        // isDebug, isStoreBuild and FIXED_DOMAIN_SUFFIX keep their class-load values, because only
        // brand and appCode are refreshed.
        appCode = NgnApplication.appCode;
        initialized = true;
    }
}
