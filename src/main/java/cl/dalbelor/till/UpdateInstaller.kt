/*
 * Platform hooks the install flow needs: permission check, permission guidance, install.
 */
package cl.dalbelor.till

import java.io.File

interface UpdateInstaller {
    fun permitted(): Boolean
    fun guidePermission()
    fun installInPlace(file: File, manifest: UpdateManifest)
}
