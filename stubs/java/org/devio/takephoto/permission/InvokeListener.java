// Stand-in for the takephoto library (org.devio.takephoto, not served here).
package org.devio.takephoto.permission;

import org.devio.takephoto.model.InvokeParam;

/**
 * The host's permission check of a TakePhoto call: WAIT holds the call back until
 * PermissionManager.handlePermissionsResult.
 */
public interface InvokeListener {
    PermissionManager.TPermissionType invoke(InvokeParam invokeParam);
}
