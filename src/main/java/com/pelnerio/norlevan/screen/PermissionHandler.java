/*
 * Declares one boolean method taking a permission code, request data and a Bundle.
 */
package com.pelnerio.norlevan.screen;

import android.os.Bundle;

public interface PermissionHandler {

	boolean requirePermissionOnUi(int permission, Object requestData, Bundle permissionGroup);
}
