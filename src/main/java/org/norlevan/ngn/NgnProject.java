package org.norlevan.ngn;

import config.AppFlags;

public abstract class NgnProject {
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

        /**
         * The stored name can differ from the constant name. For example, HebeiPolice stores
         * "hebei".
         */
        private CodeName(String name) {
            this.name = name;
        }

        /**
         * appCode comparisons use this stored name and ignore case.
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
    /**
     * Build flags shared by the app. They are set once in the static block below.
     */
    public static final String channelId;

    static {
        // Copied when this class first loads. If NgnApplication.brandCode or appCode are set
        // afterwards, brand and appCode keep the old values, null included.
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
        // The comparison is called on appCode, so a null appCode throws here. The same holds for
        // every appCode check in this class.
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

    /**
     * Order matters: the first matching check wins. If none match, it returns "Normal app".
     */
    public static String getBrandName() {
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
        if (isVmeeting()) {
            sb.append(".vmeeting");
        } else if (isStoreBuild) {
            sb.append(".store");
        } else if (isSgBuild) {
            sb.append(".sg");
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
        return isCcsBuild() || isCsiBuild() || isCgnBuild() || isAisino();
    }

    public static boolean isSoftstoneOrOcn() {
        return isISoftstone() || isOcn();
    }

    public static boolean isDefaultBuild() {
        return false;
    }
}
