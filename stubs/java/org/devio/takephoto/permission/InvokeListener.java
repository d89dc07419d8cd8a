// Stand-in for TakePhoto (org.devio.takephoto, not served here): the screen decides whether a TakePhoto call may go on.
package org.devio.takephoto.permission;

import org.devio.takephoto.model.InvokeParam;

public interface InvokeListener {
    /** WAIT holds the call back (resumed by PermissionManager.handlePermissionsResult). */
    PermissionManager.TPermissionType invoke(InvokeParam invokeParam);
}
