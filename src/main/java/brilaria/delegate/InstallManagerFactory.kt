/*
 * Builds a new InstallManagerDelegate per invoke; MetaDelegates.installManagerProvider caches the
 * first.
 */
package brilaria.delegate

object InstallManagerFactory : () -> InstallManagerApi {
    override fun invoke() = InstallManagerDelegate()
}
