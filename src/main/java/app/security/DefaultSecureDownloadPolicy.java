/*
 * Concrete policy that uses SecureDownloadPolicy's secureDownload config check unchanged.
 */
package app.security;

public class DefaultSecureDownloadPolicy extends SecureDownloadPolicy {
}
