package com.pelnerio.facepro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlevan.ngn.utils.NgnStringUtils;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    /** The app's resources link, and the MD5 that hashes meeting passwords keeps its leading zeros. */
    @Test
    public void resourcesAndMd5() {
        assertEquals("FacePro", RuntimeEnvironment.getApplication().getString(R.string.app_name));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", NgnStringUtils.md5("a"));
    }
}
