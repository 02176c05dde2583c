// Stand-in for the maker's PKI library (uz.yt.cams.us.common.pki): the source of trusted CA certificates.
package uz.yt.cams.us.common.pki.provider;

import java.security.cert.X509Certificate;
import java.util.List;

public interface TrustedCertificateProvider {

    List<X509Certificate> getTrustedCertificates();
}
